/*
 * Pages through a fixed list of prepared ImageViews. instantiateItem adds the view for a position
 * to the container and returns that same view as the page key. isViewFromObject therefore matches
 * by identity, and destroyItem removes the view again by position.
 */
package com.pelledor.alade.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter{
    private ArrayList<ImageView> images;


    public ImagePagerAdapter(ArrayList<ImageView> images) {
        this.images=images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(images.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(images.get(position));
        return images.get(position);
    }
}
