/*
 * Image view that is always as tall as its measured width.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquaredImageView extends AppCompatImageView {
    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height from super is discarded; a 240 px width yields a 240x240 view.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
