/*
 * Shows the first song of a music message as a card. A tap publishes the message's parsed JSON as
 * AppConfig.lastSongListJson and opens the song list screen unless navigation is active. bind
 * fills the title, artist and cover from the first Child and keeps the parsed data for the click.
 */
package com.pelledor.alade.view.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MusicListActivity;
import com.pelledor.alade.model.Child;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicHolder extends MessageHolder {

    private RelativeLayout musicLayout;
    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;

    private List<Child> children = new ArrayList<>();
    private String musicUrl;
    private String songName;
    private String artistName;
    private String albumIcon;
    /**
     * Parsed message data from the latest successful bind; on a parse error, the previous value
     * stays.
     */
    private JSONObject extraJson;

    public MusicHolder(final View itemView)  {
        super(itemView);

        coverView = itemView.findViewById(R.id.record_icon);
        musicLayout = itemView.findViewById(R.id.rl_music);
        titleView = itemView.findViewById(R.id.song_name);
        artistView = itemView.findViewById(R.id.artist);

        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.lastSongListJson = extraJson;
                if (!AppConfig.isNavigating) {
                    Intent intent = new Intent(itemView.getContext(), MusicListActivity.class);
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void bind(Msg msg) {
        // The outer catch covers a null or empty child list: get(0) then throws, and the card
        // keeps whatever the previous bind showed.
        try {
            List<Child> msgChildren = msg.getChildList();
            Child child = msgChildren.get(0);
            try {
                extraJson = new JSONObject(msg.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null first entry leaves the title, artist and cover unchanged, though extraJson
            // has already been updated.
            if (child == null)
                return;

            children.add(child);
            musicUrl = child.getMusicUrl();

            // A non-empty url without "http" is replaced by the musicUrl field of the child's own
            // JSON. For example, a value such as "track42" is swapped for the url stored there,
            // and optString gives an empty string if that field is absent.
            if(musicUrl != null && !musicUrl.contains("http") && !musicUrl.equals("")) {
                try {
                    String json = child.getJson();
                    musicUrl = new JSONObject(json).optString("musicUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            songName = child.getName();
            artistName = child.getArtist();
            titleView.setText(songName);
            artistView.setText(artistName);

            albumIcon = child.getAlbumIcon();
            Log.e("---", "albumIcon = " + albumIcon);
            // An empty icon url sets the default album drawable. Otherwise Picasso loads the url,
            // using that drawable as both placeholder and error image.
            if (StringUtil.isEmpty(albumIcon)) {
                coverView.setImageResource(R.drawable.msg_music_album);
            } else {
                com.squareup.picasso.Picasso.with(itemView.getContext())
                        .load(albumIcon)
                        .placeholder(R.drawable.msg_music_album)
                        .error(R.drawable.msg_music_album)
                        .centerCrop()
                        .fit()
                        .into(coverView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
