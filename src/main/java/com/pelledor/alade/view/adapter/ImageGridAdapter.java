/*
 * Feeds a grid of square image thumbnails. Each cell is a recycled or newly inflated ImageView.
 * Picasso loads the file at the image's path into it, scaled and cropped to one cell's size. The
 * cell is dimmed when its path is among the selected ones. setData and setSelectedPaths swap the
 * backing lists and redraw the grid.
 */
package com.pelledor.alade.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelledor.alade.R;
import com.pelledor.alade.model.ImageBean;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Square thumbnails for ImagePickerActivity's grid. Picasso loads them under the tag the activity
 * pauses while the grid flings; selected images are dimmed.
 */
public class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private int itemSize;
    private List<ImageBean> images = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();

    public ImageGridAdapter(Context context, int columns) {
        this.context = context;
        // The screen width is split evenly into columns: 1080 px over 3 columns gives 360 px
        // cells. A column count of zero throws ArithmeticException.
        this.itemSize = context.getResources().getDisplayMetrics().widthPixels / columns;
    }

    public void setData(List<ImageBean> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        // Keeps the caller's list itself, so any later change to it shows on the next redraw.
        this.selectedPaths = selectedPaths;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public ImageBean getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout's root must be an ImageView for this cast to hold.
        ImageView view = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false));
        ImageBean image = getItem(position);
        Picasso.with(context)
                .load(new File(image.path))
                .placeholder(R.drawable.ic_default_small)
                .tag("MultiImageSelectorFragment")
                .resize(itemSize, itemSize)
                .centerCrop()
                .into(view);
        view.setAlpha(selectedPaths.contains(image.path) ? 0.5f : 1.0f);
        return view;
    }
}
