/*
 * Shows one page of a grid of quick-function shortcuts, each a label with an icon above it, taken
 * from an ordered map of label to drawable resource. newInstance cuts the page out of the full map
 * before the fragment is attached. The fragment is retained so that this slice survives activity
 * re-creation, since the slice is not stored in the arguments. Taps are forwarded, as the tapped
 * TextView, to the host activity when it implements OnFunctionClickListener.
 */
package com.pelledor.alade.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.util.AppLog;
import com.pelledor.alade.util.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class QuickFunctionsFragment extends BaseFragment {

    /**
     * A page holds rows * columns = 8 items; columns also sets the grid's column count.
     */
    private int rows = 2;
    private int columns = 4;

    private OnFunctionClickListener listener;
    private LinkedHashMap<String, Integer> items;

    public QuickFunctionsFragment() {}

    public static QuickFunctionsFragment newInstance(LinkedHashMap<String, Integer> validItems, int page) {
        QuickFunctionsFragment fragment = new QuickFunctionsFragment();
        fragment.loadPage(validItems, page);
        return fragment;
    }

    // keeps only the items shown on the given page
    private void loadPage(LinkedHashMap<String, Integer> validItems, int page) {
        // This is the count of items on earlier pages, so page 1 skips 8. With 11 items, page 1
        // keeps the last 3. Page 2 (11 <= 16), a negative page or a null map leaves items null and
        // the grid empty.
        int notFit = rows * page * columns;
        if (validItems == null || page < 0 || validItems.size() <= notFit) {
            items = null;
            return;
        }
        items = new LinkedHashMap(rows * columns);
        Iterator it = validItems.keySet().iterator();
        int jump = 0;
        // Cannot run past the end, because the check above guarantees the map has more than notFit
        // keys.
        while (jump < notFit) {
            it.next();
            jump++;
        }
        int count = 0;
        // Stops at the end of the map or after a full page, keeping the map's insertion order.
        while (it.hasNext() && count < rows * columns) {
            String key = (String) it.next();
            items.put(key, validItems.get(key));
            count++;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is only logged; the grid still shows, but taps do nothing.
        if (context instanceof OnFunctionClickListener) {
            listener = (OnFunctionClickListener) context;
        } else {
            AppLog.logAndUpload("%s didn't implement OnQuickFunctionItemClickListener, no listener attached to QuickFunctionsPanel", context.toString());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        GridView view = (GridView) inflater.inflate(R.layout.fragment_quick_functions, container, false);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        view.setNumColumns(columns);
        view.setAdapter(new QuickFunctionAdapter(items, getActivity()));
        // The click listener copies the listener as it stands now, so a null here means taps are
        // ignored for this view.
        view.setOnItemClickListener(new QuickFunctionItemClickListener(listener));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private static class QuickFunctionAdapter extends BaseAdapter {

        private WeakReference<Activity> activityRef;
        private LinkedHashMap<String, Integer> items;
        /**
         * Snapshot of the map's keys in insertion order, so that a grid position maps directly to
         * a label.
         */
        private ArrayList<String> keys;

        public QuickFunctionAdapter(LinkedHashMap<String, Integer> items, Activity activity) {
            activityRef = new WeakReference<>(activity);
            this.items = items;
            keys = new ArrayList<>(this.items != null ? this.items.size() : 0);
            if (this.items != null) {
                for (String key : this.items.keySet()) {
                    keys.add(key);
                }
            }
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = null;
            if (convertView == null) {
                view = new TextView(activityRef.get());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            } else {
                view = (TextView) convertView;
            }

            // The icon is resolved through the app context, while the TextView itself is built
            // from the weakly held activity.
            Drawable icon = AppConfig.appContext.getResources().getDrawable(items.get(keys.get(position)));
            // Explicit 64dp bounds are needed because setCompoundDrawables, unlike the
            // WithIntrinsicBounds variant, draws the drawable at the bounds it already has.
            icon.setBounds(0, 0, DisplayUtil.dpToPx(64.0F), DisplayUtil.dpToPx(64.0F));
            view.setText(keys.get(position));
            view.setTextColor(parent.getResources().getColor(R.color.quick_panel_text_color));
            view.setCompoundDrawables(null, icon, null, null);
            // This padding is in pixels, not dp.
            view.setCompoundDrawablePadding(5);
            return view;
        }
    }

    private static class QuickFunctionItemClickListener implements AdapterView.OnItemClickListener {

        private OnFunctionClickListener listener;

        public QuickFunctionItemClickListener(OnFunctionClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                // The cast holds because the adapter's getView only ever returns TextViews.
                listener.onFunctionClick((TextView) view);
            }
        }
    }

    /**
     * Implemented by the host activity; the TextView passed in carries the tapped item's label as
     * its text.
     */
    public interface OnFunctionClickListener {
        public void onFunctionClick(TextView view);
    }

}
