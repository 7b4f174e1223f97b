/*
 * Chat row for nearby places. The first entry fills a fixed header image and title, and each later
 * entry gets an inflated row below it in the list layout. A click on the header or on a row opens
 * NearByActivity with the message's create time, the entry's index and the place name. A rebind
 * clears the rows of the previous bind but keeps the header, which is the list layout's first
 * child.
 */
package com.pelledor.alade.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.NearByActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.NearBy;
import com.pelledor.alade.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NearByListHolder extends MessageHolder {

    private LinearLayout listLayout;
    private ImageView headerImage;
    private TextView headerTitle;
    private List<NearBy> nearByList = new ArrayList<>();
    private long createTime;
    private String nearByName;

    public NearByListHolder(View itemView) {
        super(itemView);
        listLayout = itemView.findViewById(R.id.list);
        headerImage = itemView.findViewById(R.id.header_view);
        headerTitle = itemView.findViewById(R.id.header_title);
    }

    /**
     * index is the entry's position in the message list; rows start at 1 because index 0 is the
     * header.
     */
    private View createItemView(final int index, NearBy nearBy, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_list_restaurant_item,
                listLayout, false);
        ((TextView) view.findViewById(R.id.title)).setText(nearBy.getName());

        ImageView photoView = view.findViewById(R.id.picture);
        // An empty photo gives the small default drawable; a URL is loaded center-cropped, with
        // the large default as placeholder and error image.
        if (!StringUtil.isEmpty(nearBy.getPhoto())) {
            Picasso.with(view.getContext())
                    .load(nearBy.getPhoto())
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
                // createTime and nearByName are fields read at click time, so they hold the values
                // from the holder's latest bind.
                NearByActivity.start(itemView.getContext(), createTime, index, nearByName);
            }
        });
    }

    @Override
    public void bind(Msg msg) {
        createTime = msg.getCreateTime();
        nearByList = msg.getNearByList();
        nearByName = msg.getNearByName();

        // Keeps child 0, the header. Example: four children remove the three at indices 1 to 3,
        // and a single child removes nothing.
        listLayout.removeViews(1, listLayout.getChildCount() - 1);

        if (nearByList != null && !nearByList.isEmpty()) {
            headerTitle.setText(nearByList.get(0).getName());
            if (!StringUtil.isEmpty(nearByList.get(0).getPhoto())) {
                Picasso.with(itemView.getContext())
                        .load(nearByList.get(0).getPhoto())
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
            // Example: five places give the header for entry 0 and four rows for entries 1 to 4.
            for (int i = 1; i < nearByList.size(); i++) {
                listLayout.addView(createItemView(i, nearByList.get(i), inflater));
            }
        } else {
            // A null or empty list shows the default image and a load-failure title, with no rows.
            headerImage.setImageResource(R.drawable.ic_default_large);
            headerTitle.setText("加载失败");
        }

    }
}
