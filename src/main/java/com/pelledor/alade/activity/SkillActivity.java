/*
 * Lists help topics in an expandable RecyclerView. initData parses the help JSON from AppConfig
 * into skill groups and flattens every group's content entries into one list of sections. Each
 * section is headed by the entry name and has that entry's content as its children. initViews then
 * hands the list to a HelpAdapter, and onCreate runs the two in that order so the adapter receives
 * an already filled list.
 */
package com.pelledor.alade.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model.GroupInfo;
import com.pelledor.alade.model.SkillGroup;
import com.pelledor.alade.view.adapter.ExpandableSectionAdapter;
import com.pelledor.alade.view.adapter.HelpAdapter;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SkillActivity extends BaseActivity {

    private RecyclerView skillList;
    /**
     * Filled only by initData and passed to the adapter as is.
     */
    private List<ExpandableSectionAdapter.Section<GroupInfo, String>> skillItems = new ArrayList<>();

    @Override
    public void initData() {
        String json = AppConfig.loadHelpJson();
        Log.e("测试","skill："+json);
        // TypeToken keeps the element type that erasure would drop, so Gson builds SkillGroup
        // objects rather than maps.
        Type type = new TypeToken<List<SkillGroup>>() {
        }.getType();
        List<SkillGroup> list = new Gson().fromJson(json, type);
        // Gson yields null for empty input, and the screen then opens with no sections.
        if (list == null)
            return;

        for (SkillGroup group : list) {
            List<SkillGroup.ContentBean> sub = group.getContent();
            // A group without content is skipped; the groups after it are still added.
            if (sub == null)
                continue;

            for (SkillGroup.ContentBean bean : sub) {
                // Groups add no row of their own; each content entry becomes a section, so two
                // groups of three entries produce six sections.
                skillItems.add(new ExpandableSectionAdapter.Section<>(new GroupInfo(bean.getName(), false), bean.getContent()));
            }
        }
    }

    @Override
    protected void initViews() {
        skillList = findViewById(R.id.rv_skill);
        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        skillList.setLayoutManager(new LinearLayoutManager(this));
        skillList.setHasFixedSize(true);
        HelpAdapter adapter = new HelpAdapter(this);
        adapter.setItems(skillItems);
        skillList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill);
        initData();
        initViews();
    }

}
