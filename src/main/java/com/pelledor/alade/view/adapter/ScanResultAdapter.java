/*
 * Lists Bluetooth LE scan results, one row per result, showing the device name and signal
 * strength. Row taps go to the listener only while the adapter is selectable. The reported
 * position is read from the tag that bindItem stores on the clickable layout.
 */
package com.pelledor.alade.view.adapter;

import android.bluetooth.le.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.activity.BoxListActivity;

import java.util.List;

public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ScanViewHolder> {

    /**
     * Public, so callers can replace or change the list directly; a null list counts as zero
     * items.
     */
    public List<ScanResult> results;
    private OnItemClickListener listener = null;
    private boolean selectable;

    @Override
    public int getItemCount() {return results == null ? 0 : results.size();}
    @Override
    public ScanViewHolder onCreateViewHolder(ViewGroup parent, int type) {return createHolder(parent, type);}
    @Override
    public void onBindViewHolder(ScanViewHolder holder, int position) {bindItem(holder, position);}

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setListener(OnItemClickListener listener) {this.listener = listener;}

    public void setSelectable(boolean selectable) {this.selectable = selectable;}

    public ScanResultAdapter(final BoxListActivity boxListActivity, List<ScanResult> results) {
        this.results = results;
    }

    public void bindItem(ScanViewHolder holder, int position) {
        final ScanResult result = results.get(position);
        // Stores the position on the same layout that holds the click listener, so onClick can
        // read it back.
        holder.itemLayout.setTag(position);
        // getName may return null for a device with no known name, and the TextView then shows
        // nothing.
        holder.nameView.setText(result.getDevice().getName());
        // RSSI is shown raw in dBm; for example, a reading of -60 becomes "RSSI:-60".
        holder.rssiView.setText("RSSI:" + result.getRssi());
    }

    public ScanViewHolder createHolder(ViewGroup parentView, int viewType) {
        View view = LayoutInflater.from(parentView.getContext()).inflate(R.layout.item_dialog_scanble, parentView, false);
        return new ScanViewHolder(view);
    }

    class ScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final LinearLayout itemLayout;
        private final TextView nameView;
        private final TextView rssiView;

        public ScanViewHolder(View itemView)
        {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.ll_item);
            // Clicks are taken on the inner item layout, not on the whole row view.
            itemLayout.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.tv_name);
            rssiView = itemView.findViewById(R.id.tv_rssi);
        }

        @Override
        public void onClick(View v) {
            if (selectable && listener != null) {
                // Unboxing the tag assumes bindItem already stored an Integer here. Clicks made
                // while not selectable or with no listener set are dropped.
                listener.onItemClick(v, (int) v.getTag());
            }
        }
    }
}
