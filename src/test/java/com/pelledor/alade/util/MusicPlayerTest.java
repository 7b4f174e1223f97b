/*
 * Drives MusicPlayer end to end under Robolectric. Each test covers one case: media-button
 * broadcasts, a ringing call, a contact lookup, or the phone-song search. play() asks a question
 * on MainActivity through TimeMachineActivityTest.ask. It waits until music plays and speech is
 * over, then builds every MusicListActivity the main screen started. Contacts is a fake
 * ContactsContract provider with two rows. It also keeps each cursor it hands out, so the lookup
 * test can check they were all closed.
 */
package com.pelledor.alade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.MusicListActivity;
import com.pelledor.alade.activity.TimeMachineActivityTest;
import com.pelledor.alade.botbackend.ResponseHandlerMediaTest;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /** The phone's contacts: 张三, and 李四 saved with the country code; the cursors handed out. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so a test can read it back after Robolectric has built the provider. It grows
         * with every query until a test clears it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
            for (String[] row : new String[][]{{"张三", "13800000000"}, {"李四", "+86 139-0000-0000"}}) {
                // With no selection args every row is returned; otherwise only a row whose number
                // equals the first arg exactly. So the bare digits 13900000000 match no row, since
                // 李四 is stored as +86 139-0000-0000. The lookup test still expects the name to be
                // found.
                if (args == null || row[1].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            cursors.add(cursor);
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Asks for music; its answer is spoken, then the songs play, their list screen open. */
    private static void play(String question) throws Exception {
        AppHost.prepare();
        // Every source reports 180000 ms, three minutes, so no track ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimeMachineActivityTest.ask(main, question);
        // Both must hold: the answer has finished being spoken and the songs have started.
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlaying() && !MySpeechSynthesizer.getInstance().isSpeeching()));
        // Drains every activity the main screen started until none is left. Only the music list
        // screens are built; other intents are dropped.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MusicListActivity.class.getName())) {
                Robolectric.buildActivity(MusicListActivity.class, started).setup();
            }
        }
    }

    private static void press(int keyCode, int action) throws InterruptedException {
        // Sends a key event with the given action and code as a media-button broadcast through the
        // app context.
        AppConfig.appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // The condition always holds, so this waits only as long as AppHost.waitFor takes to check
        // once. The assertions after each press rely on the broadcast having been handled by then.
        AppHost.waitFor(() -> true);
    }

    @Test
    public void mediaButtonsPauseResumeAndSkip() throws Exception {
        play("放一首周杰伦的歌");
        // A key-up press is expected to change nothing; only key-down toggles.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        assertTrue(MusicPlayer.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertFalse(MusicPlayer.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        assertTrue(MusicPlayer.isPlaying());
        // Next is expected to move to the second song of the list that the answer set.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN);
        assertEquals(AppConfig.songList.get(1).getUrl(), MusicPlayer.currentUrl);
        assertTrue(AppHost.waitFor(MusicPlayer::isPlaying));
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_DOWN);
        assertFalse(MusicPlayer.isPlaying());
        // An explicit pause is expected to set suspended as well as stop playback.
        assertTrue(MusicPlayer.suspended);
    }

    @Test
    public void incomingCallIsAnnouncedByNameAndTheMusicGoesOnAfterIt() throws Exception {
        // Registered before the question is asked, so the ringing number resolves to 张三.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        play("放一首朴树的平凡之路");
        TelephonyManager telephony = (TelephonyManager) AppConfig.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000000");
        // Playback is expected to stop at once, within setCallState, before any looper time
        // passes.
        assertFalse(MusicPlayer.isPlaying());
        // The caller's name is announced twice in one spoken text.
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains("张三给您来电话了,张三给您来电话了")));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(AppHost.waitFor(MusicPlayer::isPlaying));
    }

    @Test
    public void callerSavedWithTheCountryCodeIsNamedAndTheContactsAreClosed() throws Exception {
        AppHost.prepare();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Cleared first, so only the cursors from this lookup are checked.
        Contacts.cursors.clear();
        assertEquals("李四", ContactLookup.getContactName("13900000000"));
        // Each cursor handed out must be closed, however many queries the lookup made.
        for (Cursor cursor : Contacts.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void phoneSongsAreMeasuredByPlayersThatAreReleased() throws Exception {
        AppHost.prepare();
        // Registers the PhoneSongs provider under the authority media, the one MediaStore uses.
        Robolectric.buildContentProvider(ResponseHandlerMediaTest.PhoneSongs.class).create("media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(223000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each ShadowMediaPlayer as it is made, so the test can count the players
        // findMusic creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals(1, MusicPlayer.findMusic(AppConfig.appContext, "稻香", null).size());
        assertEquals(1, players.size());
        // END is the state a MediaPlayer enters after release, so the one player used for
        // measuring was released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
