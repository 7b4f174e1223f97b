/*
 * Shows one image from a URL in a zoomable PhotoView that opens with a scale-up animation and
 * closes with a scale-down one. A tap on the photo first resets any zoom and closes the viewer
 * only at scale 1.0.
 */
package com.pelledor.alade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends BaseActivity {

    private String imageUrl;
    private PhotoView photoView;

    /**
     * The scale-up starts from the numbers taken from the tapped view; the URL goes in the "url"
     * extra, which initData reads.
     */
    public static void start(Context context, ImageView view, String url) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("url", url);
        ActivityCompat.startActivity(context, intent,
                ActivityOptionsCompat.makeScaleUpAnimation(view, view.getLeft(), view.getBottom(), view.getWidth(), view.getHeight()).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        initData();
        initViews();
    }

    @Override
    protected void initData() {
        imageUrl = getIntent().getStringExtra("url");
    }

    @Override
    protected void initViews() {
        photoView = findViewById(R.id.photo_view);
        // The same large default drawable is shown while loading and if loading fails, including
        // when the url extra is missing.
        Picasso.with(ImageActivity.this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_default_large)
                .error(R.drawable.ic_default_large)
                .into(photoView);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View ui, float x, float y) {
                // A tap while the scale is not exactly 1.0 calls setScale(1.0f, true) and keeps the
                // viewer open; only a tap at scale 1.0 closes it.
                if (photoView.getScale() != 1.0f) {
                    photoView.setScale(1.0f, true);
                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Finishing before overridePendingTransition sets the exit animation: nothing for the screen
     * that comes back, scale_down for this one.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.scale_down);
    }

    @Override
    public void onClick(View v) {

    }
}
