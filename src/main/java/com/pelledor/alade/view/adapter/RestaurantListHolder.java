/*
 * Chat row for restaurant results, laid out like the nearby list. The first restaurant fills the
 * fixed header, and the rest become inflated rows below it. Any click opens RestaurantActivity
 * with the message's create time and the entry's index. A rebind removes the previous rows but
 * keeps the header, which is the list layout's first child.
 */
package com.pelledor.alade.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.RestaurantActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Restaurant;
import com.pelledor.alade.util.StringUtil;

import java.util.List;

public class RestaurantListHolder extends MessageHolder {

    private LinearLayout listLayout;
    private ImageView headerImage;
    private TextView headerTitle;
    private List<Restaurant> restaurants;
    private long createTime;

    public RestaurantListHolder(View itemView) {
        super(itemView);
        listLayout = itemView.findViewById(R.id.list);
        headerImage = itemView.findViewById(R.id.header_view);
        headerTitle = itemView.findViewById(R.id.header_title);
    }

    /**
     * index matches the restaurant's position in the message list; rows start at 1 because index 0
     * is the header.
     */
    private View createItemView(final int index, Restaurant restaurant, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_list_restaurant_item,
                listLayout, false);
        ((TextView) view.findViewById(R.id.title)).setText(restaurant.getName());

        ImageView photoView = view.findViewById(R.id.picture);
        // An empty photo gives the small default drawable; a URL is loaded center-cropped, with
        // the large default as placeholder and error image.
        if (!StringUtil.isEmpty(restaurant.getPhoto())) {
            Picasso.with(view.getContext())
                    .load(restaurant.getPhoto())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_large)
                    .error(R.drawable.ic_default_large)
                    .into(photoView);
        } else {
            photoView.setImageResource(R.drawable.ic_default_small);
        }

        setItemClick(view, index);
        return view;
    }

    private void setItemClick(final View itemView, final int index) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createTime is read when the click happens, so it holds the value from the latest
                // bind.
                RestaurantActivity.start(itemView.getContext(), createTime, index);
            }
        });
    }

    @Override
    public void bind(Msg msg) {
        createTime = msg.getCreateTime();
        restaurants = msg.getRestaurantList();

        // Example: three children remove the two at indices 1 and 2, leaving the header.
        listLayout.removeViews(1, listLayout.getChildCount() - 1);
        if (restaurants != null && !restaurants.isEmpty()) {
            headerTitle.setText(restaurants.get(0).getName());
            if (!StringUtil.isEmpty(restaurants.get(0).getPhoto())) {
                Picasso.with(itemView.getContext())
                        .load(restaurants.get(0).getPhoto())
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ic_default_large)
                        .error(R.drawable.ic_default_large)
                        .into(headerImage);
            } else {
                headerImage.setImageResource(R.drawable.ic_default_large);
            }
            setItemClick(headerImage, 0);

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            // Example: three restaurants give the header for entry 0 and rows for entries 1 and 2.
            for (int i = 1; i < restaurants.size(); i++) {
                listLayout.addView(createItemView(i, restaurants.get(i), inflater));
            }
        } else {
            // A null or empty list shows the default image and a load-failure title, and no rows
            // are added.
            headerImage.setImageResource(R.drawable.ic_default_large);
            headerTitle.setText("加载失败");
        }
    }
}
