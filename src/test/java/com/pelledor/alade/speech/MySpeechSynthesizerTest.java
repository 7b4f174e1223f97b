/*
 * Checks, on Robolectric's main looper, how MySpeechSynthesizer batches a long text and when it
 * runs the finish callback it is given. The test expects four things: the first sentence spoken
 * alone, then five sentences at a time with their full stops dropped, and the callback once after
 * the last batch. A stop runs the callback at once and never again. A text queued behind another
 * gets its callback only after its own text was spoken. The record of spoken texts keeps growing
 * across all three parts.
 */
package com.pelledor.alade.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MySpeechSynthesizerTest {

    @Test
    public void longTextIsSpokenInBatchesOfFiveSentencesAndItsFinishComesOnce() throws Exception {
        AppHost.prepare();
        // what BotSession.reset sets once the main screen has started
        AppConfig.isReadyForCommands = true;
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Builds 第1句。 through 第12句。, twelve sentences, which split into batches of 1 + 5 + 5 +
            // 1. That is why four spoken texts are awaited.
            text.append("第").append(i).append("句。");
        }
        int[] finished = {0};
        MySpeechSynthesizer.getInstance().speak(text.toString(), () -> finished[0]++);
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().size() == 4));
        assertEquals(Arrays.asList("第1句", "第2句第3句第4句第5句第6句", "第7句第8句第9句第10句第11句", "第12句"),
                SpeechSynthesizer.getSpokenTexts());
        // The fourth text is already recorded, yet the finish has not run: it waits for the last
        // batch to end, not just to be handed over.
        assertEquals(0, finished[0]);
        assertTrue(AppHost.waitFor(() -> finished[0] == 1));
        assertFalse(MySpeechSynthesizer.getInstance().isSpeeching());

        // stopped halfway, as a new question does: the finish comes at once, and not again
        MySpeechSynthesizer.getInstance().speak("一二三四五六。七八九十。", () -> finished[0]++);
        assertTrue(AppHost.waitFor(() -> MySpeechSynthesizer.getInstance().isSpeeching()));
        MySpeechSynthesizer.getInstance().stop();
        assertEquals(2, finished[0]);
        // Ten seconds of looper time let any late callback or further batch run. Neither the count
        // nor the record may change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, finished[0]);
        // Only the first sentence was spoken. It is the fifth entry, after the four from the first
        // text.
        assertEquals("一二三四五六", SpeechSynthesizer.getSpokenTexts().get(4));
        assertEquals(5, SpeechSynthesizer.getSpokenTexts().size());

        // a new text while an earlier one still plays: its finish waits for its own last bag
        MySpeechSynthesizer.getInstance().speak("一。二。", () -> { });
        assertTrue(AppHost.waitFor(() -> MySpeechSynthesizer.getInstance().isSpeeching()));
        int[] atFinish = {0};
        // Stores 1 if 三 had already been spoken when this finish ran, and 2 if not.
        MySpeechSynthesizer.getInstance().speak("三", () -> atFinish[0] = SpeechSynthesizer.getSpokenTexts().contains("三") ? 1 : 2);
        assertTrue(AppHost.waitFor(() -> atFinish[0] != 0));
        assertEquals(1, atFinish[0]);
    }
}
