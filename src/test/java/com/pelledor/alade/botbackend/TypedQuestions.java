/*
 * Test helpers for the on-phone answer tests, standing in for the user and the phone around
 * MainActivity. start() registers PhoneData as both the contacts and the calendar provider and
 * builds the main screen. send() and ask() type a question and wait on MessageStore's list for the
 * answer. startedSoFar(), started() and open() read the activities the app launched from
 * Robolectric's queue, and install() and addContact() fill the package manager and the contacts
 * table beforehand. Intents are consumed as they are read, so an intent returned or skipped by one
 * lookup is gone for the next.
 */
package com.pelledor.alade.botbackend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.settings.MessageStore;
import com.pelledor.alade.view.customView.MyTitleBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The user's side of the answer tests: the main screen asked by typing, its chat rows, and the phone's apps, contacts and calendar. */
final class TypedQuestions {

    static MainActivity start() throws Exception {
        AppHost.prepare();
        // Each call builds its own provider instance, so contacts rows and calendar rows sit in
        // separate in-memory databases.
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneData.class, CalendarContract.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the question into the main screen, sends it, and returns the first answer shown after it. */
    static Msg ask(MainActivity main, String question) throws InterruptedException {
        List<Msg> messages = MessageStore.getMessages();
        // Counting starts after the existing messages, so only this question's messages are
        // searched.
        int from = messages.size();
        send(main, question);
        Msg[] answer = new Msg[1];
        assertTrue("no answer to " + question, AppHost.waitFor(() -> {
            for (int i = from; i < messages.size() && answer[0] == null; i++) {
                int type = messages.get(i).getType();
                // The user's own bubble and any time tag before it are skipped; the first other
                // message is taken as the answer.
                answer[0] = type == Msg.Type.TEXT_SEND || type == Msg.Type.TIME_TAG ? null : messages.get(i);
            }
            return answer[0] != null;
        }));
        return answer[0];
    }

    static void send(MainActivity main, String question) {
        // Clicked before every question so that the input bar is in typing mode.
        main.findViewById(R.id.text_input).performClick();
        EditText editText = main.findViewById(R.id.edit_text);
        editText.setText(question);
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The chat list's row of the message, scrolled into view. */
    static View row(MainActivity main, Msg msg) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.msg_list);
        // Adapter positions run one ahead of message indexes; the holder is polled for because
        // scrolling lays out on a later pass.
        int position = MessageStore.getMessages().indexOf(msg) + 1;
        list.scrollToPosition(position);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The intent with this action or for this activity class the app has started, passing over others; null if none yet. */
    static Intent startedSoFar(String actionOrClass) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Matches an implicit intent by its action or an explicit one by its class name;
            // intents passed over are taken off the queue and lost.
            if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    static Intent started(String actionOrClass) throws InterruptedException {
        Intent[] found = new Intent[1];
        // The lambda stores each lookup's result, so the intent found on the poll that succeeds is
        // the one returned.
        assertTrue("not started: " + actionOrClass, AppHost.waitFor(() -> (found[0] = startedSoFar(actionOrClass)) != null));
        return found[0];
    }

    static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // Builds the requested screen from the intent the app started, so the screen sees the same
        // extras.
        return Robolectric.buildActivity(type, started(type.getName())).setup().get();
    }

    /** Installs an app whose activity handles the action (and data scheme or type, when given). */
    static void install(String action, String schemeOrType) throws Exception {
        // One fake activity per action, named after the action within package phone.apps.
        ComponentName app = new ComponentName("phone.apps", "phone.apps." + action);
        IntentFilter filter = new IntentFilter(action);
        // An activity needs CATEGORY_DEFAULT to match the implicit intents that startActivity
        // sends.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A value containing '/' is taken as a MIME type such as text/plain, any other value as a
        // scheme such as content, and null adds no data rule.
        if (schemeOrType != null && schemeOrType.contains("/")) filter.addDataType(schemeOrType);
        else if (schemeOrType != null) filter.addDataScheme(schemeOrType);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static String title(Activity screen) {
        return ((MyTitleBar) screen.findViewById(R.id.title_bar)).getTitle().getText().toString();
    }

    static void addContact(long id, String name, String... numbers) {
        // Writes one data row per number, all under the same contact id and name and typed as
        // mobile; a call with no numbers writes nothing.
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.DISPLAY_NAME, name);
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            // The URI's last segment, data, picks the table in PhoneData.
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    /** The phone's contacts and calendar providers: one SQLite table per path (data, phones, events). */
    public static class PhoneData extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, which lives only as long as this provider instance.
            db = SQLiteDatabase.create(null);
            // Columns carry the names the contract constants use; Phone.NUMBER is data1 and
            // Phone.TYPE is data2.
            db.execSQL("create table data (_id integer primary key, contact_id, display_name, mimetype, data1, data2, data3, data4)");
            // The phones view shows only rows of the phone item type, so queries on
            // Phone.CONTENT_URI, whose last segment is phones, see only numbers.
            db.execSQL("create view phones as select * from data where mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
            db.execSQL("create table events (_id integer primary key, title, dtstart, dtend)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The last path segment names the table or view, so data, phones and events each
            // resolve; any other segment makes SQLite fail on a missing table.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended; ids start at 1 in each new table, and
            // SQLite's -1 on failure would be appended as it is.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting or updating through this provider throws, so the flows under test may only
            // read and insert.
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
