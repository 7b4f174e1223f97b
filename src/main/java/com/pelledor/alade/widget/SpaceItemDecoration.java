package com.pelledor.alade.widget;

import android.graphics.Rect;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the items of a list: space after each item along the orientation, sideSpace on both sides
 * across it, and with includeEdge also space before the first item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private int sideSpace;
    private int space;
    private boolean includeEdge;

    public SpaceItemDecoration(int orientation, int sideSpace, int space, boolean includeEdge) {
        this.orientation = orientation;
        this.sideSpace = sideSpace;
        this.space = space;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int before = includeEdge && parent.getChildAdapterPosition(view) == 0 ? space : 0;
        if (orientation == OrientationHelper.VERTICAL) {
            outRect.set(sideSpace, before, sideSpace, space);
        } else {
            outRect.set(before, sideSpace, space, sideSpace);
        }
    }
}
