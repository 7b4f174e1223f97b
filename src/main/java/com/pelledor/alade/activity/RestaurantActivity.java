/*
 * Shows the restaurants stored with one chat message as swipeable detail pages. start() packs the
 * message id and the tapped position into the intent. initData resolves the message from
 * MessageStore and finishes with a toast when there is no restaurant list; onCreate then skips
 * initViews by checking isFinishing(). Otherwise initViews fills a ViewPager with one
 * RestaurantFragment per entry and keeps the title bar counter in step with the selected page.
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
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.view.customView.MyTitleBar;
import com.pelledor.alade.view.fragment.RestaurantFragment;

import java.util.List;

public class RestaurantActivity extends BaseActivity {

    private long msgId;
    private List<Restaurant> restaurantList;
    private MyTitleBar titleBar;

    public static void start(Context context, long msgId, int itemPosition) {
        context.startActivity(new Intent(context, RestaurantActivity.class)
                .putExtra("msg_id", msgId)
                .putExtra("item_position", itemPosition));
    }

    @Override
    protected void initData() {
        // A missing id extra yields 0. Both an unknown message and a message whose list is null
        // lead to the error path below.
        msgId = getIntent().getLongExtra("msg_id", 0L);
        Msg msg = MessageStore.findByCreateTime(msgId);
        if (msg != null) {
            restaurantList = msg.getRestaurantList();
        }
        if (restaurantList == null) {
            ToastUtil.showToast(this, getString(R.string.restaurant_error));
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
        // The counter is one-based, so position 0 in a list of 4 reads 1/4.
        titleBar.setTitle("餐馆详情 " + (currentPosition + 1) + "/" + restaurantList.size());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new RestaurantPagerAdapter(getSupportFragmentManager(), msgId, restaurantList));
        // The jump happens before the listener is registered, so the initial title comes from the
        // line above rather than from onPageSelected.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the activity's list, the same object that was handed to the adapter.
                titleBar.setTitle("餐馆详情 " + (position + 1) + "/" + restaurantList.size());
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
        setContentView(R.layout.activity_restaurant);
        initData();
        // initData calls finish() on failure without leaving onCreate, and initViews would
        // dereference the null list. initViews therefore runs only while the activity is not
        // finishing.
        if (!isFinishing())
            initViews();
    }

    private static class RestaurantPagerAdapter extends FragmentPagerAdapter {

        private long msgId;
        private List<Restaurant> restaurantList;

        public RestaurantPagerAdapter(FragmentManager fm, long msgId, List<Restaurant> restaurantList) {
            super(fm);
            this.msgId = msgId;
            this.restaurantList = restaurantList;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions whose fragment the
            // FragmentManager does not already hold. Each fragment gets the message id, the full
            // list and its own index.
            return new RestaurantFragment(msgId, restaurantList, position);
        }

        @Override
        public int getCount() {
            return restaurantList == null ? 0 : restaurantList.size();
        }

    }

}
