/*
 * Feeds the chat RecyclerView. The message list is wrapped by one blank border row at each end,
 * and each message's type picks a layout and a MessageHolder subclass. Binding hands each holder
 * its message. Attach and detach keep lists of on-screen music and FM holders, and release
 * unregisters those holders from the default EventBus.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

    /**
     * Held by reference, so the owner's later changes show once it notifies the adapter; row
     * positions are one higher than indexes here.
     */
    private List<Msg> messages;
    /**
     * Holds only holders currently attached to the window, so that release can reach them.
     */
    private List<MessageHolder> musicHolders;
    private List<MessageHolder> fmHolders;

    public MessageAdapter(List<Msg> messages) {
        this.messages = messages;
        musicHolders = new ArrayList<>();
        fmHolders = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Example: three messages give five rows, where rows 0 and 4 are borders and rows 1 to 3
        // are messages 0 to 2.
        return messages.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // first and last rows are blank borders
        if (position == 0 || position == getItemCount() - 1) {
            return Msg.Type.BORDER;
        } else {
            // Example: row 2 maps to messages.get(1).
            return messages.get(position - 1).getType();
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Runs on every attach. Music and FM holders are tracked only while they are on screen, so
     * release reaches only the holders attached when it is called.
     */
    public void attachHolder(MessageHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof MusicMessageHolder) {
            musicHolders.add(holder);
        }
        if (holder instanceof FmHolder) {
            fmHolders.add(holder);
        }
    }

    /**
     * The border holder gets null; message rows are shifted by one, as in getItemViewType.
     */
    public void bindHolder(MessageHolder holder, int position) {
        if (position == 0 || position == getItemCount() - 1) {
            holder.bind(null);
        } else {
            holder.bind(messages.get(position - 1));
        }
    }

    public void detachHolder(MessageHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof MusicMessageHolder) {
            musicHolders.remove(holder);
        }
        if (holder instanceof FmHolder) {
            fmHolders.remove(holder);
        }
    }

    /**
     * Several types share a layout: item_list serves restaurants and nearby places, and item_music
     * serves CHILD, MUSIC and STORY. MUSIC and STORY differ only in the type string handed to
     * MusicMessageHolder.
     */
    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MessageHolder viewHolder = null;
        switch (viewType) {
            case Msg.Type.TEXT_SEND:
                v = inflater.inflate(R.layout.item_text_send, parent, false);
                viewHolder = new UserMessageViewHolder(v, true);
                break;
            case Msg.Type.TEXT_REPLY:
            // Speech text rows use the same layout and holder as text replies.
            case Msg.Type.SpeechText:
                v = inflater.inflate(R.layout.item_text_reply, parent, false);
                viewHolder = new UserMessageViewHolder(v, false);
                break;
            case Msg.Type.IMAGE_REPLY:
                v = inflater.inflate(R.layout.item_image_reply, parent, false);
                viewHolder = new ImageMessageHolder(v);
                break;
            case Msg.Type.RESTAURANT:
                v = inflater.inflate(R.layout.item_list, parent, false);
                viewHolder = new RestaurantListHolder(v);
                break;
            case Msg.Type.NEWS:
                v = inflater.inflate(R.layout.item_news_list, parent, false);
                viewHolder = new NewsListHolder(v);
                break;
            case Msg.Type.NEARBY:
                v = inflater.inflate(R.layout.item_list, parent, false);
                viewHolder = new NearByListHolder(v);
                break;
            case Msg.Type.URL:
                v = inflater.inflate(R.layout.item_url_reply, parent, false);
                viewHolder = new UrlViewHolder(v);
                break;
            case Msg.Type.FINANCE:
                v = inflater.inflate(R.layout.item_stock, parent, false);
                viewHolder = new StockViewHolder(v);
                break;
            case Msg.Type.CANDIDATES:
                v = inflater.inflate(R.layout.item_list_candiate, parent, false);
                viewHolder = new CandidateHolder(v);
                break;
            case Msg.Type.CALL_CANCEL:
                v = inflater.inflate(R.layout.item_cancel_call, parent, false);
                viewHolder = new CancelCallHolder(v);
                break;
            case Msg.Type.CHILD:
                v = inflater.inflate(R.layout.item_music, parent, false);
                viewHolder = new MusicHolder(v);
                break;
            case Msg.Type.BORDER:
                v = inflater.inflate(R.layout.item_border, parent, false);
                viewHolder = new BlankViewHolder(v);
                break;
            case Msg.Type.MUSIC:
                v = inflater.inflate(R.layout.item_music, parent, false);
                // This string is later passed on as the "type" extra when the row opens
                // MusicListActivity.
                viewHolder = new MusicMessageHolder(v, "music");
                break;
            case Msg.Type.STORY:
                v = inflater.inflate(R.layout.item_music, parent, false);
                viewHolder = new MusicMessageHolder(v, "story");
                break;
            case Msg.Type.FM:
                v = inflater.inflate(R.layout.item_fm, parent, false);
                viewHolder = new FmHolder(v);
                break;
            case Msg.Type.WEATHER:
                v = inflater.inflate(R.layout.item_weather, parent, false);
                viewHolder = new WeatherViewHolder(v);
                break;
            case Msg.Type.TIME_TAG:
                v = inflater.inflate(R.layout.item_time_tag, parent, false);
                viewHolder = new TimeTagViewHolder(v);
                break;
        }
        return viewHolder;
    }

    /**
     * Both window callbacks delegate to the public helpers, which run the base implementation
     * first and then update the tracking lists.
     */
    @Override
    public void onViewAttachedToWindow(MessageHolder holder) {
        attachHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(MessageHolder holder) {
        detachHolder(holder);
    }

    /**
     * Walks the holders that are attached right now; any holder detached earlier was already
     * removed from the lists in detachHolder.
     */
    public void release() {
        for (MessageHolder holder : musicHolders) {
            EventBus.getDefault().unregister(holder);
        }
        for (MessageHolder holder : fmHolders) {
            EventBus.getDefault().unregister(holder);
        }
    }
}
