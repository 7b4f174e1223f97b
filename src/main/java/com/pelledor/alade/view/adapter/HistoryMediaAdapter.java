/*
 * Lists previously played media, each row with a cover, name, singer, date, played and total time
 * and a seek bar, and drives MusicPlayer from each row's buttons. mediaList and urlList are
 * static, shared by every instance and by setMediaList, and are rebuilt together so that urlList
 * holds the media URLs in the same order. The play button pauses, resumes or starts at the saved
 * position; it also stops speech, rebuilds AppConfig.songList from the whole list and posts a
 * MusicPlayEvent a second later. The delete button releases the player if that row is playing,
 * removes the row and its history record and posts a MusicRemoveEvent. Each play or delete redraws
 * the whole list.
 */
package com.pelledor.alade.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.MusicPlayEvent;
import com.pelledor.alade.model2.MusicRemoveEvent;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.model.TimeMedia;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryMediaAdapter extends RecyclerView.Adapter {

    /**
     * Static, so constructing a new adapter or calling setMediaList replaces the list for every
     * instance.
     */
    public static List<TimeMedia> mediaList;
    public static List<String> urlList = new ArrayList<>();

    private Context context;
    /**
     * The URL this adapter last started, used to restart from the beginning when little time
     * remains.
     */
    private String lastPlayedUrl;
    private int defaultState = 1;
    /**
     * Read only in bindHolder, so a change shows after the next bind.
     */
    private boolean showProgress;

    public HistoryMediaAdapter(Context context, List<TimeMedia> mediaList) {
        this.context = context;
        // Assigns the static field, even though it is written through this.
        this.mediaList = mediaList;
        urlList.clear();
        for (TimeMedia media: mediaList) {
            urlList.add(media.getUrl());
        }
    }

    public static void setMediaList(List<TimeMedia> list) {
        mediaList = list;
        urlList.clear();
        for (TimeMedia media: list) {
            urlList.add(media.getUrl());
        }
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HistoryViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so after a deletion the rows below take new ids.
        return position;
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        // Falls back to the parent's context when the adapter was built with a null context.
        if (context == null) {
            context = parent.getContext();
        }
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_list_historical_media, parent, false);

        return new HistoryViewHolder(v);
    }

    public void bindHolder(HistoryViewHolder holder, int position) {

        holder.itemView.setTag(mediaList.get(position));

        final TimeMedia media = mediaList.get(position);

        // A null or empty icon loads the bundled album drawable, which also serves as the
        // placeholder and error image.
        String albumIcon = media.getAlbumIcon();
        (albumIcon != null && !TextUtils.isEmpty(albumIcon)
                ? com.squareup.picasso.Picasso.with(context).load(media.getAlbumIcon())
                : com.squareup.picasso.Picasso.with(context).load(R.drawable.msg_music_album))
                .placeholder(R.drawable.msg_music_album)
                .error(R.drawable.msg_music_album).into(holder.imageView);

        holder.nameView.setText(media.getSongName());
        holder.authorView.setText(media.getSinger());
        holder.dateView.setText(media.getPlayedDate());
        holder.playedView.setText(TimeUtil.formatDuration(media.getLastPosition()));
        // A length of 0 falls back to getMediaLength for the displayed total.
        holder.lengthView.setText(TimeUtil.formatDuration(media.getLength() == 0 ? media.getMediaLength() : media.getLength()));

        holder.playOrPauseButton
                .setSelected(MusicPlayer.isPlayingUrl(media.getUrl()));

        holder.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        holder.progressBar.setMax(100);
        // A percentage in int arithmetic, with 0 length guarded against division by zero. Example:
        // position 30000 and length 120000 give 25. The product overflows once getLastPosition
        // passes Integer.MAX_VALUE / 100.
        int progress = media.getLength() == 0 ?
                0 : (media.getLastPosition() * 100) / media.getLength();
        holder.progressBar.setProgress(progress);

        // Seeking is enabled only on the row whose URL is currently playing.
        if (MusicPlayer.isPlayingUrl(media.getUrl())) {
            holder.progressBar.setEnabled(true);
            holder.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Maps the percentage back to a position. Example: 25 with length 120000 gives
                    // 30000.
                    int position = (media.getLength() * seekBar.getProgress()) / 100;
                    MusicPlayer.seekAndPlay(position);
                }
            });
        } else {
            holder.progressBar.setEnabled(false);
        }

        holder.playOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {

                Log.e("Adapter", "length: " + media.getLength() + "    , position: "
                        + media.getLastPosition() + ", name: " + media.getSongName());

                if (MusicPlayer.isPlayingUrl(media.getUrl())) {
                    MusicPlayer.pausePlayback();
                    holder.playOrPauseButton
                            .setSelected(false);
                    MusicPlayer.stopProgressUpdates();
                } else {
                    // Stops any speech first so that audio does not overlap.
                    if (MySpeechSynthesizer.getInstance().isSpeeching()) {
                        MySpeechSynthesizer.getInstance().stop();
                    }

                    // Same URL as the player's current one: resume if at least 500 remain,
                    // otherwise restart from the start. Example: length 10000 and last position
                    // 9700 leave 300, so playUrl restarts. lastPlayedUrl is filled first so the
                    // restart has a URL.
                    if (media.getUrl().equals(MusicPlayer.currentUrl)) {
                        if (TextUtils.isEmpty(lastPlayedUrl)) {
                            lastPlayedUrl = media.getUrl();
                        }

                        if (media.getLength() - media.getLastPosition() >= 500) {
                            MusicPlayer.play();
                        } else {
                            MusicPlayer.playUrl(lastPlayedUrl);
                        }
                    } else {
                        // A different item records its date and time, then starts at the saved
                        // position unless it is within 500 of the end.
                        lastPlayedUrl = media.getUrl();

                        media.setPlayedDate(TimeUtil.getWeekTimeText());
                        media.setLastPlayTime(System.currentTimeMillis());

                        if (media.getLength() - media.getLastPosition() >= 500) {
                            MusicPlayer.playUrlAt(lastPlayedUrl, media.getLastPosition());
                        } else {
                            MusicPlayer.playUrl(lastPlayedUrl);
                        }
                    }
                    MusicPlayer.startProgressUpdates();

                    // songList is rebuilt from the whole mediaList, in list order.
                    if (AppConfig.songList == null) {
                        AppConfig.songList = new ArrayList<>();
                    } else {
                        AppConfig.songList.clear();
                    }

                    for (TimeMedia item: mediaList) {
                        Song song = new Song(item.getUrl(),
                                item.getSongName(), item.getSinger(), item.getAlbumIcon());
                        AppConfig.songList.add(song);
                    }

                    //延时1秒发送播放事件
                    io.reactivex.Observable.timer(1000L, TimeUnit.MILLISECONDS)
                            .subscribe(new io.reactivex.functions.Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {

                                    // The event is built when the timer fires, so its time text is
                                    // taken at that moment.
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new MusicPlayEvent(media.getUrl(),
                                            media.getSinger(), media.getSongName(), media.getAlbumIcon(), TimeUtil.getWeekTimeText()));
                                }
                            });
                }
                // A full redraw refreshes every row's play-button state, since the playing row may
                // have changed.
                notifyDataSetChanged();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second tap before the list is laid out again finds no position.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The adapter position is read again for both the get and the remove, and both
                // read the same value within this click.
                TimeMedia removed = mediaList.get(holder.getAdapterPosition());
                if (MusicPlayer.isPlayingUrl(removed.getUrl())) {
                    // Releases the player when the deleted row is the one playing.
                    MusicPlayer.release();
                }
                mediaList.remove(holder.getAdapterPosition());
                org.greenrobot.eventbus.EventBus.getDefault().post(new MusicRemoveEvent(removed.getSongName(), "remove top music"));
                MediaHistory.deleteByUrl(removed.getUrl());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorts newest first. Example: play times 200 and 100 order the 200 event first. Long.compare
     * avoids the overflow a subtraction could cause.
     */
    public static Comparator<MusicPlayEvent> playTimeComparator = new Comparator<MusicPlayEvent>() {
        @Override
        public int compare(MusicPlayEvent event1, MusicPlayEvent event2) {
            return Long.compare(event2.getLastPlayTime(), event1.getLastPlayTime());
        }
    };

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameView;
        public TextView authorView;
        public TextView dateView;
        public TextView playedView;
        public TextView lengthView;
        public ImageButton playOrPauseButton;
        public ImageButton deleteButton;
        public SeekBar progressBar;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.iv_media_image);
            nameView = itemView.findViewById(R.id.tv_media_name);
            authorView = itemView.findViewById(R.id.tv_media_author);
            dateView = itemView.findViewById(R.id.tv_date);
            playedView = itemView.findViewById(R.id.tv_played);
            lengthView = itemView.findViewById(R.id.tv_length);
            playOrPauseButton = itemView.findViewById(R.id.ib_play_or_pause);
            deleteButton = itemView.findViewById(R.id.ib_delete);
            progressBar = itemView.findViewById(R.id.pb_progress);
        }
    }
}
