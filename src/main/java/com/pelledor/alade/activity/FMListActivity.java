package com.pelledor.alade.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model2.TrackLoadingEvent;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.view.adapter.FmListAdapter;
import com.pelledor.alade.view.customView.MusicLineView;
import com.pelledor.alade.view.customView.MyRecyclerView;
import com.pelledor.alade.view.customView.MyTitleBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists FM tracks taken from AppConfig.lastFmJson. fmData, fmList and loadState are static, so
 * the parsed list survives between launches of this screen.
 */
public class FMListActivity extends BaseActivity {
    private static JSONObject fmData;

    private FmListAdapter adapter;
    private MyTitleBar titleBar;
    MyRecyclerView recyclerView;
    private static List<Fm> fmList = new ArrayList<>();
    private boolean isLoading = false;
    View clickedView;
    /**
     * A value of 1 means fmList must be rebuilt from fmData. A value of 2 means it already holds
     * fmData's tracks.
     */
    private static int loadState = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fmlist);
        EventBus.getDefault().register(this);
        // The first launch adopts lastFmJson. A later launch with a different non-null
        // lastFmJson drops the old list and forces a reparse. JSONObject does not override
        // equals, so "different" means a different object, not different content.
        if (fmData == null) {
            fmData = AppConfig.lastFmJson;
        } else if (!fmData.equals(AppConfig.lastFmJson) && AppConfig.lastFmJson != null) {
            fmList.clear();
            fmData = AppConfig.lastFmJson;
            loadState = 1;
        }
        try {
            if (fmData != null && loadState == 1) {
                // A "tracks" array yields one Fm per element. Without it, the whole object is read
                // as a single track. Missing duration, play_count and created_at default to 1,
                // titles to "unknown" or "unkown", and URLs to "".
                JSONArray array = fmData.optJSONArray("tracks");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {

                        Fm fm = new Fm(array.getJSONObject(i).optInt("duration", 1),
                                array.getJSONObject(i).optString("album_title", "unknown"),
                                array.getJSONObject(i).optString("cover_url_large", ""),
                                array.getJSONObject(i).optString("play_url_64", ""),
                                array.getJSONObject(i).optString("track_title", "unkown"),
                                array.getJSONObject(i).optInt("play_count", 1),
                                array.getJSONObject(i).optLong("created_at", 1));
                        fmList.add(fm);
                    }
                } else {
                    Fm fm = new Fm(fmData.optInt("duration", 1),
                            fmData.optString("album_title", "unknown"),
                            fmData.optString("cover_url_large", ""),
                            fmData.optString("play_url_64", ""),
                            fmData.optString("track_title", "unkown"),
                            fmData.optInt("play_count", 1),
                            fmData.optLong("created_at", 1));
                    fmList.add(fm);
                }
                loadState = 2;
            } else if (fmData != null && !fmData.equals(AppConfig.lastFmJson)) {
                JSONArray array = fmData.optJSONArray("tracks");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {

                        Fm fm = new Fm(array.getJSONObject(i).optInt("duration", 1),
                                array.getJSONObject(i).optString("album_title", "unknown"),
                                array.getJSONObject(i).optString("cover_url_large", ""),
                                array.getJSONObject(i).optString("play_url_64", ""),
                                array.getJSONObject(i).optString("track_title", "unkown"),
                                array.getJSONObject(i).optInt("play_count", 1),
                                array.getJSONObject(i).optLong("created_at", 1));
                        fmList.add(fm);
                    }
                } else {
                    Fm fm = new Fm(fmData.optInt("duration", 1),
                            fmData.optString("album_title", "unknown"),
                            fmData.optString("cover_url_large", ""),
                            fmData.optString("play_url_64", ""),
                            fmData.optString("track_title", "unkown"),
                            fmData.optInt("play_count", 1),
                            fmData.optLong("created_at", 1));
                    fmList.add(fm);
                }
            }
            // fmList itself, not a copy, becomes AppConfig.fmList, and songList is cleared.
            AppConfig.fmList = fmList;
            AppConfig.songList = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.unregisterAll();
        MusicLineView.cancelAllRefresh();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initData() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FmListAdapter(fmList);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new FmListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {

                // Tapping the suspended track resumes it instead of restarting it.
                if (MusicPlayer.currentUrl.equals(fmList.get(pos).getTrackUrl()) && MusicPlayer.suspended) {
                    MusicPlayer.suspended = false;
                    MusicPlayer.play();
                    return;
                }
                if (MusicPlayer.playUrl(fmList.get(pos).getTrackUrl())) {
                    // A tap on the track already playing pauses it and marks it suspended, so the
                    // next tap resumes it.
                    if (MusicPlayer.isPlayingUrl(fmList.get(pos).getTrackUrl())) {
                        MusicPlayer.pausePlayback();
                        MusicPlayer.suspended = true;
                        return;
                    } else if (!MusicPlayer.isPlaying()) {
                        View second = recyclerView.getChildAt(1);
                        ImageView imageView = second == null ? null : second.findViewById(R.id.iv_fm_state);
                        if (imageView != null) {
                            imageView.clearAnimation();
                            imageView.setImageResource(R.drawable.music_play);
                        }
                    }
                    // The previously tapped row gets its play icon back. The tapped row then shows
                    // the spinning loading icon and becomes clickedView.
                    if (clickedView != null) {
                        ImageView imageView = clickedView.findViewById(R.id.iv_fm_state);
                        if (imageView != null) {
                            imageView.clearAnimation();
                            imageView.setImageResource(R.drawable.music_play);
                        }
                    }
                    ImageView imageView = view.findViewById(R.id.iv_fm_state);
                    imageView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.mlv_fm).setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.fm_loading);
                    imageView.startAnimation(AnimationUtils.loadAnimation(FMListActivity.this, R.anim.rotation_fast));
                    Fm fm = fmList.get(pos);
                    // The title is built as "【album】track", e.g. album "News" and track "Morning"
                    // give "【News】Morning".
                    EventBus.getDefault().post(new MusicPlayEvent(fm.getTrackUrl(), "", "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(), fm.getAlbumIcon()));
                    MusicPlayer.playUrl(fm.getTrackUrl());
                    MusicPlayer.suspended = false;
                    clickedView = view;
                }
            }
        });
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        recyclerView = findViewById(R.id.rv_fm);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FMListActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemLoadingEvent(TrackLoadingEvent message) {
        // Only "FmLoading" is handled. Its subtitle is parsed with Integer.decode, so
        // "0x"-prefixed and leading-zero octal forms are accepted and other text throws.
        // The subtitle is an adapter position; a row not laid out is left alone.
        switch (message.getKind()) {
            case "FmLoading": {
                View view = recyclerView.getLayoutManager().findViewByPosition(Integer.decode(message.getPosition()));
                if (view == null)
                    break;
                ImageView imageView = view.findViewById(R.id.iv_fm_state);
                imageView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.mlv_fm).setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.fm_loading);
                imageView.startAnimation(AnimationUtils.loadAnimation(FMListActivity.this, R.anim.rotation_fast));
            }
            break;
        }
    }

}
