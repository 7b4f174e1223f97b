/*
 * ViewPager that, when its height is wrap_content, sizes itself to the height of its first child.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View firstChild = getChildAt(0);
        // Only child 0 is measured, so a later page of a different height is given this same
        // height. Without this branch, a wrap_content ViewPager takes all the height it is
        // offered.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && firstChild != null) {
            // UNSPECIFIED lets the child report its natural height, which then becomes an EXACTLY
            // spec for the pager.
            firstChild.measure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    firstChild.getMeasuredHeight(),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
