/*
 * Chat row that shows a reply image loaded by Picasso and opens it in ImageActivity when tapped.
 */
package com.pelledor.alade.view.adapter;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.ImageActivity;
import com.pelledor.alade.model.Msg;

public class ImageMessageHolder extends MessageHolder {

    private ImageView imageView;

    public ImageMessageHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image);
    }

    @Override
    public void bind(final Msg msg) {
        // The same small default drawable is shown while the image loads and when the load fails.
        Picasso.with(itemView.getContext())
                .load(msg.getImageUrl())
                .placeholder(R.drawable.ic_default_small)
                .error(R.drawable.ic_default_small)
                .into(imageView);

        // The listener is replaced on each bind, so a tap opens the URL of the latest bound
        // message.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageActivity.start(itemView.getContext(), imageView, msg.getImageUrl());
            }
        });
    }
}
