/*
 * Tests SMS sending from typed questions: the answer repeats the contact, number and text and asks
 * for confirmation, a yes sends through SmsManager, and a no or a second unclear answer cancels.
 * Robolectric's ShadowSmsManager records the last text sent, so each check reads
 * getLastSentTextMessageParams after the step that should send. A dual-SIM test picks the second
 * subscription through AppConfig.firstSim and checks that the sent-status receiver is gone once
 * the status has arrived.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.TypedQuestions.addContact;
import static com.pelledor.alade.botbackend.TypedQuestions.ask;
import static com.pelledor.alade.botbackend.TypedQuestions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.android.internal.telephony.ISms;
import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.SettingsActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerSmsTest {

    /** The phone's SMS service, which Robolectric leaves out: SmsManager.divideMessage asks it for the SIM to send from. */
    private static ShadowSmsManager smsService() {
        // The proxy answers asBinder with a new Binder so the service can be registered, every
        // int-returning call with 1, every boolean call with false, and anything else with null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        // The default manager's shadow, which records what was sent.
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void messageIsSentAfterTheUserConfirmsItOrToTheCandidatePicked() throws Exception {
        MainActivity main = TypedQuestions.start();
        ShadowSmsManager sms = smsService();
        addContact(1, "张伟", "13800000001");
        addContact(2, "张敏", "13800000002");

        assertEquals("发送短信 张伟:13800000001内容为:晚上一起吃饭。是否确认发送？", ask(main, "给张伟发短信说晚上一起吃饭").getTextRead());
        // Nothing is sent before the user confirms.
        assertNull(sms.getLastSentTextMessageParams());
        // The confirmed reply differs from the question: a space before the number, and no closing
        // question.
        assertEquals("发送短信 张伟 13800000001内容为:晚上一起吃饭。", ask(main, "是的").getTextRead());
        assertEquals("13800000001", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("晚上一起吃饭", sms.getLastSentTextMessageParams().getText());

        // Turning on contact upload lets an ambiguous name give a candidate card, as in the call
        // test.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.switch_upload_contact).performClick();
        assertTrue(AppHost.waitFor(() -> SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0L) > 0));
        Msg candidates = ask(main, "给张发短信说明天见");
        assertEquals(Msg.Type.CANDIDATES, candidates.getType());
        ViewGroup rows = row(main, candidates).findViewById(R.id.list_candiate);
        // Picking the second candidate sends at once, with no confirmation step.
        rows.getChildAt(1).performClick();
        assertEquals("13800000002", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("明天见", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void messageGoesOutOnTheSimChosenAndItsStatusIsHeardOnce() throws Exception {
        MainActivity main = TypedQuestions.start();
        smsService();
        addContact(1, "张伟", "13800000001");
        // two SIMs, the second chosen
        shadowOf(main.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        shadowOf(main.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        TelecomManager telecom = main.getSystemService(TelecomManager.class);
        // Each subscription also gets an enabled calling account whose id is the subscription id
        // as text.
        for (String sim : new String[]{"11", "12"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("phone", "sim"), sim);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, sim).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
        }
        // With this false the second SIM is used, so the sent text is read from the manager for
        // subscription 12.
        AppConfig.firstSim = false;

        ask(main, "给张伟发短信说你好");
        ask(main, "是的");
        ShadowSmsManager second = shadowOf(SmsManager.getSmsManagerForSubscriptionId(12));
        assertEquals("你好", second.getLastSentTextMessageParams().getText());
        // once its status has come, no receiver is left to hear the next message's status again
        second.getLastSentTextMessageParams().getSentIntent().send();
        AppHost.waitFor(() -> true);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SENT_SMS_ACTION")).size());
    }

    @Test
    public void confirmationIsCancelledByNoOrBySecondWrongAnswer() throws Exception {
        MainActivity main = TypedQuestions.start();
        ShadowSmsManager sms = smsService();
        addContact(1, "张伟", "13800000001");

        ask(main, "给张伟发短信说你好");
        // A plain no cancels at once.
        assertEquals("取消发送", ask(main, "不发").getTextRead());
        ask(main, "给张伟发短信说你好");
        assertEquals("选择错误,请选择确认或者取消", ask(main, "好吧").getTextRead());
        // The first unclear answer asks again; the second cancels.
        assertEquals("选择错误,取消发送", ask(main, "随便").getTextRead());
        // the confirmation is over: the next words go to the bot again
        assertEquals(Msg.Type.WEATHER, ask(main, "北京天气怎么样").getType());
        ask(main, "给张伟发短信说你好");
        assertEquals("选择错误,请选择确认或者取消", ask(main, "好吧").getTextRead());
        // After one unclear answer, a yes still sends.
        assertEquals("发送短信 张伟 13800000001内容为:你好。", ask(main, "确定").getTextRead());
        assertEquals("你好", sms.getLastSentTextMessageParams().getText());
        // each confirmation allows one wrong answer again
        ask(main, "给张伟发短信说再见");
        assertEquals("选择错误,请选择确认或者取消", ask(main, "好吧").getTextRead());
        assertEquals("取消发送", ask(main, "取消").getTextRead());
        // Cancelled, so the last sent text is still the one from the earlier confirmation.
        assertEquals("你好", sms.getLastSentTextMessageParams().getText());
    }
}
