/*
 * Drives the call and contact-book answers of the main screen under Robolectric. Each test starts
 * MainActivity, registers handlers for the intents it expects, adds phone contacts, then types
 * questions and checks the spoken reply and the intent that was started. The first test has to
 * allow contact upload, through the dialog and then the settings switch, before it asks for an
 * ambiguous name, so its steps only work in this order.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.TypedQuestions.addContact;
import static com.pelledor.alade.botbackend.TypedQuestions.ask;
import static com.pelledor.alade.botbackend.TypedQuestions.install;
import static com.pelledor.alade.botbackend.TypedQuestions.row;
import static com.pelledor.alade.botbackend.TypedQuestions.started;
import static com.pelledor.alade.botbackend.TypedQuestions.startedSoFar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.activity.SettingsActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerCallTest {

    @Test
    public void callPromptsTheContactUploadThenCallsThePickedCandidateUnlessCancelled() throws Exception {
        MainActivity main = TypedQuestions.start();
        // Makes ACTION_CALL on tel: data resolvable, the kind of intent the calls below are
        // checked against.
        install(Intent.ACTION_CALL, "tel");
        addContact(1, "张伟", "13800000001");
        addContact(2, "张敏", "13800000002");
        // The third contact has two numbers; the third step checks that this still calls directly
        // rather than offering candidates.
        addContact(3, "李雷", "13800000003", "13800000004");

        // Contact upload is not yet allowed here, so besides the answer a dialog offering upload
        // appears.
        assertEquals("拨打电话:张伟 。", ask(main, "给张伟打电话").getTextRead());
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.to_upload).performClick();
        TypedQuestions.open(SettingsActivity.class).findViewById(R.id.switch_upload_contact).performClick();
        // Upload counts as done once the stored last update time turns positive; the ambiguous
        // name is only asked after that.
        assertTrue(AppHost.waitFor(() -> SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0L) > 0));

        // A bare surname matches the first two contacts, so the answer is a candidate card with
        // two rows instead of a call, and tapping the second row calls that contact's number.
        Msg candidates = ask(main, "给张打电话");
        assertEquals(Msg.Type.CANDIDATES, candidates.getType());
        ViewGroup rows = row(main, candidates).findViewById(R.id.list_candiate);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        assertEquals("tel:13800000002", started(Intent.ACTION_CALL).getDataString());

        // one contact with two numbers is called at once, with a card to cancel while the call is announced
        assertEquals("拨打电话:李雷 。", ask(main, "打电话给李雷").getTextRead());
        // The list is read live inside the lambda: the wait ends when the last message is the
        // spoken text, and the cancellable call card is then the message before it.
        List<Msg> messages = MessageStore.getMessages();
        assertTrue(AppHost.waitFor(() -> messages.get(messages.size() - 1).getType() == Msg.Type.SpeechText));
        row(main, messages.get(messages.size() - 2)).findViewById(R.id.call_cancel_button).performClick();
        // Waits until the cancel reply has been spoken and speech has stopped, so the check below
        // comes after the announced call would have gone out.
        assertTrue(AppHost.waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains("取消拨打") && !MySpeechSynthesizer.getInstance().isSpeeching()));
        assertNull(startedSoFar(Intent.ACTION_CALL));
    }

    @Test
    public void contactNumberIsFoundAddedAndDeleted() throws Exception {
        MainActivity main = TypedQuestions.start();
        install(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        // Handlers for the insert-contact screen and for content: views, which the add and delete
        // answers start.
        install(Intent.ACTION_VIEW, "content");
        addContact(5, "韩梅梅", "13900000005");

        // Lookup works in both directions, from name to number and from number to name, with the
        // same reply.
        assertEquals("找到联系人 韩梅梅 13900000005", ask(main, "韩梅梅的电话是多少").getTextRead());
        assertEquals("找到联系人 韩梅梅 13900000005", ask(main, "13900000005是谁").getTextRead());
        assertEquals("新建联系人 王芳", ask(main, "添加联系人王芳电话13900000006").getTextRead());
        Intent insert = started(Intent.ACTION_INSERT);
        assertEquals("王芳", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13900000006", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("删除联系人 韩梅梅", ask(main, "删除联系人韩梅梅").getTextRead());
        // Deleting opens the contact's own page, whose URI ends with the id 5 given to addContact.
        assertEquals("content://com.android.contacts/contacts/5", started(Intent.ACTION_VIEW).getDataString());
    }
}
