/*
 * Shows a list of songs parsed from the shared song-list JSON and plays, pauses or resumes them
 * through MusicPlayer when a row is tapped. The song list, the parsed JSON and the load state are
 * static, so they outlive a single instance; onCreate reparses only when the global JSON has
 * changed since the last parse, and onDestroy resets them. While a song is starting its row shows
 * a rotating loading icon, either from a tap or from a loading event posted on EventBus.
 */
package com.pelledor.alade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.TrackLoadingEvent;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.view.adapter.MusicListAdapter;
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
 * Lists the songs in the "song_list" array of AppConfig.lastSongListJson. The list is static and is
 * published as AppConfig.songList.
 */
public class MusicListActivity extends BaseActivity {
    /**
     * The same list object is assigned to AppConfig.songList, so clearing or refilling it changes
     * that list as well.
     */
    public static List<Song> songs = new ArrayList<>();
    private String title;
    private MyTitleBar titleBar;
    private MyRecyclerView recyclerView;
    private MusicListAdapter adapter;
    /**
     * Row of the song last started, kept so its icon can be reset when another row starts.
     */
    View playingView;
    /**
     * JSON last parsed; compared with AppConfig.lastSongListJson to decide whether to reparse.
     */
    private static JSONObject songListJson;
    private static final int STATE_INIT = 1;
    private static final int STATE_LOADED = 2;
    private static int loadState = STATE_INIT;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemLoadingEvent(TrackLoadingEvent event) {
        switch (event.getKind()) {
            case "MusicLoading":
                // Show the loading spinner on the item at the given adapter position, when laid out
                View v = recyclerView.getLayoutManager().findViewByPosition(Integer.decode(event.getPosition()));
                if (v == null)
                    break;
                ImageView iv_state = v.findViewById(R.id.iv_state);
                iv_state.setVisibility(View.VISIBLE);
                // The spinner replaces the music line view in the same row.
                v.findViewById(R.id.mlv_music).setVisibility(View.GONE);
                iv_state.setImageResource(R.drawable.fm_loading);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotation_fast);
                iv_state.startAnimation(animation);
        }
    }

    @Override
    protected void initData() {
        // recyclerView is set in initViews, so onCreate calls initViews before this method.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Log.e("ss", songs.size() + "adapter");
        adapter = new MusicListAdapter(songs);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MusicListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int i) {
                // Resume a suspended song when the same item is clicked again
                if (MusicPlayer.currentUrl.equals(songs.get(i).getUrl()) && MusicPlayer.suspended) {
                    MusicPlayer.suspended = false;
                    MusicPlayer.play();
                    return;
                }
                // Past this check: the same song playing is paused and marked suspended; with
                // nothing playing, a suspended song resumes, or else the previous row's icon is
                // reset and this row shows the spinner; a different song already playing is left
                // alone.
                if (MusicPlayer.playUrl(songs.get(i).getUrl())) {
                    if (MusicPlayer.isPlayingUrl(songs.get(i).getUrl())) {
                        MusicPlayer.pausePlayback();
                        MusicPlayer.suspended = true;
                    } else if (!MusicPlayer.isPlaying()) {
                        if (MusicPlayer.suspended) {
                            MusicPlayer.play();
                        } else {
                            if (playingView != null) {
                                ImageView pre_iv_state = playingView.findViewById(R.id.iv_state);
                                if (pre_iv_state != null) {
                                    pre_iv_state.clearAnimation();
                                    pre_iv_state.setImageResource(R.drawable.music_play);
                                }
                            }
                            ImageView iv_state = v.findViewById(R.id.iv_state);
                            iv_state.setVisibility(View.VISIBLE);
                            v.findViewById(R.id.mlv_music).setVisibility(View.GONE);
                            iv_state.setImageResource(R.drawable.fm_loading);
                            Animation animation = AnimationUtils.loadAnimation(MusicListActivity.this, R.anim.rotation_fast);
                            iv_state.startAnimation(animation);
                        }
                        Song song = songs.get(i);
                        // Announces the song's details before starting it, then clears the
                        // suspended flag.
                        EventBus.getDefault().post(new MusicPlayEvent(song.getUrl(), song.getArtist(),
                                song.getName(), song.getAlbumIcon()));
                        MusicPlayer.playUrl(song.getUrl());
                        MusicPlayer.suspended = false;
                        playingView = v;
                    }
                }
            }
        });
    }

    @Override
    protected void initViews() {
        titleBar = findViewById(R.id.title_bar);
        // title comes from the intent extra read in onCreate before this method runs.
        if (title != null)
            titleBar.setTitle(title);
        recyclerView = findViewById(R.id.rv_music);
        titleBar.setOnNavIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicListActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MusicListActivity", "oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musiclist);
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if (type != null) {
                // "story" and "child" get their own titles; any other type gets the music-list
                // title.
                title = type.equals("story")?"故事列表":type.equals("child")?"节目列表":"音乐列表";
            }

        }


        // The first instance adopts the global JSON; later ones switch only when the global JSON
        // is non-null and differs, resetting the list and state.
        if (songListJson == null) {
            songListJson = AppConfig.lastSongListJson;
        } else {
            if(!songListJson.equals(AppConfig.lastSongListJson) && AppConfig.lastSongListJson!=null) {
                songs.clear();
                songListJson = AppConfig.lastSongListJson;
                loadState = STATE_INIT;
                Log.e("ss", "1");
            }
        }


        try {
            if (songListJson != null) {
                JSONArray songListJsonArray = songListJson.optJSONArray("song_list");
                // Missing fields get defaults, such as an empty URL and "unknown" names; a missing
                // "song_list" array leaves songs as it was, though the state is still set to
                // loaded.
                if (songListJsonArray != null) {
                    songs.clear();
                    for (int i = 0; i < songListJsonArray.length(); i++) {
                        Song song = new Song(
                                songListJsonArray.getJSONObject(i).optString("musicUrl", ""),
                                songListJsonArray.getJSONObject(i).optString("songName", "unknown"),
                                songListJsonArray.getJSONObject(i).optString("artist", "unknown"), songListJsonArray.getJSONObject(i).optString("albumIcon", "unkown"));
                        songs.add(song);
                    }
                    Log.e("ss", songs.size() + "");
                }
                loadState = STATE_LOADED;
            }
            // Published even when there was no JSON, and the radio list is cleared.
            AppConfig.songList = songs;

            AppConfig.fmList = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initViews();
        initData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the static JSON makes the next instance adopt the global JSON again.
        songListJson = null;
        loadState = STATE_INIT;
        adapter.unregisterHolders();
        MusicLineView.cancelAllRefresh();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
