/*
 * Chat row for a music or story reply. bind shows the first song's name, artist and album art, and
 * it keeps the message's raw JSON. A tap stores that JSON in AppConfig.lastSongListJson. It then
 * starts the first song of the "song_list" array, unless one of the listed songs is already
 * playing, and posts a MusicPlayEvent with the song details. After that it opens
 * MusicListActivity, passing the type string from MessageAdapter as the "type" extra.
 */
package com.pelledor.alade.view.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MusicListActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicMessageHolder extends MessageHolder {

    private ImageView albumView;
    private TextView songNameView;
    private TextView artistView;
    private RelativeLayout musicLayout;
    private String musicUrl;
    private String songName;
    private String artist;
    private List<Song> songList = new ArrayList<>();
    private String albumIcon;
    /**
     * Set by bind from the message data; the click handler reads this field, so a click acts on
     * the message of the latest bind.
     */
    private JSONObject musicJson;

    public MusicMessageHolder(final View itemView, final String type) {
        super(itemView);
        albumView = itemView.findViewById(R.id.record_icon);
        musicLayout = itemView.findViewById(R.id.rl_music);
        songNameView = itemView.findViewById(R.id.song_name);
        artistView = itemView.findViewById(R.id.artist);
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.lastSongListJson = musicJson;
                JSONArray jsonArray = musicJson.optJSONArray("song_list");

                // With no "song_list" array nothing is played, but the list screen can still open
                // below.
                if(jsonArray != null) {
                    // Example: the list holds songs a and b. If b is playing, isNewUrl ends false
                    // and playback is left alone; if some other song c is playing, song a starts.
                    if (MusicPlayer.isPlaying()) {
                        boolean isNewUrl = true;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String jsonUrl = jsonArray.optJSONObject(i).optString("musicUrl", "");
                            if (MusicPlayer.isPlayingUrl(jsonUrl)) {
                                isNewUrl = false;
                            }
                        }
                        if (isNewUrl) {
                            // Only the first entry is played, and missing fields fall back to an
                            // empty URL or placeholder text.
                            Song musicSong = new Song(
                                    jsonArray.optJSONObject(0).optString("musicUrl", ""),
                                    jsonArray.optJSONObject(0).optString("songName", "unknown"),
                                    jsonArray.optJSONObject(0).optString("artist", "unknown"),
                                    jsonArray.optJSONObject(0).optString("albumIcon", "unkown")
                            );
                            EventBus.getDefault().post(new MusicPlayEvent(musicSong.getUrl(),
                                    musicSong.getArtist(),
                                    musicSong.getName(),
                                    musicSong.getAlbumIcon()));

                            MusicPlayer.playUrl(jsonArray.optJSONObject(0).optString("musicUrl", ""));
                        }
                    } else {
                        Song musicSong = new Song(
                                jsonArray.optJSONObject(0).optString("musicUrl", ""),
                                jsonArray.optJSONObject(0).optString("songName", "unknown"),
                                jsonArray.optJSONObject(0).optString("artist", "unknown"),
                                jsonArray.optJSONObject(0).optString("albumIcon", "unkown")
                        );
                        EventBus.getDefault().post(new MusicPlayEvent(musicSong.getUrl(),
                                musicSong.getArtist(),
                                musicSong.getName(),
                                musicSong.getAlbumIcon()));

                        MusicPlayer.playUrl(jsonArray.optJSONObject(0).optString("musicUrl", ""));
                    }
                }

                // The list screen opens unless AppConfig.isNavigating is set, and
                // AppConfig.songList is cleared first when it exists.
                if (!AppConfig.isNavigating) {
                    if (AppConfig.songList != null) {
                        AppConfig.songList.clear();
                    }
                    Intent intent = new Intent(itemView.getContext(), MusicListActivity.class);
                    intent.putExtra("type", type);
                    itemView.getContext().startActivity(intent);
                }

            }
        });
    }

    @Override
    public void bind(Msg msg) {
        // The first song is read before the null check below, so the message's music list must
        // hold at least one entry.
        Song songFirst = msg.getMusicList().get(0);
        try {
            // If parsing fails, musicJson keeps the value from an earlier bind, or null on the
            // first bind.
            musicJson = new JSONObject(msg.getData());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (songFirst == null) {
            return;
        }
        songList.add(songFirst);
        musicUrl = songFirst.getMusicUrl();
        // A non-empty URL without "http" is replaced by the "musicUrl" field of the song's own
        // JSON.
        if (musicUrl != null && !musicUrl.contains("http") && !musicUrl.equals("")) {
            try {
                musicUrl = new JSONObject(songFirst.getJson()).optString("musicUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        songName = songFirst.getName();
        artist = songFirst.getArtist();
        songNameView.setText(songName);
        artistView.setText(artist);

        albumIcon = songFirst.getAlbumIcon();
        // An empty icon shows the default album drawable; otherwise Picasso loads the icon, with
        // the same drawable as placeholder and error image.
        if (StringUtil.isEmpty(albumIcon)) {
            albumView.setImageResource(R.drawable.msg_music_album);
        } else {
            Picasso.with(itemView.getContext())
                    .load(albumIcon)
                    .placeholder(R.drawable.msg_music_album)
                    .error(R.drawable.msg_music_album)
                    .centerCrop()
                    .fit()
                    .into(albumView);
        }
    }
}
