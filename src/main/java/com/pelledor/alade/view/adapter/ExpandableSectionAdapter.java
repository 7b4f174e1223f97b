/*
 * Turns a list of sections into flat RecyclerView rows: one group row per section, followed by
 * that section's items while it is expanded. expandedStates keeps one flag per section, in the
 * same order as sections. getItemCount adds up rows from those flags. toFlatPosition walks the
 * same flags to map an adapter position back to a section and child index, and both
 * getItemViewType and onBindViewHolder use that mapping. A group click flips the flag and notifies
 * the inserted or removed child range. Subclasses supply the holders, the binding and the click
 * hooks, and setSections resets every section to collapsed.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableSectionAdapter<GVH, SVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index-aligned with sections. Its size drives getItemCount's early return and the loop in
     * toFlatPosition.
     */
    private List<Boolean> expandedStates;
    private List<Section> sections = new ArrayList<Section>();

    /**
     * Replaces the sections, resets expandedStates to one collapsed (false) flag per section, and
     * then redraws everything. The list is kept by reference, so later changes to it show up after
     * the next notify.
     */
    private final void applySections(List sections) {
        this.sections = sections;
        // Must run after the sections assignment, because the flags are sized from this.sections.
        initExpandedStates(expandedStates);
        notifyDataSetChanged();
    }

    /**
     * Clears the passed list in place and refills it with one false per section. The only caller
     * passes the expandedStates field itself.
     */
    private void initExpandedStates(List<Boolean> expandedStates){

        expandedStates.clear();
        for (int i=0; i<this.sections.size(); i++){
            expandedStates.add(false);
        }
    }

    // maps an adapter position to its section and, for child rows, the index inside that section
    private FlatPosition toFlatPosition(int flatPos) {

        FlatPosition result = new FlatPosition();
        int i = 0;

        // When the loop tests section i, count is the flat position of that section's group row.
        // Example: A has 2 items and is expanded, B has 3 and is collapsed, so the groups sit at 0
        // and 3. For flatPos 2: at i=0 count becomes 1+2=3; at i=1, 3>2 gives CHILD of section 0
        // with childIndex 2-(3-2)=1.
        int count = 0;
        for (i=0; i<expandedStates.size(); i++){
            if (count == flatPos) {
                result.setType(Section.GROUP);
                result.setSectionIndex(i);
                break;
            } else if (count > flatPos) {
                result.setType(Section.CHILD);
                int tempSectionIndex = i-1;
                result.setSectionIndex(tempSectionIndex);
                int tempChildIndex = flatPos - (count - sections.get(tempSectionIndex).getItems().size());
                result.setChildIndex(tempChildIndex);
                break;
            }
            count++;
            if (expandedStates.get(i)){
                count += sections.get(i).getItems().size();
            }
        }

        // The loop ended without a break, so the position lies past the last group row and belongs
        // to a child of the last section. Example: only A with 2 expanded items and flatPos 2
        // gives i=1 and childIndex 2-(3-2)=1.
        if (i >= expandedStates.size()){
            int tempSectionIndex = i-1;
            result.setSectionIndex(tempSectionIndex);
            result.setType(Section.CHILD);
            int tempChildIndex = flatPos - (count - sections.get(tempSectionIndex).getItems().size());
            result.setChildIndex(tempChildIndex);
        }

        return result;
    }

    @Override
    public final int getItemCount() {

        // Before setSections, or with an empty section list, there are no rows.
        if (expandedStates.size() == 0){
            return 0;
        }

        int count = 0;
        // Loops over sections but reads expandedStates, so both lists must have the same size. An
        // expanded section counts its items plus its group row; a collapsed one counts 1.
        for (int i=0; i<sections.size(); i++){
            if (expandedStates.get(i)){
                count += (sections.get(i).getItems().size() + 1);
            }
            else {
                count += 1;
            }
        }

        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        return toFlatPosition(position).getType();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType only yields GROUP or CHILD, so the null return is not reached through
        // it.
        if (viewType == Section.GROUP) {
            return createGroupViewHolder(parent);
        } else if (viewType == Section.CHILD) {
            return createChildViewHolder(parent);
        }

        return null;
    }

    public abstract RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent);
    public abstract RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FlatPosition flatPos = toFlatPosition(position);
        Section section = sections.get(flatPos.getSectionIndex());

        if (flatPos.getType() == Section.GROUP) {
            bindGroup(holder, flatPos.getSectionIndex());
            // The listener is set again on every bind and captures the flatPos and section
            // computed at that bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int sectionIndex = flatPos.getSectionIndex();
                    // The hook gets the state from before the toggle. The flag is set before
                    // notifying so that getItemCount already reflects the new row count, and the
                    // child range starts right after the group's layout position.
                    if (! expandedStates.get(sectionIndex)) {
                        onGroupExpandChanged(false, (GVH)holder, sectionIndex);
                        expandedStates.set(sectionIndex, true);
                        notifyItemRangeInserted(holder.getLayoutPosition()+1, section.getItems().size());
                    }
                    else {
                        onGroupExpandChanged(true, (GVH)holder, sectionIndex);
                        expandedStates.set(sectionIndex, false);
                        notifyItemRangeRemoved(holder.getLayoutPosition()+1, section.getItems().size());
                    }
                }
            });
        }
        else if (flatPos.getType() == Section.CHILD) {
            bindChild(holder, flatPos.getSectionIndex(), flatPos.getChildIndex());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChildClick((SVH)holder, flatPos.getSectionIndex(), flatPos.getChildIndex());
                }
            });
        }
    }

    public abstract void bindGroup(RecyclerView.ViewHolder viewHolder, int groupIndex);
    public abstract void bindChild(RecyclerView.ViewHolder viewHolder, int groupIndex, int childIndex);

    /**
     * isExpanded is the state before the click, so false means the group is about to open.
     */
    public abstract void onGroupExpandChanged(Boolean isExpanded, GVH viewHolder, int groupAdapterPosition);
    public abstract void onChildClick(SVH viewHolder, int groupAdapterPosition, int childAdapterPosition);

    public void setSections(List sections){
        applySections(sections);
    }

    /**
     * Starts with empty flags, so the adapter shows nothing until setSections runs.
     */
    public ExpandableSectionAdapter() {
        this.expandedStates = new ArrayList<Boolean>();
    }

    /**
     * A key with its list of items, kept by reference. GROUP and CHILD double as the adapter's
     * view types.
     */
    public final static class Section<K, V> {
        private K key;
        private List<V> items;

        public Section(K key, List<V> items) {
            this.key = key;
            this.items = items;
        }

        public K getKey() {
            return key;
        }

        public List<V> getItems() {
            return items;
        }

        public static final int GROUP = 0;
        public static final int CHILD = 1;
    }

    /**
     * Result of toFlatPosition. sectionIndex starts at 0, and childIndex starts at -1 until a
     * child is mapped.
     */
    private static class FlatPosition{

        // Section.GROUP or Section.CHILD
        private int type;
        private int sectionIndex = 0;
        // ignore this value where type=0
        private int childIndex = -1;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getSectionIndex() {
            return sectionIndex;
        }

        public void setSectionIndex(int sectionIndex) {
            this.sectionIndex = sectionIndex;
        }

        public int getChildIndex() {
            return childIndex;
        }

        public void setChildIndex(int childIndex) {
            this.childIndex = childIndex;
        }
    }

}
