/*
 * Shows help categories as expandable sections. Each group row shows a GroupInfo's name, an
 * optional category tag chosen by exact name match, and an up or down arrow taken from the
 * GroupInfo's expend flag. Child rows show phrase strings. Tapping a child hands that string to
 * ResponseHandler.onUserText as if the user had entered it, then finishes the host, so context
 * must be an Activity. setItems gives the base adapter the same list that bindGroup and bindChild
 * read.
 */
package com.pelledor.alade.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.ResponseHandler;
import com.pelledor.alade.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends ExpandableSectionAdapter {

    private Context context;
    /**
     * Kept as the same list the base adapter holds as sections, so the row counts and the bound
     * data agree.
     */
    private List<Section<GroupInfo, String>> groups = new ArrayList<>();

    public HelpAdapter(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_group, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_child, parent, false);
        return new ChildViewHolder(v);
    }

    @Override
    public void bindGroup(RecyclerView.ViewHolder holder, int groupIndex) {
        GroupViewHolder viewHolder = (GroupViewHolder) holder;

        // Unmatched names set the tag to GONE, so a recycled holder does not keep the previous
        // group's tag.
        if (groups.get(groupIndex).getKey().getGroup().equals("音乐儿歌")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("娱乐");
        }
        else if (groups.get(groupIndex).getKey().getGroup().equals("诗词大全")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("教育");
        }
        else if (groups.get(groupIndex).getKey().getGroup().equals("FM")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("节目");
        }
        else if (groups.get(groupIndex).getKey().getGroup().equals("医疗健康")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("生活服务");
        }
        else if (groups.get(groupIndex).getKey().getGroup().equals("时间日期")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("小工具");
        }
        else if (groups.get(groupIndex).getKey().getGroup().equals("联系人操作")){
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText("电话短信");
        }
        else {
            viewHolder.tagView.setVisibility(View.GONE);
        }

        viewHolder.titleView.setText(groups.get(groupIndex).getKey().getGroup());
        // The arrow follows GroupInfo.isExpend, not the base adapter's expandedStates.
        viewHolder.arrowView.setImageResource(groups.get(groupIndex).getKey().isExpend() ? R.drawable.up: R.drawable.down);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder viewHolder, int groupIndex, int childIndex) {
        ((ChildViewHolder) viewHolder).childTitle.setText(groups.get(groupIndex).getItems().get(childIndex));
    }

    /**
     * Flips the model flag. The arrow uses the pre-toggle isExpanded, so a collapsed group that is
     * tapped (false) gets the up arrow, matching bindGroup's up for expanded groups.
     */
    public void handleGroupExpandChanged(Boolean isExpanded, GroupViewHolder viewHolder, int groupAdapterPosition) {
        groups.get(groupAdapterPosition).getKey().setExpend(! groups.get(groupAdapterPosition).getKey().isExpend());
        viewHolder.arrowView.setImageResource(isExpanded ? R.drawable.down : R.drawable.up);
    }

    @Override
    public void onGroupExpandChanged(Boolean isExpanded, Object viewHolder, int groupAdapterPosition) {
        handleGroupExpandChanged(isExpanded, (GroupViewHolder) viewHolder, groupAdapterPosition);
    }

    @Override
    public void onChildClick(RecyclerView.ViewHolder viewHolder, int groupAdapterPosition, int childAdapterPosition) {
        handleChildClick((ChildViewHolder) viewHolder, groupAdapterPosition, childAdapterPosition);
    }

    public void handleChildClick(ChildViewHolder viewHolder, int groupAdapterPosition, int childAdapterPosition){
        // The cast to Activity throws ClassCastException if the adapter was built with a Context
        // that is not an Activity.
        ResponseHandler.onUserText(groups.get(groupAdapterPosition).getItems().get(childAdapterPosition));
        ((Activity)context).finish();
    }

    /**
     * The raw List is stored and passed on, so both adapters read one list. Passing it to
     * setSections also collapses every section.
     */
    public void setItems(List groups){
        this.groups = groups;
        setSections(this.groups);
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView tagView;
        ImageView arrowView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.group_title);
            tagView = itemView.findViewById(R.id.iv_group);
            arrowView = itemView.findViewById(R.id.iv_up_down);
        }

    }

    public static class ChildViewHolder extends RecyclerView.ViewHolder {

        TextView childTitle;
        public ChildViewHolder(View itemView) {
            super(itemView);
            childTitle = itemView.findViewById(R.id.child_title);
        }

    }
}
