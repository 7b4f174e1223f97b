/*
 * Shows the nearby places stored with one chat message as swipeable pages, with one fragment per
 * entry. start() passes the message id and the tapped position in the intent, and stores the
 * heading in the static title field. onCreate then runs initData, which looks the message up in
 * MessageStore and finishes with a toast if the message has no list. Only when a list was found
 * does initViews build the pager and the title bar counter. Every redraw of the heading reads the
 * static title, so it shows whatever the most recent start() call set.
 */
package com.pelledor.alade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelledor.alade.R;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.util.ToastUtil;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.view.fragment.NearbyFragment;

import java.util.List;

public class NearByActivity extends BaseActivity {

    private long msgId;
    /**
     * Static, so it is shared by every instance of the activity; start() is its only writer.
     */
    private static String title;
    private List<NearBy> nearByList;
    private MyTitleBar titleBar;

    public static void start(Context context, long msgId, int itemPosition, String title) {
        context.startActivity(new Intent(context, com.pelledor.alade.activity.NearByActivity.class)
                .putExtra("msg_id", msgId)
                .putExtra("item_position", itemPosition));
        com.pelledor.alade.activity.NearByActivity.title = title;
    }

    @Override
    protected void initData() {
        // A missing extra gives 0, which is looked up like any other id. An unknown message and a
        // message whose list is null both end in the error toast below.
        msgId = getIntent().getLongExtra("msg_id", 0L);
        Msg msg = MessageStore.findByCreateTime(msgId);
        if (msg != null) {
            nearByList = msg.getNearByList();
        }
        if (nearByList == null) {
            ToastUtil.showToast(this, getString(R.string.nearby_error));
            // finish() does not return from onCreate, so onCreate checks nearByList itself before
            // calling initViews, which would otherwise dereference the null list.
            finish();
        }
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int currentPosition = getIntent().getIntExtra("item_position", 0);
        // Position is zero-based and the counter one-based. Tapping the third of 5 entries
        // (position 2) shows the title, the details suffix and 3/5.
        titleBar.setTitle(title + "详情 " + (currentPosition + 1) + "/" + nearByList.size());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new NearByPagerAdapter(getSupportFragmentManager(), msgId, nearByList));
        // This is set after the adapter, because the pager can only move to a page its adapter
        // reports. The listener is added afterwards, so this first jump does not reach
        // onPageSelected.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                titleBar.setTitle(title + "详情 " + (position + 1) + "/" + nearByList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_by);
        initData();
        if (nearByList != null)
            initViews();
    }

    private static class NearByPagerAdapter extends FragmentPagerAdapter {

        private long msgId;
        private List<NearBy> nearByList;

        public NearByPagerAdapter(FragmentManager fm, long msgId, List<NearBy> nearByList) {
            super(fm);
            this.msgId = msgId;
            this.nearByList = nearByList;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so this
            // runs only for a position with no fragment there yet. Each page gets the whole list
            // plus its own index.
            return new NearbyFragment(msgId, nearByList, position);
        }

        @Override
        public int getCount() {
            // Guards against a null list. initViews builds the adapter only after initData has
            // found a list.
            return nearByList == null ? 0 : nearByList.size();
        }

    }

}
