/*
 * Lists songs with their names, artists and play progress, each row being a MusicItemHolder that
 * subscribes to the default EventBus while on screen. Progress events reach every attached row.
 * The row whose song URL matches swaps its play icon for a line animation and refreshes its time
 * text. Row clicks go through this adapter, which reads the row position from the view tag and
 * forwards it to the registered OnItemClickListener.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.model2.PlayProgressEvent;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.TimeUtil;
import com.pelledor.alade.view.customView.MusicLineView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicListAdapter extends RecyclerView.Adapter<MessageHolder>
        implements View.OnClickListener {
    private OnItemClickListener clickListener = null;
    private List<Song> songs;
    /**
     * Holds attached rows only, kept in step with their EventBus registration by attachHolder and
     * detachHolder.
     */
    private List<MusicItemHolder> holders;
    /**
     * Overwritten on every bind, so it holds the URL of the row bound most recently.
     */
    private String currentUrl;

    public MusicListAdapter(List<Song> songs) {
        this.songs = songs;
        holders = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With the position as view type, a holder is only ever rebound to the position it was
        // created for.
        return position;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void attachHolder(MessageHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof MusicItemHolder) {
            // This registration must stay paired with the unregister in detachHolder, because the
            // default EventBus rejects registering the same subscriber twice.
            EventBus.getDefault().register(holder);
            holders.add((MusicItemHolder) holder);
        }
    }

    public void bindHolder(MessageHolder holder, int position) {
        // onClick reads this tag back to report which row was tapped.
        holder.itemView.setTag(position);
        // Holders are not returned to the pool for reuse.
        holder.setIsRecyclable(false);
        MusicItemHolder musicItemHolder = (MusicItemHolder) holder;
        currentUrl = songs.get(position).getUrl();
        int duration = MusicPlayer.durationOf(currentUrl);
        // durations of a day or more are shown as 0
        int totalTime = 0;
        // Example: 215000 ms passes through unchanged, while 86400000 or more is shown as 0.
        if (duration < 86400000) {
            totalTime = duration;
        }
        String text = TimeUtil
                .formatDurationPair(MusicPlayer.positionOf(currentUrl), totalTime);
        musicItemHolder.progressView.setText(text);
        musicItemHolder.singerView.setText(songs.get(position).getArtist());
        musicItemHolder.nameView.setText(songs.get(position).getName());
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void detachHolder(MessageHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof MusicItemHolder) {
            EventBus.getDefault().unregister(holder);
            holders.remove(holder);
        }
        if (holder instanceof BlankViewHolder) {
            EventBus.getDefault().unregister(holder);
        }
    }

    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_musiclist, parent, false);
        MessageHolder viewHolder = new MusicItemHolder(v);
        // The adapter itself is the click listener of every row view.
        v.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onViewAttachedToWindow(MessageHolder holder) {
        attachHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(MessageHolder holder) {
        detachHolder(holder);
    }

    /**
     * Unregisters each holder still attached from the default EventBus.
     */
    public void unregisterHolders() {
        for (MusicItemHolder holder : holders) {
            EventBus.getDefault().unregister(holder);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class MusicItemHolder extends MessageHolder {
        TextView nameView;
        TextView singerView;
        ImageView stateIcon;
        TextView progressView;
        MusicLineView lineView;
        /**
         * 1 means the animation has not started for the current play; updateProgress raises it to
         * 2 once it starts the line animation.
         */
        int animationStage = 1;

        public MusicItemHolder(View itemView) {
            super(itemView);
            singerView = itemView.findViewById(R.id.tv_singer);
            nameView = itemView.findViewById(R.id.tv_name);
            stateIcon = itemView.findViewById(R.id.iv_state);
            progressView = itemView.findViewById(R.id.tv_progress);
            lineView = itemView.findViewById(R.id.mlv_music);
            singerView.setSingleLine(true);
            nameView.setSingleLine(true);
        }

        @Override
        public void bind(Msg msg) {
        }

        /**
         * Runs on the main thread for every progress event while the holder is registered,
         * whichever song the event is for.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void updateProgress(PlayProgressEvent nameHolder) {
            MediaHistory.updateListPosition(nameHolder.getUrl());
            // Only the row whose song URL equals the event URL is updated as playing; all other
            // rows fall through to the reset below.
            if (songs.get(getAdapterPosition()).getUrl()
                    .equals(nameHolder.getUrl())) {
                if (MusicPlayer.isPlayingUrl(nameHolder.getUrl())) {
                    // Only the first event of a play starts the animation; later events go
                    // straight to the progress text.
                    if (animationStage == 1) {
                        stateIcon.clearAnimation();
                        stateIcon.setVisibility(View.GONE);
                        lineView.setVisibility(View.VISIBLE);
                        lineView.startAnimation();
                        ++animationStage;
                    }
                    int duration = MusicPlayer.durationOf(nameHolder.getUrl());
                    MusicPlayer.positionOf(nameHolder.getUrl());
                    // Uses the same one-day cap as bindHolder.
                    int totalTime = duration >= 86400000 ? 0 : duration;
                    String text = TimeUtil
                            .formatDurationPair(MusicPlayer.positionOf(nameHolder.getUrl()), totalTime);
                    progressView.setText(text);
                    return;
                } else {
                    animationStage = 1;
                }
            }
            // Not playing here, so the next play of this row starts the animation again.
            animationStage = 1;
            lineView.stopAnimation();
            lineView.setVisibility(View.GONE);
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageResource(R.drawable.music_play);
        }
    }
}
