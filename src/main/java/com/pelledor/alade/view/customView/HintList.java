/*
 * Shows a page of at most five quoted tips from AppConfig.tipTexts in an inflated container, and
 * the refresh button steps through the pages. The constructor shows page 0 at once. Each refresh
 * click loads the page held in pageIndex and then advances it, so pageIndex names the next page to
 * show. loadPage passes its entries to the array overload of setHintList, whose items send their
 * tip to ResponseHandler.onUserText when tapped. The List overload only styles the entries and
 * adds no click handler.
 */
package com.pelledor.alade.view.customView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.botbackend.ResponseHandler;

import java.util.List;

public class HintList extends FrameLayout {

    private LinearLayout hintContainer;
    /**
     * Starts at 1 because the constructor already loads page 0, so the first refresh click shows
     * page 1.
     */
    private int pageIndex = 1;

    public HintList(Context context) {
        this(context, null);
    }

    public HintList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.hint_list, this, true);
        hintContainer = findViewById(R.id.hint_list);
        findViewById(R.id.refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages wrap after 13, or sooner at the end of the tips, so only pages 0 to 13 are
                // requested. Page 13 reads tip indices 65 to 69.
                if (pageIndex > 13 || AppConfig.tipTexts == null || pageIndex * 5 >= AppConfig.tipTexts.size()) {
                    // With 8 tips, the first click shows indices 5 to 7 and leaves pageIndex at 2.
                    // The next click finds 10 >= 8, resets here and shows page 0 again.
                    pageIndex = 0;
                }
                loadPage(pageIndex);
                // Advanced after loading, so the value stays one page ahead of what is displayed.
                pageIndex++;
            }
        });
        loadPage(0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HintList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    public void setHeadMessage(String message) {

    }

    public void resetPageIndex() {
        // The next refresh click will load page 0.
        pageIndex = 0;
    }

    public void loadPage(int pageIndex) {
        // Nothing changes unless more than six tips exist. A page holds five entries from
        // pageIndex*5 up to, but not including, (pageIndex+1)*5 or the end of the tips. For
        // example, page 2 covers indices 10 to 14.
        if (AppConfig.tipTexts != null && AppConfig.tipTexts.size() > 6) {
            // A page whose start lies past the end of the list makes subList throw
            // IndexOutOfBoundsException; the refresh handler resets before that can happen.
            // Converting to an array selects the setHintList overload that attaches click
            // handlers.
            setHintList(AppConfig.tipTexts.subList(
                    pageIndex * 5,
                    Math.min((pageIndex + 1) * 5, AppConfig.tipTexts.size())).toArray(new String[0])
            );
        }
    }

    public void setHintList(List<String> hints) {
        // Earlier entries are removed first, so each call replaces the list rather than appending
        // to it.
        hintContainer.removeAllViews();
        for (String hint: hints) {
            // This view is passed as the root with attachToRoot false, so it only supplies layout
            // parameters; the item is added to hintContainer below.
            TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_hint_list, this,
                    false);
            item.setText("\"" + hint + "\"");
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    -1.0f);
            // Margins and padding are raw pixel values, not scaled for screen density.
            llParams.setMargins(5, 5, 5, 5);
            item.setTextColor(getResources().getColor(android.R.color.white));
            item.setPadding(40, 10, 40, 5);
            item.setLayoutParams(llParams);
            hintContainer.addView(item);
        }
    }

    public void setHintList(String[] hints) {
        hintContainer.removeAllViews();
        // final lets the click listener capture the tip; the unquoted text is what gets sent.
        for (final String hint: hints) {
            TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_hint_list, this,
                    false);
            item.setText("\"" + hint + "\"");
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResponseHandler.onUserText(hint);
                }
            });
            hintContainer.addView(item);
        }
    }
}
