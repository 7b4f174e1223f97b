package com.pelledor.alade.botbackend;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.SparseArray;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model.Contact;
import com.pelledor.alade.model2.ContactUploadEvent;
import com.pelledor.alade.util.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads to the upload server: POST {serverBaseUrl}upload with {device_id, type, data}. Each
 * reply, or a failure written as one, goes to UploadResponseHandler.
 */
public class BotConnector {

    /**
     * Enabling reads the contacts on a worker thread, posting its progress as ContactUploadEvent(percent),
     * and uploads them.
     */
    public static void setContactUploadEnabled(boolean enabled) {
        if (!enabled) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SparseArray<Contact> contacts = readContacts();
                JSONArray records = new JSONArray();
                for (int i = 0; i < contacts.size(); i++) {
                    records.put(contacts.valueAt(i).toJsonObject());
                }
                upload("contact", records);
            }
        }).start();
    }

    /**
     * data is a JSONArray of records, or the log text.
     */
    static void upload(final String type, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", AppConfig.deviceSerial).put("type", type).put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.postJson(AppConfig.serverBaseUrl + "upload", json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                JSONObject failure = new JSONObject();
                try {
                    failure.put("result_code", 0).put("type", type).put("details", e.toString());
                } catch (JSONException ignored) {
                }
                UploadResponseHandler.handleUploadResponse(failure.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                UploadResponseHandler.handleUploadResponse(response.body().string());
            }
        });
    }

    private static SparseArray<Contact> readContacts() {
        SparseArray<Contact> contacts = new SparseArray<>();
        Cursor cursor = AppConfig.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA4},
                null, null, null);
        if (cursor == null) {
            return contacts;
        }
        int count = cursor.getCount();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            Contact contact = contacts.get(id);
            if (contact == null) {
                contact = new Contact(id, cursor.getString(1));
                contacts.put(id, contact);
            }
            String value = cursor.getString(3);
            switch (cursor.getString(2)) {
                case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                    contact.addNumber(value, CommonDataKinds.Phone.getTypeLabel(AppConfig.appContext.getResources(),
                            cursor.getInt(4), cursor.getString(5)).toString());
                    break;
                case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                    contact.addEmail(value);
                    break;
                case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                    contact.addAddress(value);
                    break;
                case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                    contact.addWebsite(value);
                    break;
                case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                    contact.setCompany(value);
                    contact.setJob(cursor.getString(6));
                    break;
            }
            EventBus.getDefault().post(new ContactUploadEvent((cursor.getPosition() + 1) * 100 / count));
        }
        cursor.close();
        return contacts;
    }
}
