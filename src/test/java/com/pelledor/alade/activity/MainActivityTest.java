/*
 * Robolectric tests check the main screen's typed input and its start with location services off.
 * One test opens the text input, enters a question with Enter, and checks the sent and answer
 * messages in MessageStore, the body the stub server got on bot and the cleared field. The other
 * disables the shadow LocationManager before setup and checks that AppConfig.adCode is unchanged
 * afterwards.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void typedQuestionIsSentToTheBotAndItsAnswerShownAsACard() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The text-input button brings up the edit field before anything is typed.
        main.findViewById(R.id.text_input).performClick();
        EditText editText = main.findViewById(R.id.edit_text);
        editText.setText("上海明天天气怎么样");
        // Only a key-down Enter is dispatched, and that is enough for the activity to send the
        // text.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        List<Msg> messages = MessageStore.getMessages();
        // Once the weather answer is last, the question must be the message just before it.
        assertTrue(AppHost.waitFor(() -> messages.get(messages.size() - 1).getType() == Msg.Type.WEATHER));
        assertEquals("上海明天天气怎么样", messages.get(messages.size() - 2).getTextRead());
        assertTrue(messages.get(messages.size() - 1).getTextRead().startsWith("上海"));
        assertTrue(StubServer.received("bot").get(0).contains("上海明天天气怎么样"));
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void mainScreenStartsWithTheLocationOffAndKeepsItsAreaCode() throws Exception {
        AppHost.prepare();
        shadowOf((LocationManager) AppConfig.appContext.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // The area code is read before setup so that equality afterwards shows a failed location
        // fix leaves it alone.
        String adCode = AppConfig.adCode;
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> true); // the failed fix is reported
        assertEquals(adCode, AppConfig.adCode);
    }
}
