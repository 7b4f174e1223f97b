/*
 * Checks the chat history that MessageStore keeps in the MsgRecords.db database and shows on the
 * main screen. The test writes 25 of yesterday's replies through the generated DAO, starts the
 * screen and checks that only the newest page is loaded, then pulls down twice to load the rest
 * and reach the end. A typed question then adds a time tag, the question and the answer, each of
 * which must get a distinct, rising createTime that also serves as its key in the database.
 * pullDown() stands in for the finger and for the refresh animation that never finishes here.
 */
package com.pelledor.alade.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.model.DaoMaster;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.MsgDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The chat history kept in "MsgRecords.db", its pages, keys and time tags. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    @Test
    public void chatIsSavedShownAgainOnStartAndPagedInByPullingDown() throws Exception {
        AppHost.prepare();
        // yesterday's chat, 25 bubbles, in the app's database
        MsgDao dao = new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "MsgRecords.db")
                .getWritableDatabase()).newSession().getMsgDao();
        // A fresh Msg's create time less 24 h (86,400,000 ms) puts the old chat a day back, and i
        // × 1000 spaces the bubbles a second apart so that their keys differ.
        long yesterday = new Msg().getCreateTime() - 24 * 3600 * 1000L;
        for (int i = 0; i < 25; i++) {
            Msg old = new Msg(Msg.Type.TEXT_REPLY, "旧消息" + i);
            old.setCreateTime(yesterday + i * 1000);
            dao.insert(old);
        }
        // Starting the screen loads the newest page from the database.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Msg> messages = MessageStore.getMessages();
        // 20 of the 25 are loaded, bubbles 5 to 24, oldest first.
        assertEquals(20, messages.size());
        assertEquals("旧消息5", messages.get(0).getTextRead());
        assertEquals("旧消息24", messages.get(19).getTextRead());

        pullDown(main);
        // The pull puts bubbles 0 to 4 in front, which leaves bubble 5 at index 5.
        assertTrue(AppHost.waitFor(() -> messages.size() == 25));
        assertEquals("旧消息0", messages.get(0).getTextRead());
        assertEquals("旧消息5", messages.get(5).getTextRead());
        pullDown(main);
        // With all 25 loaded, a second pull only shows the no-more toast.
        assertTrue(AppHost.waitFor(() -> "没有更多消息了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(25, messages.size());

        // today's question comes a day after the last bubble: a time tag goes before it
        main.findViewById(R.id.text_input).performClick();
        EditText editText = main.findViewById(R.id.edit_text);
        editText.setText("你好");
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppHost.waitFor(() -> messages.get(messages.size() - 1).getType() == Msg.Type.TEXT_REPLY));
        // The 25 old rows plus the time tag, the question and the answer make 28.
        assertEquals(28, messages.size());
        Msg tag = messages.get(25);
        Msg answer = messages.get(27);
        assertEquals(Msg.Type.TIME_TAG, tag.getType());
        assertEquals("你好", messages.get(26).getTextRead());
        // each row has its own createTime key, in order, and all are saved
        for (int i = 1; i < messages.size(); i++) {
            assertTrue(messages.get(i - 1).getCreateTime() < messages.get(i).getCreateTime());
        }
        // All 28 are saved in the database, and the answer loads back by its createTime.
        assertEquals(28, MessageStore.countMessages());
        assertEquals(answer.getTextRead(), dao.load(answer.getCreateTime()).getTextRead());

        RecyclerView list = main.findViewById(R.id.msg_list);
        // Adapter position 26 is the time tag at message index 25; the looper is idled so the
        // layout runs.
        list.scrollToPosition(26);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView time = list.findViewHolderForAdapterPosition(26).itemView.findViewById(R.id.time_tag);
        // The tag shows its own creation time as HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(tag.getCreateTime())), time.getText().toString());
    }

    /**
     * Scrolls the chat to its top and drags it down well past the refresh distance. Robolectric draws
     * no frames, so the spinner's view animation, whose end calls the screen's OnRefreshListener,
     * never ends: the listener is then called as that end would.
     */
    private static void pullDown(MainActivity main) throws Exception {
        ((RecyclerView) main.findViewById(R.id.msg_list)).scrollToPosition(0);
        // Lets the scroll lay out, so that the list is at its top before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SwipeRefreshLayout layout = main.findViewById(R.id.swipe_refresh_layout);
        // The drag starts 10 px from the top in the horizontal middle, and every event shares one
        // timestamp.
        float x = layout.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty-one moves of 30 px each, ending at y 630.
        for (int y = 30; y <= 630; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 630, 0));
        // The release, well past the refresh distance, has started the refresh.
        assertTrue(layout.isRefreshing());
        // mListener holds the screen's OnRefreshListener, and calling it directly does what the
        // animation's end would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
