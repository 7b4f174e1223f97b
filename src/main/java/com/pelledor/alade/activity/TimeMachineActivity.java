/*
 * Builds a vertical list of recently played media from MediaHistory and keeps it current while
 * playback runs. Progress events arrive on the main thread. Each one either updates one item's
 * stored position, clamped to the track length, or reloads the list when the event's URL is not
 * yet in the adapter. The activity reads and writes the adapter's static mediaList and urlList and
 * MainActivity's static position fields, so the values shown depend on whatever last wrote those
 * fields.
 */
package com.pelledor.alade.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model.TimeMedia;
import com.pelledor.alade.model2.PlayProgressEvent;
import com.pelledor.alade.util.DisplayUtil;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.view.adapter.HistoryMediaAdapter;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists recent media history and keeps each item's playback position in sync through PlayProgressEvent
 * events.
 */
public class TimeMachineActivity extends BaseActivity{

    private MyTitleBar titleBar;
    private RecyclerView mediaList;
    private List<TimeMedia> timeMedias;
    private HistoryMediaAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_machine);

        initData();
        initViews();

        // Registration comes after the adapter exists because updateProgress uses it on the first
        // event; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        timeMedias = new ArrayList<>();
        timeMedias = MediaHistory.loadRecent(AppConfig.appContext);
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.tb_title);
        titleBar.setOnNavIconClickListener(view -> onBackClick(view));

        mediaList = findViewById(R.id.rv_media_list);
        mediaList.setLayoutManager(new LinearLayoutManager(this));
        mediaList.addItemDecoration(new SpaceItemDecoration(OrientationHelper.VERTICAL,0,DisplayUtil.dpToPx(20.0F),false));
        // With no item animator, the frequent notifyItemChanged calls from progress events redraw
        // rows in place without a change animation.
        mediaList.setItemAnimator(null);
        adapter = new HistoryMediaAdapter(this,timeMedias);
        adapter.setShowProgress(true);
        mediaList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onBackClick(View view){
        finish();
    }

    /**
     * Linear search over the adapter's static list; returns -1 when no item has this URL, and url
     * must not be null because equals is called on it.
     */
    private int indexOfUrl(String url) {
        for (int i = 0; i < HistoryMediaAdapter.mediaList.size(); i++) {
            if (url.equals(HistoryMediaAdapter.mediaList.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(PlayProgressEvent holder){
        if (HistoryMediaAdapter.urlList.contains(holder.getUrl())) {
            int index = indexOfUrl(holder.getUrl());
            if (index != -1 && MusicPlayer.isPlayingUrl(holder.getUrl())) {
                // The stored position never exceeds the duration: with currentPosition 305000 and
                // duration 300000 the item gets 300000.
                HistoryMediaAdapter.mediaList.get(index).setLastPosition(MainActivity.currentPosition > MainActivity.duration ? MainActivity.duration : MainActivity.currentPosition);
                adapter.notifyItemChanged(index);
            }
        } else {
            // An unknown URL replaces the adapter's media list with a fresh load from MediaHistory
            // instead of updating one row.
            HistoryMediaAdapter.setMediaList(MediaHistory.loadRecent(this));
        }

        adapter.notifyDataSetChanged();
    }

}
