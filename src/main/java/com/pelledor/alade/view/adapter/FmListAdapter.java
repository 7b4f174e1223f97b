/*
 * Drives the FM track list screen. Each row shows a track's title, progress, play count and update
 * month, and follows live playback through EventBus. A row holder registers with EventBus when its
 * view is attached and unregisters when detached. Every registered holder receives each
 * PlayProgressEvent and switches itself between a playing look and an idle look. Rows are neither
 * shared between positions nor recycled, and taps report the position stored in the row's tag to
 * the listener set by setListener.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.model2.PlayProgressEvent;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.util.StringUtil;
import com.pelledor.alade.util.TimeUtil;
import com.pelledor.alade.view.customView.MusicLineView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * FM列表的RecyclerView适配器
 */

public class FmListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<Fm> fmList;//RecyclerView项列表

    /**
     * Holders currently registered on EventBus, kept so that unregisterAll can release them
     * together.
     */
    private List<FmItemHolder> holders;//RecyclerView子项绑定的EventBus列表

    /**
     * Track url of the row bound most recently; it is overwritten on every bindItem.
     */
    private String trackUrl;

    /**
     * 单击列表项事件监听
     */
    private OnItemClickListener listener = null;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public FmListAdapter(List<Fm> fmList) {
        this.fmList = fmList;
        this.holders = new ArrayList<>();
    }

    public class FmItemHolder extends MessageHolder {

        TextView albumView;//Item专辑标题
        TextView progressView;//Item播放进度
        TextView playCountView;//Item播放次数
        TextView playTimeView;//Item更新时间
        ImageView stateIcon;//Item播放状态
        MusicLineView lineView;//Item播放状态动态条
        //1:未播放过
        //2:已经播过
        int playState = 1;

        public FmItemHolder(View itemView) {
            super(itemView);
            albumView = itemView.findViewById(R.id.tv_fm_album);
            stateIcon = itemView.findViewById(R.id.iv_fm_state);
            lineView = itemView.findViewById(R.id.mlv_fm);
            progressView = itemView.findViewById(R.id.tv_fm_progress);
            playCountView = itemView.findViewById(R.id.tv_fm_playnumber);
            playTimeView = itemView.findViewById(R.id.tv_fm_playtime);
            albumView.setSingleLine(true);
        }

        @Override
        public void bind(Msg msg) { }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void updateProgress(PlayProgressEvent nameHolder) {
            // Runs for every registered row on every event, before the row checks whether the
            // event is about its own track.
            MediaHistory.updateListPosition(nameHolder.getUrl());
            if(fmList.get(getAdapterPosition()).getTrackUrl().equals(nameHolder.getUrl())) {
                if(MusicPlayer.isPlayingUrl(nameHolder.getUrl())) {
                    // playState 1 means the animation has not started yet. The swap to the line
                    // animation happens once, after which playState becomes 2, so later progress
                    // events only update the text.
                    if(playState == 1) {
                        stateIcon.clearAnimation();
                        stateIcon.setVisibility(View.GONE);
                        lineView.setVisibility(View.VISIBLE);
                        lineView.startAnimation();
                        playState++;
                    }
                    // Durations at or above 86400000 ms, which is one day, are shown as 0. For
                    // example, a reported 90000000 becomes 0, while 180000 stays as it is.
                    int totalTime = MusicPlayer.durationOf(nameHolder.getUrl());
                    int curTime = MusicPlayer.positionOf(nameHolder.getUrl());
                    if (totalTime >= 86400000)//防止返回时长异常
                        totalTime = 0;
                    String time = TimeUtil.formatDurationPair(curTime, totalTime);
                    progressView.setText(time);
                    // Marquee scrolling needs the view to be selected; a repeat limit of -1 keeps
                    // the title scrolling without end.
                    albumView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    albumView.setSelected(true);
                    albumView.setFocusable(true);
                    albumView.setFocusableInTouchMode(true);
                    albumView.setMarqueeRepeatLimit(-1);
                    // Returns so that the idle reset below is skipped for the playing row.
                    return;
                } else {
                    playState = 1;
                }
            }
            // Idle look: the animation is stopped, the play icon is shown, and long titles are cut
            // at the end instead of scrolling. The next play of this row starts the animation again.
            playState = 1;
            lineView.stopAnimation();
            lineView.setVisibility(View.GONE);
            stateIcon.setVisibility(View.VISIBLE);
            stateIcon.setImageResource(R.drawable.music_play);
            albumView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public int getItemCount() {return fmList.size();}
    @Override
    public int getItemViewType(int position) {return position;}
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {return createHolder(viewGroup, type);}
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {bindItem((MessageHolder)holder, position);}

    public void registerHolder(MessageHolder holder) {
        // Registers each row once its view is attached, so only attached rows receive progress
        // events.
        super.onViewAttachedToWindow(holder);
        if (holder instanceof FmItemHolder) {
            FmItemHolder fmHolder = (FmItemHolder) holder;
            EventBus.getDefault().register(fmHolder);
            holders.add(fmHolder);
        }
    }

    public void bindItem(MessageHolder holder, int position) {
        // The position stored in the tag is what onClick later reports to the listener.
        holder.itemView.setTag(position);
        // Holders are kept out of the recycle pool. Together with per-position view types, this
        // keeps each holder tied to its row.
        holder.setIsRecyclable(false);
        FmItemHolder fmHolder = (FmItemHolder)holder;

        trackUrl = fmList.get(position).getTrackUrl();
        // Durations are stored in seconds; for example, 300 becomes 300000 ms, and the one-day cap
        // turns bad values into 0.
        int totalTime = fmList.get(position).getDuration() * 1000;
        if(totalTime >= 86400000)//防止返回时长异常
            totalTime = 0;
        // Progress shows the player's current position for this url next to the total.
        String time = TimeUtil.formatDurationPair(MusicPlayer.positionOf(trackUrl), totalTime);
        fmHolder.progressView.setText(time);
        fmHolder.albumView.setText("【"+ fmList.get(position).getAlbumName() + "】" +fmList.get(position).getTrackTitle());
        fmHolder.playCountView.setText(StringUtil.formatCount(fmList.get(position).getPlayCount()));
        time = TimeUtil.formatYearMonth(fmList.get(position).getUpdateTime());
        fmHolder.playTimeView.setText(time);
    }

    public void unregisterHolder(MessageHolder holder) {
        // Unregisters on detach, so a row that is off screen stops receiving events and is dropped
        // from holders.
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof FmItemHolder) {
            EventBus.getDefault().unregister(holder);
            holders.remove(holder);
        }
        if (holder instanceof BlankViewHolder)
            EventBus.getDefault().unregister(holder);
    }

    public MessageHolder createHolder(ViewGroup parentView, int position) {
        // Every view type inflates the same row layout, and the adapter itself handles each row's
        // clicks.
        View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.item_fmlist, parentView, false);
        FmItemHolder holder = new FmItemHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {registerHolder((MessageHolder)holder);}
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {unregisterHolder((MessageHolder)holder);}

    public void unregisterAll() {
        // Unregisters every tracked holder without waiting for detach events.
        for (FmItemHolder holder : holders) {
            EventBus.getDefault().unregister(holder);
        }
    }


    @Override
    public void onClick(View v) {
        // Taps are ignored until a listener is set.
        if (listener != null) {
            listener.onItemClick(v, (int)v.getTag());
        }
    }
}
