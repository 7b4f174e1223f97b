/*
 * Checks two main-screen behaviours with Robolectric. The first test answers the persona dialog
 * shown on a prepared first run: a tag tapped twice is unselected, so confirming with only an
 * avatar toasts a prompt, keeps the dialog and briefly disables the confirm button. A retry with
 * the tag saves the avatar, the sex, the display name and the speech switch. The second test steps
 * the back key through its layers in order: drawer, quick-functions panel, listening, speech, then
 * an exit hint, and last a move of the task to the back. navButton and withText are
 * package-visible lookups in the view tree.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.speech.MySpeechRecognizer;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.view.customView.QuickFunctionsPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first run's persona and avatar picker, and the back key's order, on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Test
    public void firstRunPickerNeedsATagAndAnAvatarAndSavesThePersona() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The persona picker is already the latest dialog right after setup, with no user action
        // on this run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.iv_enter), tag = dialog.findViewById(R.id.rb_young_adult);
        tag.performClick();
        tag.performClick(); // a second tap takes the tag back
        ((RecyclerView) dialog.findViewById(R.id.rv_ids)).getChildAt(2).findViewById(R.id.iv_ivator).performClick();
        // This confirm has an avatar, the third row, but no tag, because the second tap cleared
        // it.
        confirm.performClick();
        assertEquals(main.getString(R.string.please_select_tag), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A rejected confirm disables the button, and the button becomes enabled again on its own,
        // which the retry below needs.
        assertFalse(confirm.isEnabled());
        assertTrue(AppHost.waitFor(confirm::isEnabled));

        tag.performClick();
        confirm.performClick();
        assertFalse(dialog.isShowing());
        // The third row, index 2, is saved as avator2, so the saved avatar names count rows from
        // zero.
        assertEquals("avator2", SettingsStore.getAvatar());
        // The test sets neither the sex nor the display name directly; both follow from the chosen
        // tag and avatar.
        assertEquals("男", SettingsStore.getSex());
        assertEquals("阿拉的大夥伴", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        // The default passed here is off, so the check fails if saving the persona did not turn
        // the speech switch on.
        assertEquals("on", SettingsStore.getString("tts_switch", "off"));
    }

    @Test
    public void backClosesTheDrawerThePanelTheListeningAndTheSpeechBeforeLeaving() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened by the toolbar's navigation icon, which navButton finds by its
        // type.
        navButton(main.findViewById(R.id.toolbar)).performClick();
        // the drawer slides on each frame drawn (computeScroll), which Robolectric doesn't draw by itself
        assertTrue(AppHost.waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); }));
        // First back: only the open drawer closes.
        main.onBackPressed();
        // computeScroll is called on each poll again, so the closing slide advances.
        assertTrue(AppHost.waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(Gravity.START); }));

        QuickFunctionsPanel panel = main.findViewById(R.id.quick_functions_panel);
        // The panel opens at once on click, as the next assertion shows.
        main.findViewById(R.id.quick_functions).performClick();
        assertTrue(panel.isPanelVisible());
        main.onBackPressed();
        assertFalse(panel.isPanelVisible());

        // A single down event at (1, 1) with no up keeps the speech button pressed, which starts
        // listening.
        main.findViewById(R.id.speech_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(AppHost.waitFor(() -> MySpeechRecognizer.getInstance().isListening()));
        // Third back: listening stops, even though the button is never released.
        main.onBackPressed();
        assertFalse(MySpeechRecognizer.getInstance().isListening());

        // The panel is opened again; its grid fills later, so the test waits until the cell text
        // appears.
        main.findViewById(R.id.quick_functions).performClick();
        assertTrue(AppHost.waitFor(() -> withText(panel, "国学养成") != null));
        View cell = withText(panel, "国学养成");
        // The cell's parent is the grid, so an item click can be fired with the cell's child
        // index; the item id of 0 is not checked by this test.
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        // Choosing that quick function starts speech, which the next back must stop.
        assertTrue(AppHost.waitFor(() -> MySpeechSynthesizer.getInstance().isSpeeching()));
        main.onBackPressed();
        assertFalse(MySpeechSynthesizer.getInstance().isSpeeching());

        // With nothing left open, the first back only toasts the exit hint and keeps the task in
        // front, and the second moves the task to the back instead of finishing it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    /**
     * Returns the toolbar's first ImageButton child as its navigation button, and fails the test
     * if there is none.
     */
    static View navButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Depth-first search in child order for the first TextView whose text equals text exactly. A
     * view is checked before its children, and null means nothing matched; for a view that is not
     * a group, the loop ends at once because the instanceof test fails.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
