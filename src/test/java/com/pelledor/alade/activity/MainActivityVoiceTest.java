/*
 * Drives the main screen's hold-to-talk button with Robolectric: a press opens the voice dialog, a
 * release sends the recognised phrase as a question, a long hold runs out the countdown, and
 * sliding off before release cancels. Each test builds the activity only after the app host is
 * prepared, and waits until the app reports itself ready for commands. The IO scheduler is
 * replaced by a TestScheduler, so the countdown moves only when the test advances that clock.
 * hold() and touch() build the touch sequence at the button's on-screen centre. Teardown clears
 * the scripted utterance and restores RxJava's schedulers.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.speech.MySpeechRecognizer;
import com.pelledor.alade.view.customView.VoiceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stubserver.StubServer;

/** The question asked by holding the speech button, its countdown, its cancel and its errors. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityVoiceTest {
    /**
     * Virtual clock returned for every IO scheduler from start() on; time on it moves only through
     * advanceTimeBy, which lets the countdown test jump to 8 and then 10 seconds without waiting.
     */
    private final TestScheduler countdownClock = new TestScheduler();
    private ActivityController<MainActivity> controller;
    private Button speechButton;

    @Before
    public void start() throws Exception {
        AppHost.prepare();
        // Installed before the activity is built, so any IO-scheduled timer the screen creates
        // during setup is bound to countdownClock rather than to the real scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> countdownClock);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        speechButton = controller.get().findViewById(R.id.speech_button);
        // Waits until the app reports itself ready, so no test presses the button before commands
        // are accepted.
        assertTrue(AppHost.waitFor(() -> AppConfig.isReadyForCommands));
    }

    @After
    public void stop() {
        // Clears the scripted phrase so that a later test which sets none, like the countdown one,
        // hears nothing instead of the previous phrase.
        EventManagerFactory.setUtterance(null);
        controller.pause().stop().destroy();
        // Restores RxJava's default schedulers; without it, countdownClock would keep serving as
        // the IO scheduler for tests run later in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void holdingTheButtonAsksWhatIsSaidAndTheAnswerIsSpoken() throws Exception {
        // The scripted phrase the recogniser reports once listening ends.
        EventManagerFactory.setUtterance("你好啊");
        Dialog dialog = hold();
        // While the button is held it shows its held-state label; the idle label is checked again
        // at the end.
        assertEquals("松开结束", speechButton.getText().toString());
        ImageView volume = dialog.findViewById(R.id.voice_volume);
        // The dialog starts on the voice_2 level drawable; in the countdown test the same image
        // switches to a timer drawable.
        assertEquals(R.drawable.voice_2, shadowOf(volume.getDrawable()).getCreatedFromResId());
        // A release at the centre (dy 0) ends the question normally rather than cancelling it.
        touch(MotionEvent.ACTION_UP, 0);
        assertFalse(dialog.isShowing());

        List<Msg> messages = MessageStore.getMessages();
        // Waiting until the reply has been spoken gives the round trip through the stub server
        // time to finish before the stored messages are checked.
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().stream().anyMatch(t -> t.startsWith("你好啊！"))));
        // The newest stored message must be the text reply, so the reply is appended after the
        // sent question.
        assertEquals(Msg.Type.TEXT_REPLY, messages.get(messages.size() - 1).getType());
        assertTrue(messages.get(messages.size() - 1).getTextRead().startsWith("你好啊！"));
        // the partial result "你好" is not asked: only the final one is
        assertEquals("[你好啊]", messages.stream().filter(m -> m.getType() == Msg.Type.TEXT_SEND)
                .map(Msg::getTextRead).collect(Collectors.toList()).toString());
        // The stub server's bot endpoint must have received a body carrying the final phrase.
        assertTrue(StubServer.received("bot").stream().anyMatch(body -> body.contains("你好啊")));
        // Once the press is over, the button is back on its idle label.
        assertEquals("按住说话", speechButton.getText().toString());
    }

    @Test
    public void countdownShowsTheLastSecondsThenEndsListeningWithTheNoSpeechError() throws Exception {
        // No phrase is set here, and teardown cleared any earlier one, so the recogniser hears
        // nothing.
        Dialog dialog = hold();
        ImageView image = dialog.findViewById(R.id.voice_volume);
        // Eight virtual seconds into the hold, the dialog swaps the volume image for the
        // countdown's timer_2 drawable while listening goes on.
        countdownClock.advanceTimeBy(8, TimeUnit.SECONDS);
        // Runs the main-thread work posted by the timer ticks; without idling, the image would not
        // yet show the new time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.timer_2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(MySpeechRecognizer.getInstance().isListening());

        // Two more seconds, ten in all, end listening even though the button is never released.
        countdownClock.advanceTimeBy(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // nothing was said: the recogniser's finish carries the no-speech error, shown as a toast
        assertTrue(AppHost.waitFor(() -> "没有匹配的识别结果".equals(ShadowToast.getTextOfLatestToast())));
        // Listening stops together with the dialog, so no recogniser session is left open.
        assertFalse(MySpeechRecognizer.getInstance().isListening());
    }

    @Test
    public void slidingOffTheButtonAndLettingGoCancelsTheQuestion() throws Exception {
        // The phrase is scripted only so that the last check can show it never reached the server.
        EventManagerFactory.setUtterance("讲个故事");
        Dialog dialog = hold();
        // A move 400 pixels above the centre takes the finger off the button, and the dialog swaps
        // its microphone layout for the cancel layout and hint.
        touch(MotionEvent.ACTION_MOVE, -400);
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_micphone).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_voice_back).getVisibility());
        assertEquals("松开手指，取消发送", ((TextView) dialog.findViewById(R.id.tv_scroll)).getText().toString());

        // Releasing at that same offset cancels instead of sending.
        touch(MotionEvent.ACTION_UP, -400);
        assertFalse(dialog.isShowing());
        assertFalse(MySpeechRecognizer.getInstance().isListening());
        // Two seconds of main-looper time give any posted send the chance to run, so the negative
        // check that follows means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(StubServer.received("bot").stream().anyMatch(body -> body.contains("讲个故事")));
    }

    /** Presses the speech button and keeps it pressed past the long press, until the voice dialog shows. */
    private Dialog hold() throws Exception {
        // Only a down event is sent and no up follows, so the button stays pressed until the test
        // sends ACTION_UP through touch().
        touch(MotionEvent.ACTION_DOWN, 0);
        // The dialog comes from Robolectric's record of the latest dialog shown, so it must be a
        // VoiceDialog and already showing before the hold is timed.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VoiceDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // the screen times the press by the wall clock: held over half a second it asks, else it cancels
        long pressed = System.currentTimeMillis();
        // 600 ms of real time leaves a margin above the threshold.
        assertTrue(AppHost.waitFor(() -> System.currentTimeMillis() - pressed >= 600));
        return ShadowDialog.getLatestDialog();
    }

    /** A touch at the button's centre, dy pixels below it (above when negative), in screen coordinates. */
    private void touch(int action, int dy) {
        int[] at = new int[2];
        speechButton.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // For example, a 200 by 100 button at screen (0, 1800) with dy -400 is touched at (100,
        // 1450); a meta state of 0 means no modifier keys are held.
        speechButton.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                at[0] + speechButton.getWidth() / 2f, at[1] + speechButton.getHeight() / 2f + dy, 0));
    }
}
