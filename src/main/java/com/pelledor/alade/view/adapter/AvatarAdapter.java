/*
 * Shows avatar images of which at most one can be chosen. Two parallel resource lists give each
 * position an unselected and a selected image. The shared selectedIndex decides which of the two a
 * row shows, and a click toggles that index and rebinds every row. Clicks do nothing until
 * setSelectable(true) is called, and each change asks MainActivity to refresh its confirm button.
 */
package com.pelledor.alade.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;

import java.util.List;

/**
 * 头像选择
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarHolder> {
    /**
     * The row count comes from this list, and selectedRes is read at the same index, so it needs
     * at least as many entries.
     */
    private List<Integer> unselectedRes;
    private List<Integer> selectedRes;
    /**
     * -1 means no avatar is chosen.
     */
    private int selectedIndex = -1;
    /**
     * Starts false, so clicks are ignored until setSelectable(true).
     */
    private boolean selectable;

    public AvatarAdapter(List<Integer> unselectedRes, List<Integer> selectedRes) {
        this.unselectedRes = unselectedRes;
        this.selectedRes = selectedRes;
    }

    @Override
    public int getItemCount() {
        return unselectedRes.size();
    }

    @Override
    public AvatarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AvatarHolder holder, int position) {
        updateItem(holder, position);
    }

    /**
     * The four branches come down to one rule: the holder's flag becomes position ==
     * selectedIndex, and the image comes from the matching list.
     */
    public void updateItem(final AvatarHolder holder, final int position) {
        if (holder.selected && position == selectedIndex) {
            holder.avatarView.setImageResource(selectedRes.get((position)));
            holder.selected = true;
        } else if (holder.selected && position != selectedIndex) {
            holder.selected = false;
            holder.avatarView.setImageResource(unselectedRes.get((position)));
        } else if (!holder.selected && position == selectedIndex) {
            holder.selected = true;
            holder.avatarView.setImageResource(selectedRes.get((position)));
        } else {
            holder.selected = false;
            holder.avatarView.setImageResource(unselectedRes.get((position)));
        }
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectable) {
                    return;
                }
                // Clicking the chosen avatar clears the choice; clicking any other avatar moves
                // the choice to this position.
                if (holder.selected) {
                    holder.selected = false;
                    selectedIndex = -1;
                } else {
                    holder.selected = true;
                    selectedIndex = position;
                }
                // Rebinding every row is what turns the avatar chosen before back to its
                // unselected image.
                notifyDataSetChanged();
                MainActivity.instance.updateConfirmButton();
            }
        });
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public AvatarHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avator, parent, false);
        return new AvatarHolder(view);
    }

    /**
     * Callers get a one-based value: selectedIndex 2 gives 3, and no choice (-1) gives 0.
     */
    public int getSelectedPosition() {
        return selectedIndex + 1;
    }

    class AvatarHolder extends RecyclerView.ViewHolder {
        public boolean selected = false;
        public ImageView avatarView;

        public AvatarHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_ivator);
        }
    }
}
