/*
 * Plays two songs by typing questions on the main screen, then drives the top mini-player and the
 * media-history screen, which control the same player. ShadowMediaPlayer reports each source as
 * 180000 ms long, which sets the seek bar maximum and lets playback positions be checked in
 * milliseconds. The helpers act for the user: ask() types and presses Enter, touch() sends a bare
 * release, and seek() moves a bar and ends the drag. The history list shows the newest song first,
 * and deleting an entry updates the list, the saved history and the mini-player.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.util.MediaHistory;
import com.pelledor.alade.util.MusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TimeMachineActivityTest {

    /**
     * Opens the text input, fills it and sends only a key-down for Enter, which is enough for the
     * screen to submit the question.
     */
    public static void ask(MainActivity main, String text) {
        main.findViewById(R.id.text_input).performClick();
        EditText editText = main.findViewById(R.id.edit_text);
        editText.setText(text);
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * A bare ACTION_UP at (0, 0) with no down before it; the pause and play checks show that the
     * mini-player buttons react to it.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * setProgress only moves the bar, so the listener's stop-tracking callback is called by hand,
     * as it would be at the end of a drag, to apply the new position.
     */
    static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void miniPlayerAndMediaHistoryPlayPauseSeekAndDelete() throws Exception {
        AppHost.prepare();
        // Every source reports a duration of 180000 ms, so a progress of 60000 is a third of the
        // way in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ask(main, "放一首陈奕迅的十年");
        // The current URL must contain the percent-escaped text the test expects for the requested
        // song.
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlaying() && MusicPlayer.currentUrl.contains("%E5%8D%81%E5%B9%B4")));
        String tenYears = MusicPlayer.currentUrl;
        // the mini-player: pause, play, seek, stop
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_top_music).getVisibility());
        assertEquals("十年", ((TextView) main.findViewById(R.id.song_name_top)).getText().toString());
        touch(main.findViewById(R.id.play_state_top));
        assertFalse(MusicPlayer.isPlaying());
        touch(main.findViewById(R.id.play_state_top));
        assertTrue(MusicPlayer.isPlaying());
        // The seek bar takes the duration as its maximum once the duration is known; seeking
        // before this wait could be clamped to a smaller maximum.
        assertTrue(AppHost.waitFor(() -> ((SeekBar) main.findViewById(R.id.seek_bar_top)).getMax() == 180000));
        seek(main.findViewById(R.id.seek_bar_top), 60000);
        assertTrue(AppHost.waitFor(() -> MusicPlayer.positionOf(tenYears) >= 60000));
        // Stop halts playback and hides the top bar as INVISIBLE, not GONE.
        touch(main.findViewById(R.id.play_stop_top));
        assertFalse(MusicPlayer.isPlaying());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_top_music).getVisibility());

        ask(main, "放一首朴树的平凡之路");
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlaying() && !MusicPlayer.currentUrl.equals(tenYears)));
        // The history screen is built while the main screen still runs, so both show the same
        // player.
        TimeMachineActivity history = Robolectric.buildActivity(TimeMachineActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_media_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2));
        // newest first
        assertEquals("平凡之路", ((TextView) row(list, 0).findViewById(R.id.tv_media_name)).getText().toString());
        assertEquals("十年", ((TextView) row(list, 1).findViewById(R.id.tv_media_name)).getText().toString());
        row(list, 1).findViewById(R.id.ib_play_or_pause).performClick();
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(tenYears)));
        // The row's seek bar is enabled once playback has started; the result of this wait is not
        // asserted.
        AppHost.waitFor(() -> row(list, 1).findViewById(R.id.pb_progress).isEnabled());
        // Progress 50 on the row's bar leads to 90000 ms of 180000, so the row's bar works as a
        // percentage from 0 to 100.
        seek(row(list, 1).findViewById(R.id.pb_progress), 50);
        assertTrue(AppHost.waitFor(() -> MusicPlayer.positionOf(tenYears) >= 90000));
        row(list, 1).findViewById(R.id.ib_play_or_pause).performClick();
        assertFalse(MusicPlayer.isPlaying());
        // After a pause from the history screen, the top bar still names the song.
        TextView songName = main.findViewById(R.id.song_name_top);
        assertTrue(AppHost.waitFor(() -> songName.getText().toString().equals("十年")));
        // Deleting the row removes it from the list and from the saved history, and hides the top
        // bar.
        row(list, 1).findViewById(R.id.ib_delete).performClick();
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
        assertEquals(1, MediaHistory.loadRecent(history).size());
        assertEquals("平凡之路", MediaHistory.loadRecent(history).get(0).getSongName());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_top_music).getVisibility());
    }

    /**
     * Returns the bound row view; it throws a NullPointerException if that position has no view
     * holder laid out.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
