/*
 * Keeps a quick-functions panel and the soft keyboard from showing together, beneath a lock view
 * supplied by the caller. A global layout listener compares the bottom of the visible window frame
 * between layouts to detect the keyboard opening or closing. On opening it hides the panel; on
 * closing it records the navigation bar height; in both cases it posts KeyboardStateEvent.
 * showPanel and hidePanel switch the panel, pinning the lock view to a fixed pixel height while
 * the panel shows and restoring its weight when the panel hides. setLockLayout must be called
 * before any method that touches lockView.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.model2.KeyboardStateEvent;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.view.fragment.QuickFunctionsFragment;

import org.greenrobot.eventbus.EventBus;

public class QuickFunctionsPanel extends FrameLayout {

    private PanelPagerAdapter adapter;
    private LinearLayout panelContainer;
    private InputMethodManager inputMethodManager;
    private View lockView;
    /**
     * Set by the layout listener; isKeyboardShown may clear it but never sets it.
     */
    public boolean keyboardVisible;
    /**
     * Set by updatePanelForNavBar; decides whether isKeyboardShown subtracts the navigation bar
     * height.
     */
    private boolean hasNavBar = false;

    public QuickFunctionsPanel(Context context) {
        this(context, null);
    }

    public QuickFunctionsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewPager pager;
        LayoutInflater.from(context).inflate(R.layout.quick_functions_panel, this, true);
        panelContainer = findViewById(R.id._quick_function_panel);
        pager = findViewById(R.id.panel_viewpager);
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        // The context must be an AppCompatActivity, otherwise this cast fails.
        adapter = new PanelPagerAdapter(((AppCompatActivity) context)
                .getSupportFragmentManager());
        pager.setAdapter(adapter);
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout with space below the frame takes the closing branch
            // and stores that space as the navigation bar height.
            private int lastBottom;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                QuickFunctionsPanel.this.getWindowVisibleDisplayFrame(r);
                // Space between the visible frame and the bottom of the root view, covering the
                // keyboard, the navigation bar or both. A root of 1920 with a frame bottom of 1794
                // gives 126.
                int navHeight = getRootView().getHeight() - r.bottom;
                if (navHeight > 0) {
                    // 有虚拟键盘或导航栏
                    if (lastBottom > r.bottom) {
                        // 键盘被呼出
                        panelContainer.getLayoutParams().height = AppConfig.panelHeight;
                        // The height above is written into the existing params without requesting
                        // a layout.
                        QuickFunctionsPanel.this.hidePanel();
                        keyboardVisible = true;
                        EventBus.getDefault().post(
                                KeyboardStateEvent.obtain(keyboardVisible));
                    } else if (lastBottom < r.bottom) {
                        // 键盘被收起, 导航栏显示
                        AppConfig.navigationBarHeight = navHeight;
                        // While the keyboard is up, the same difference also includes the
                        // keyboard, so only this closing branch records it as the navigation bar
                        // height.
                        SettingsStore.putInt(
                                "NAVIGATION_BAR_HEIGHT",
                                AppConfig.navigationBarHeight);
                        keyboardVisible = false;
                        EventBus.getDefault().post(
                                KeyboardStateEvent.obtain(keyboardVisible));
                    }
                }
                // Updated on every layout, including layouts with no space below the frame.
                lastBottom = r.bottom;
            }
        });
        QuickFunctionsPanel.this.setPanelHeight(AppConfig.panelHeight);
    }

    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        // If the platform defines no such dimen, getIdentifier returns 0 and this lookup throws
        // Resources.NotFoundException.
        return resources.getDimensionPixelSize(resourceId);
    }

    public void setLockLayoutFixed(boolean fix) {
        // Freeze the lock view at its current height, optionally after a short delay
        if (fix) {
            // The true path reads the lock view's height 10 ms later, after showPanel has made the
            // panel visible.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fixed pixel height with zero weight stops the LinearLayout from resizing
                    // the lock view.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lockView.getLayoutParams();
                    lp.height = lockView.getHeight();
                    lp.weight = 0.0f;
                    lockView.setLayoutParams(lp);
                }
            }, 10);
        } else {
            // The immediate path is used by showPanel while the keyboard is still up, so it
            // captures the height before the keyboard is hidden.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lockView.getLayoutParams();
            lp.height = lockView.getHeight();
            lp.weight = 0.0f;
            lockView.setLayoutParams(lp);
        }
    }

    public boolean isPanelVisible() {
        return panelContainer.getVisibility() == VISIBLE;
    }

    public void updatePanelForNavBar(boolean visible) {
        hasNavBar = visible;
        // Toggles the panel; the new hasNavBar value only affects later isKeyboardShown checks.
        if (isPanelVisible()) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    public boolean isKeyboardShown() {
        if (keyboardVisible) {
            Rect r = new Rect();
            this.getWindowVisibleDisplayFrame(r);
            int height;
            // Example: a root height of 1920 and a 126 px navigation bar give 1794. A frame bottom
            // of 1794 means nothing else covers the window, so the keyboard flag is cleared.
            if (hasNavBar) {
                height = getRootView().getHeight() - getNavBarHeight(getContext());
            } else {
                height = getRootView().getHeight();
            }
            if (height == r.bottom) {
                keyboardVisible = false;
            }
        }
        return keyboardVisible;
    }

    public void showPanel() {
        if (!isPanelVisible()) {
            // With the keyboard up, the lock view keeps its current height and the keyboard is
            // dismissed. The layout listener then sees the frame grow and posts the hidden event.
            if (isKeyboardShown()) {
                setLockLayoutFixed(false);
                inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            } else {
                resetLockLayout();
                // Without a keyboard, this sends the same shown event that the layout listener
                // posts when the keyboard opens.
                EventBus.getDefault().post(KeyboardStateEvent.obtain(true));
            }
            panelContainer.setVisibility(VISIBLE);
            // Runs after the panel becomes visible and pins the lock view again 10 ms later.
            setLockLayoutFixed(true);
        }
    }

    public void hidePanel() {
        if (isPanelVisible()) {
            // The lock view gets its weight back before the panel goes, so it takes over the freed
            // space.
            resetLockLayout();
            panelContainer.setVisibility(GONE);
        }
    }

    public void resetLockLayout() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lockView.getLayoutParams();
        lp.height = 0;
        // Zero height with weight 1 makes the lock view fill whatever space its LinearLayout has
        // left.
        lp.weight = 1.0f;
        lockView.setLayoutParams(lp);
    }

    public void setLockLayout(View lockView) {
        this.lockView = lockView;
    }

    public void setPanelHeight(int panelHeight) {
        ViewGroup.LayoutParams layoutParams = panelContainer.getLayoutParams();
        layoutParams.height = panelHeight;
        // Passing the same params object back still makes the container request a new layout.
        panelContainer.setLayoutParams(panelContainer.getLayoutParams());
    }

    private static class PanelPagerAdapter extends FragmentPagerAdapter {

        PanelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is ignored and a new fragment is returned. FragmentPagerAdapter asks for it
            // only when its fragment is not already in the manager.
            return QuickFunctionsFragment.newInstance(AppConfig.skillIconMap, 0);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
