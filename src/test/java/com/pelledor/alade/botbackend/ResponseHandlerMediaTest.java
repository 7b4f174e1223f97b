/*
 * Exercises the media answers: asking for a song, children's songs, a story or an FM programme
 * gives a card in the chat, starts playback, shows the mini player on the main screen and starts a
 * list screen. List screens built here are added to the opened list shared through
 * ResponseHandlerTest, and close runs after each test to close the main screen. Playback is
 * checked through MusicPlayer's static state, and single rows are checked by shrinking a
 * RecyclerView until only the wanted row is bound. One test registers a content provider for the
 * phone's audio library, so a song stored on the phone is chosen over the server's.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.ResponseHandlerTest.ask;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.closeMain;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.main;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.opened;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.plays;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.row;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.started;
import static com.pelledor.alade.botbackend.ResponseHandlerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.FMListActivity;
import com.pelledor.alade.activity.MusicListActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Song;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.speech.MySpeechSynthesizer;
import com.pelledor.alade.util.MusicPlayer;
import com.pelledor.alade.view.customView.MyTitleBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Music, children's programmes, stories and FM asked on the main screen, and what then plays. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerMediaTest {

    @After
    public void close() throws ReflectiveOperationException {
        // Runs after every test, passed or failed, to close the main screen shared through
        // ResponseHandlerTest.
        closeMain();
    }

    /** Opens the list screen that was started; returns its list once laid out. */
    private static RecyclerView list(Intent intent, int listId, int rows) throws Exception {
        // The activity class comes from the intent's component, so one helper serves both the
        // music and the FM list; asSubclass throws if the named class is not an Activity.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(screen);
        RecyclerView list = screen.get().findViewById(listId);
        // The wait's result is not asserted; the adapter's count, which covers all items and not
        // only laid-out rows, is checked instead.
        AppHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    /** Makes the list one row high and scrolls it to the position, the one row then shown. */
    private static View scrolledAlone(RecyclerView list, int position) throws InterruptedException {
        // With the height set to one row, only the row at the position stays bound once laid out,
        // so the returned view belongs to that position. Child 0 must exist, which list has
        // already waited for.
        list.getLayoutParams().height = list.getChildAt(0).getHeight();
        list.requestLayout();
        list.scrollToPosition(position);
        // The holder check confirms that the single remaining child is the one at the position
        // scrolled to.
        AppHost.waitFor(() -> list.getChildCount() == 1 && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list) {
        // The list's context is its activity, whose title bar holds the screen title.
        return ((MyTitleBar) ((Activity) list.getContext()).findViewById(R.id.title_bar)).getTitle().getText().toString();
    }

    private static String miniPlayerSong() throws Exception {
        // Null while the mini player is hidden, so a stopped player reads as null rather than as a
        // stale song name.
        return main().findViewById(R.id.rl_top_music).getVisibility() == View.VISIBLE ? text(main().getWindow().getDecorView(), R.id.song_name_top) : null;
    }

    @Test
    public void serverSongPlaysInTheMiniPlayerAndIsListed() throws Exception {
        Msg card = ask("我想听稻香", Msg.Type.MUSIC);
        // the announcement is spoken, and not again when its card is added
        assertTrue(AppHost.spokenOnce(card.getTextRead()));
        assertEquals("稻香", text(row(card), R.id.song_name));
        assertEquals("稻香", miniPlayerSong());
        // The first song on the card must be the URL now playing.
        assertTrue(plays(card.getSongList().get(0).getMusicUrl()));
        RecyclerView songs = list(started(MusicListActivity.class), R.id.rv_music, 1);
        assertEquals("稻香", text(songs.getChildAt(0), R.id.tv_name));
    }

    /** The phone's music library (MediaStore's audio table), holding one song of four minutes. */
    public static class PhoneSongs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes the columns named by the query, so the seven values must match the
            // projection in number and order; a projection of another length makes addRow throw.
            MatrixCursor songs = new MatrixCursor(columns);
            songs.addRow(new Object[]{7, "稻香", "稻香.mp3", 223000, "周杰伦", "/sdcard/Music/稻香.mp3", 5000000L});
            return songs;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void songOnThePhoneIsPlayedRatherThanTheServers() throws Exception {
        // Registers the provider under "media", the authority of MediaStore URIs, so the app's
        // audio query reaches it.
        Robolectric.buildContentProvider(PhoneSongs.class).create("media");
        Msg card = ask("我想听周杰伦的稻香", Msg.Type.MUSIC);
        assertEquals("即将为您播放周杰伦的稻香", card.getTextRead());
        // The card's URL is the local file path, not a server address.
        assertEquals("/sdcard/Music/稻香.mp3", card.getSongList().get(0).getMusicUrl());
        assertTrue(plays("/sdcard/Music/稻香.mp3"));
        assertEquals("稻香", miniPlayerSong());
        list(started(MusicListActivity.class), R.id.rv_music, 1);
    }

    @Test
    public void childAndStoryCardsOpenTheirProgrammeLists() throws Exception {
        Msg child = ask("播放儿歌", Msg.Type.CHILD);
        // The card's row shows the name of the first entry in the child list.
        assertEquals(child.getChildList().get(0).getName(), text(row(child), R.id.song_name));
        assertTrue(plays(child.getChildList().get(0).getMusicUrl()));
        // Three children's entries are listed under the programme list title.
        assertEquals("节目列表", title(list(started(MusicListActivity.class), R.id.rv_music, 3)));
        // Tapping the card's row starts the list screen again, which started then checks.
        row(child).findViewById(R.id.rl_music).performClick();
        started(MusicListActivity.class);

        Msg story = ask("讲个故事", Msg.Type.STORY);
        assertEquals(story.getSongList().get(0).getName(), text(row(story), R.id.song_name));
        RecyclerView stories = list(started(MusicListActivity.class), R.id.rv_music, 5);
        assertEquals("故事列表", title(stories));
        // Scrolls to the fifth and last story, so its row is the one bound when playback moves to
        // it.
        View last = scrolledAlone(stories, 4);
        MusicPlayer.playPrevious(); // from the first story: the last is loading
        // The loading state shows as an animation on the row's state icon.
        assertNotNull(last.findViewById(R.id.iv_state).getAnimation());
        row(story).findViewById(R.id.rl_music).performClick();
        // The list screen is told that it shows stories through the "type" extra.
        assertEquals("story", started(MusicListActivity.class).getStringExtra("type"));
    }

    @Test
    public void fmCardPlaysTheFirstTrackAndListsTheAlbum() throws Exception {
        Msg card = ask("我想听郭德纲的相声", Msg.Type.FM);
        assertEquals("托妻献子", text(row(card), R.id.song_name));
        assertTrue(plays(card.getFmList().get(0).getTrackUrl()));
        // The mini player joins the album and the track title, while the card's row shows the
        // track alone.
        assertEquals("【郭德纲相声集】托妻献子", miniPlayerSong());
        RecyclerView tracks = list(started(FMListActivity.class), R.id.rv_fm, 3);
        // The third row's album field also joins the album and the track title.
        assertEquals("【郭德纲相声集】论五十年相声之现状", text(tracks.getChildAt(2), R.id.tv_fm_album));
        View second = scrolledAlone(tracks, 1);
        MusicPlayer.playNext();
        // playNext from the first track moves to the second, whose row icon then animates.
        assertNotNull(second.findViewById(R.id.iv_fm_state).getAnimation());
        scrolledAlone(tracks, 2).performClick(); // a tap with one row shown
        // Tapping the third row plays that track, so currentUrl equals its URL.
        assertEquals(card.getFmList().get(2).getTrackUrl(), MusicPlayer.currentUrl);
        // a card without tracks is saved and drawn, and a tap opens the list
        Msg empty = new Msg(Msg.Type.FM, "", new JSONObject("{\"tracks\":[]}"));
        MessageStore.addAndSpeakWithOptions(empty, false, true, false, false);
        MessageStore.addAndSpeakWithOptions(new Msg(Msg.Type.TEXT_REPLY, "好的"), false);
        row(empty).findViewById(R.id.rl_fm).performClick();
        started(FMListActivity.class);
    }

    /** Whether the text was the last spoken and its speech has ended (when music may resume). */
    private static boolean saidAll(String text) {
        // Throws if nothing has been spoken yet, since index -1 is out of range.
        List<String> spoken = SpeechSynthesizer.getSpokenTexts();
        return spoken.get(spoken.size() - 1).equals(text) && !MySpeechSynthesizer.getInstance().isSpeeching();
    }

    @Test
    public void spokenCommandsPauseContinueSkipRepeatAndStopWhatPlays() throws Exception {
        ask("播放周杰伦的歌", Msg.Type.MUSIC);
        list(started(MusicListActivity.class), R.id.rv_music, 4);
        // The list screen's static songs field gives the four songs in list order, which the skips
        // below follow.
        List<Song> songs = MusicListActivity.songs;
        String first = songs.get(0).getUrl();
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(first)));

        assertEquals("暂停播放", ask("暂停", Msg.Type.TEXT_REPLY).getTextRead());
        // Playback is checked only once the reply has been spoken in full, the point saidAll
        // marks.
        assertTrue(AppHost.waitFor(() -> saidAll("暂停播放")));
        assertFalse(MusicPlayer.isPlaying());
        assertEquals("继续播放", ask("继续", Msg.Type.TEXT_REPLY).getTextRead());
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(first)));
        ask("下一首", Msg.Type.TEXT_REPLY);
        // Next moves to the second song in the list; previous then returns to the first.
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(songs.get(1).getUrl())));
        assertEquals(songs.get(1).getName(), miniPlayerSong());
        ask("上一首", Msg.Type.TEXT_REPLY);
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(first)));
        assertEquals("重新播放", ask("重播", Msg.Type.TEXT_REPLY).getTextRead());
        // Replay starts the same first song again.
        assertTrue(AppHost.waitFor(() -> MusicPlayer.isPlayingUrl(first)));
        assertEquals("停止播放", ask("别放了", Msg.Type.TEXT_REPLY).getTextRead());
        assertTrue(AppHost.waitFor(() -> saidAll("停止播放")));
        assertFalse(MusicPlayer.isPlaying());
        // Stopping also hides the mini player, so miniPlayerSong returns null.
        assertNull(miniPlayerSong());
    }
}
