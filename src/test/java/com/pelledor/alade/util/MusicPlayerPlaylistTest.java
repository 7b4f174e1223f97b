/*
 * Tests MusicPlayer's track order and recovery under Robolectric. The first test sets
 * AppConfig.songList, then clears it for AppConfig.fmList. It expects playPrevious and playNext to
 * wrap at both ends of whichever list is set, and a one-track list to restart its track. The
 * second test makes ShadowMediaPlayer fail the first load with an I/O error one second in. It
 * expects the file to be loaded again and to play past that point.
 */
package com.pelledor.alade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.model.Fm;
import com.pelledor.alade.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPlaylistTest {

    /**
     * Both the list entries and the playUrl calls use this, so currentUrl can be compared as an
     * exact string.
     */
    private static String url(String name) {
        return AppConfig.serverBaseUrl + "audio/" + name + ".wav";
    }

    private static Fm track(String name) {
        return new Fm(60, "相声", "", url(name), name, 1, 1L);
    }

    @Test
    public void nextAndPreviousGoRoundTheSongsOrTheFmTracksFromEitherEnd() throws Exception {
        AppHost.prepare();
        AppConfig.songList = Arrays.asList(new Song(url("a"), "a", "", ""), new Song(url("b"), "b", "", ""), new Song(url("c"), "c", "", ""));
        MusicPlayer.playUrl(url("a"));
        MusicPlayer.playPrevious();
        assertEquals(url("c"), MusicPlayer.currentUrl);
        MusicPlayer.playNext();
        assertEquals(url("a"), MusicPlayer.currentUrl);
        MusicPlayer.playNext();
        assertEquals(url("b"), MusicPlayer.currentUrl);

        // With the song list gone, the player is expected to step through the FM list instead.
        AppConfig.songList = null;
        AppConfig.fmList = Arrays.asList(track("x"), track("y"));
        MusicPlayer.playUrl(url("x"));
        MusicPlayer.playPrevious();
        assertEquals(url("y"), MusicPlayer.currentUrl);
        MusicPlayer.playNext();
        assertEquals(url("x"), MusicPlayer.currentUrl);

        // a single track starts again from its beginning
        AppConfig.fmList = Collections.singletonList(track("z"));
        MusicPlayer.playUrl(url("z"));
        // Lets z play past one second, so a restart shows up as its position dropping back below
        // 1000 ms.
        assertTrue(AppHost.waitFor(() -> MusicPlayer.positionOf(url("z")) > 1000));
        MusicPlayer.playNext();
        assertEquals(url("z"), MusicPlayer.currentUrl);
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(url("z")) && MusicPlayer.positionOf(url("z")) < 1000));
    }

    @Test
    public void trackThatFailsWhilePlayingIsLoadedAgain() throws Exception {
        AppHost.prepare();
        int[] loads = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            // True only for the first load, so only that MediaInfo gets the error at 1000 ms; the
            // second load plays cleanly. The wait below needs both the second load and a position
            // past the error point.
            if (loads[0]++ == 0) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        MusicPlayer.playUrl("/sdcard/Music/平凡之路.mp3");
        assertTrue(AppHost.waitFor(() -> loads[0] == 2 && MusicPlayer.positionOf("/sdcard/Music/平凡之路.mp3") > 1000));
    }
}
