/*
 * Lists device images from the MediaStore in a three-column grid and returns the one the user
 * taps. A CursorLoader queries JPEG and PNG entries, newest first, and onLoadFinished turns the
 * rows whose files exist into ImageBean items for the adapter. A tap goes from onItemPicked
 * through callback to onResult, which sets a RESULT_OK intent with a "select_result" list and
 * finishes. Picasso requests tagged "MultiImageSelectorFragment" pause during a fling.
 */
package com.pelledor.alade.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.R;
import com.pelledor.alade.model.ImageBean;
import com.pelledor.alade.view.adapter.ImageGridAdapter;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends BaseActivity implements StringCallback {

    /**
     * Always 0, the only mode onItemPicked accepts, so every non-null tap is delivered.
     */
    final int selectMode = 0;
    private GridView gridView;
    private ImageGridAdapter imageAdapter;
    private StringCallback callback;
    private MyTitleBar titleBar;
    /**
     * Paths delivered by onResult; the same list is put in the result intent and handed to the
     * adapter as the selection.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * Taps are dropped until initViews sets callback, and a null item or a mode other than 0
     * returns without a result.
     */
    private void onItemPicked(ImageBean image, int selectMode) {
        if (image == null || selectMode != 0)
            return;

        if (callback != null)
            callback.onResult(image.path);
    }

    @Override
    public void onResult(String path){
        Intent resultIntent = new Intent();
        selectedPaths.add(path);
        resultIntent.putStringArrayListExtra("select_result", selectedPaths);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepicker);

        initData();
        initViews();
    }

    @Override
    protected void initData() {
        gridView = findViewById(R.id.gv_photo);
        titleBar = findViewById(R.id.title_bar);
    }

    @Override
    protected void initViews() {
        // Loader id 0 is the only id onCreateLoader answers; the grid fills once onLoadFinished
        // runs.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageAdapter = new ImageGridAdapter(this, 3);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageBean image = (ImageBean) parent.getAdapter().getItem(position);
                onItemPicked(image, selectMode);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a fling pauses the tagged image loads; idle and touch scrolling both resume
                // them.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    Picasso.with(view.getContext()).pauseTag("MultiImageSelectorFragment");
                } else {
                    Picasso.with(view.getContext()).resumeTag("MultiImageSelectorFragment");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        callback = this;
    }

    @Override
    public void onClick(View v) {
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                // Column order matters: index 0 is DATA, 1 DISPLAY_NAME, 2 DATE_ADDED, 3 MIME_TYPE
                // and 4 SIZE, and the query and cursor reads below use these indexes.
                private final String[] projection = new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media._ID
                };

                private boolean fileExists(String path) {
                    if (!TextUtils.isEmpty(path))
                        return new File(path).exists();
                    return false;
                }

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    if (id == 0) {
                            // The selection reads SIZE>0 AND MIME_TYPE=? OR MIME_TYPE=?, with the
                            // two ? bound in order to image/jpeg and image/png; rows come newest
                            // first by DATE_ADDED.
                            return new CursorLoader(ImagePickerActivity.this,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    projection[4] + ">0 AND " + projection[3] + "=? OR " + projection[3] + "=? ",
                                    new String[]{"image/jpeg", "image/png"},
                                    projection[2] + " DESC");
                    }
                    return null;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // A null or empty cursor leaves the adapter unchanged; getColumnIndexOrThrow
                    // throws if a projected column is missing.
                    if (data != null) {
                        if (data.getCount() > 0) {
                            List<ImageBean> images = new ArrayList<>();
                            data.moveToFirst();
                            do {
                                String path = data.getString(data.getColumnIndexOrThrow(projection[0]));
                                String name = data.getString(data.getColumnIndexOrThrow(projection[1]));
                                long dateTime = data.getLong(data.getColumnIndexOrThrow(projection[2]));
                                // Rows are skipped if their file is not on disk or their display
                                // name is empty, so the grid can list fewer images than the cursor
                                // has rows.
                                if (fileExists(path) && !TextUtils.isEmpty(name)) {
                                    images.add(new ImageBean(path, name, dateTime));
                                }
                            } while (data.moveToNext());

                            imageAdapter.setData(images);
                            if (selectedPaths != null && selectedPaths.size() > 0) {
                                imageAdapter.setSelectedPaths(selectedPaths);
                            }
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                }
            };
}
