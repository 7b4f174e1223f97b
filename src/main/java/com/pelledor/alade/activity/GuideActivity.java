/*
 * Shows four full-screen guide images in a ViewPager and leads to MainActivity in two ways: the
 * button shown only on the last page, or a leftward swipe made on that page. dispatchTouchEvent
 * passes every event to the pager first, then follows the gesture's x coordinates only while the
 * last page is showing.
 */
package com.pelledor.alade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelledor.alade.R;
import com.pelledor.alade.view.adapter.ImagePagerAdapter;

import java.util.ArrayList;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private View gotoMainButton;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<ImageView> pageViews;

    /**
     * The position 3 checks below treat index 3 as the last page, which matches this array having
     * four entries.
     */
    private static int[] GUIDE_IMAGES = {
            R.drawable.guide1,
            R.drawable.guide2,
            R.drawable.guide3,
            R.drawable.guide4
    };

    /**
     * Builds one FIT_XY ImageView per drawable; all of them share the same LayoutParams instance.
     */
    private void initPages() {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        pageViews = new ArrayList<>();
        for (int i = 0; i < GUIDE_IMAGES.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setImageResource(GUIDE_IMAGES[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(imageView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        viewPager = findViewById(R.id.guide_ViewPager);
        gotoMainButton = findViewById(R.id.btn_goto_main);

        initPages();

        pagerAdapter = new ImagePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        gotoMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                startActivity(intent);
                GuideActivity.this.finish();
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        // The button appears only on the last page and hides again if the user swipes back.
        gotoMainButton.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Raw screen x at the start and end of the current gesture on the last page, plus whether the
     * gesture's start has been recorded yet.
     */
    int downX=0;
    int upX=0;
    boolean firstTouch=true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so the pager still scrolls on every event; this method always returns
        // true afterwards.
        super.dispatchTouchEvent(ev);
        if(viewPager.getCurrentItem() != 3) {
            // A gesture that leaves the last page ends here, so the next one starts afresh.
            firstTouch = true;
            upX = 0;
            downX = 0;
            return true;
        }else{
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // firstTouch keeps downX at the start of the gesture. ACTION_UP resets it and
                    // both coordinates for the next gesture. upX starts at downX, so a tap is no
                    // swipe.
                    if(firstTouch) {
                        downX = (int) ev.getRawX();
                        upX = downX;
                        firstTouch = false;
                        break;
                    }
                    // a DOWN during an unfinished gesture is handled like a MOVE
                case MotionEvent.ACTION_MOVE:
                    upX = (int)ev.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d("GuideActivity","firstX: "+downX+", secondX: "+upX);
                    // A leftward move of more than 20 px opens MainActivity; for example, down at
                    // 500 and up at 470 gives 30, while a rightward move gives a negative value
                    // and does nothing.
                    if(downX-upX>20) {
                        Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                        startActivity(intent);
                        GuideActivity.this.finish();
                    }
                    firstTouch = true;
                    upX = 0;
                    downX = 0;
                    break;
                default:
                    break;
            }
        }
        return true;
    }
}
