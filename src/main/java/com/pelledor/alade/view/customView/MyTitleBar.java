/*
 * Title bar built from the title_bar layout: a Toolbar with a navigation icon, a separate title
 * TextView, a connection status text and two image buttons. The constructor fills these from the
 * MyTitleBar styleable attributes and blanks the Toolbar's own title. Callers then use the getters
 * and listener setters to change text and handle clicks.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.alade.R;

public class MyTitleBar extends FrameLayout {

    private TextView titleView, connectionStatus;
    private ImageView rightButton, activeButton;
    private Toolbar toolbar;

    public MyTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTitleBar(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);

        LayoutInflater.from(context).inflate(R.layout.title_bar, this, true);

        titleView = findViewById(R.id.title_text);
        toolbar = findViewById(R.id.toolbar);
        rightButton = findViewById(R.id.menu_button);
        activeButton = findViewById(R.id.active_button);
        connectionStatus = findViewById(R.id.connection_status);

        // The navigation icon defaults to R.drawable.back. A resource id of 0 leaves the image empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTitleBar);
        // A missing titleText attribute yields null, which leaves the title empty.
        titleView.setText(typedArray.getString(R.styleable.MyTitleBar_titleText));
        toolbar.setNavigationIcon(typedArray.getResourceId(R.styleable.MyTitleBar_navIcon, R.drawable.back));
        rightButton.setImageResource(typedArray.getResourceId(R.styleable.MyTitleBar_rightButton, 0));
        activeButton.setImageResource(typedArray.getResourceId(R.styleable.MyTitleBar_activeButton, 0));
        // The TypedArray must be recycled only after the last read above.
        typedArray.recycle();
        // Clearing the Toolbar title leaves titleView's text as the only visible title.
        toolbar.setTitle("");
    }

    public ImageView getRightButton() {
        return rightButton;
    }


    public TextView getTitle() {
        return titleView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public TextView getConnectionStatus() {
        return connectionStatus;
    }

    public void setOnActiveButtonClickListener(OnClickListener listener) {
        activeButton.setOnClickListener(listener);
    }

    public void setOnNavIconClickListener(OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setOnRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        // Writes to titleView, not to the Toolbar's own title, which stays empty.
        titleView.setText(title);
    }
}
