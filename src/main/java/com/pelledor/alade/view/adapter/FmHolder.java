/*
 * Shows the first FM entry of a chat message as a card and, on tap, starts radio playback and
 * opens the FM list screen. bind keeps the message's raw JSON in fmJson and fills the title, album
 * and cover from the first Fm. The click handler later reads the "tracks" array from that JSON.
 * Playback starts from the first track unless the player is already playing one of the listed
 * tracks. The JSON is also shared through AppConfig.lastFmJson before the screen opens.
 */
package com.pelledor.alade.view.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.FMListActivity;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FmHolder extends MessageHolder{

    private final ImageView coverView;//Fm封面
    private final RelativeLayout container;//子列表项
    private final TextView trackTitleView;//Fm标题
    private final TextView albumView;//Fm专辑

    /**
     * Parsed message data from the latest successful bind; it is read only by the click handler.
     */
    private JSONObject fmJson;

    private String coverUrl;//Fm封面
    private String trackTitle;//Fm标题
    private String albumTitle;//Fm专辑


    public FmHolder(final View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.record_icon);

        container = itemView.findViewById(R.id.rl_fm);

        trackTitleView = itemView.findViewById(R.id.song_name);

        albumView = itemView.findViewById(R.id.artist);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fmJson comes from the last bind and is stored in AppConfig.lastFmJson on every
                // click, whether or not playback changes.
                AppConfig.lastFmJson = fmJson;
                JSONArray fmJsonArray = fmJson.optJSONArray("tracks");
                // An absent or empty tracks array skips playback but still reaches the list screen
                // step below.
                if (fmJsonArray != null && fmJsonArray.length() > 0) {
                    String trackUrl;
                    if (MusicPlayer.isPlaying()) {
                        // if the playing url is not in this fm list, play the first track
                        boolean isCurrent = false;
                        // Scans every track without stopping at the first match. Any one track
                        // whose play_url_64 matches the player's current url marks the list as
                        // current and leaves playback untouched.
                        for (int i = 0; i < fmJsonArray.length(); i++) {
                            String playUrl = fmJsonArray.optJSONObject(i).optString("play_url_64", "");
                            if (MusicPlayer.isPlayingUrl(playUrl)) {
                                isCurrent = true;
                            }
                        }
                        if (!isCurrent) {
                            // Missing fields fall back to fixed defaults, for example duration 1
                            // and album "unknown", so the Fm is built even from a sparse track
                            // object.
                            Fm fm = new Fm(fmJsonArray.optJSONObject(0)
                                    .optInt("duration", 1)
                                    , fmJsonArray.optJSONObject(0)
                                    .optString("album_title", "unknown")
                                    , fmJsonArray.optJSONObject(0)
                                    .optString("cover_url_large", "")
                                    , fmJsonArray.optJSONObject(0)
                                    .optString("play_url_64", "")
                                    , fmJsonArray.optJSONObject(0)
                                    .optString("track_title", "unkown")
                                    , fmJsonArray.optJSONObject(0)
                                    .optInt("play_count", 1)
                                    , fmJsonArray.optJSONObject(0)
                                    .optLong("created_at", 1));
                            // The event title joins album and track as 【album】track; for example,
                            // album News and track Morning give 【News】Morning. The event is posted
                            // before playUrl is called.
                            EventBus.getDefault().post(new MusicPlayEvent(
                                    fm.getTrackUrl(),
                                    "",
                                    "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(),
                                    fm.getAlbumIcon()));
                            trackUrl = fm.getTrackUrl();
                            MusicPlayer.playUrl(trackUrl);
                        }
                    } else {
                        // Nothing is playing, so the first track always starts, with the same
                        // defaults and event as the branch above.
                        Fm fm = new Fm(fmJsonArray.optJSONObject(0)
                                .optInt("duration", 1)
                                , fmJsonArray.optJSONObject(0)
                                .optString("album_title", "unknown")
                                , fmJsonArray.optJSONObject(0)
                                .optString("cover_url_large", "")
                                , fmJsonArray.optJSONObject(0)
                                .optString("play_url_64", "")
                                , fmJsonArray.optJSONObject(0)
                                .optString("track_title", "unkown")
                                , fmJsonArray.optJSONObject(0)
                                .optInt("play_count", 1)
                                , fmJsonArray.optJSONObject(0)
                                .optLong("created_at", 1));
                        EventBus.getDefault().post(new MusicPlayEvent(
                                fm.getTrackUrl(),
                                "",
                                "【" + fm.getAlbumName() + "】" + fm.getTrackTitle(),
                                fm.getAlbumIcon()));
                        trackUrl = fm.getTrackUrl();
                        MusicPlayer.playUrl(trackUrl);
                    }
                }
                // While navigation is active, playback still changes but the list screen is not
                // opened.
                if (!AppConfig.isNavigating) {
                    Intent intent = new Intent(itemView.getContext(), FMListActivity.class);
                    itemView.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void bind(Msg msg) {
        // Only the first Fm of the list is shown; a null or empty list gives null.
        Fm fm = msg.getFmList() == null || msg.getFmList().isEmpty() ? null : msg.getFmList().get(0);
        try {
            // Parsed before the null check below, so the click handler has data even when no Fm is
            // shown. On a parse error, fmJson keeps its value from the previous bind, or stays
            // null on the first bind.
            fmJson = new JSONObject(msg.getData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(fm == null)
            return;
        albumTitle = "【" + fm.getAlbumName() + "】";
        trackTitle = fm.getTrackTitle();
        trackTitleView.setText(trackTitle);
        albumView.setText(albumTitle);
        coverUrl = fm.getAlbumIcon();
        // An empty cover url sets the default drawable directly. Otherwise Picasso loads the url,
        // showing the same drawable while loading and on failure, cropped to fit the view.
        if(StringUtil.isEmpty(coverUrl)) {
            coverView.setImageResource(R.drawable.msg_fm_default);
        } else {
            com.squareup.picasso.Picasso.with(itemView.getContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.msg_fm_default)
                    .error(R.drawable.msg_fm_default)
                    .centerCrop()
                    .fit()
                    .into(coverView);
        }
    }
}
