package com.pelledor.alade.botbackend;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.model2.ContactUploadEvent;
import com.pelledor.alade.settings.FileUtils;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponseHandler {
    /**
     * result_code 1 means success. Any other value, including -1 for a missing code, is failure.
     * Success for an unlisted type is only logged.
     */
    public static void handleUploadResponse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            int resultCode = object.optInt("result_code", -1);
            String type = object.optString("type", "unknown");
            if (resultCode == 1) {
                AppLog.logWarning("Uploading " + type + " success!");
                switch (type) {
                    case "contact":
                        SettingsStore.putLong("LAST_CONTACT_UPDATE_TIME",
                                System.currentTimeMillis());
                        EventBus.getDefault().post(new ContactUploadEvent(true));
                        break;
                    case "app":
                        // Preference and in-memory flag are cleared together so they agree after a
                        // successful app upload.
                        SettingsStore.putBoolean("NEED_UPLOAD_APP", false);
                        AppConfig.needUploadApp = false;
                        SettingsStore.putLong("LAST_APP_UPDATE_TIME",
                                System.currentTimeMillis());
                        break;
                    case "log":
                        // The log file is removed only after the server confirms the upload, so a
                        // failed upload keeps it.
                        if (FileUtils.deleteByPath(AppConfig.appFolderName + AppConfig.logFileName)) {
                            AppLog.logDebug("删除日志文件成功");
                        } else {
                            AppLog.logAndUpload("删除日志文件失败");
                        }
                        break;
                }
            } else {
                switch (type) {
                    case "log":
                        BotSession.reportUploadFailure("Uploading " + type + " failed! details: " + object.optString("details", "unknown"));
                        break;
                    // A failed contact upload posts ContactUploadEvent(true) like a success, then falls
                    // through to log the failure.
                    case "contact":
                        EventBus.getDefault().post(new ContactUploadEvent(true));
                        // falls through
                    default:
                        AppLog.logAndUpload("Uploading " + type + " failed! details: " + object.optString("details", "unknown"));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON skips all state updates; only the error is logged.
            AppLog.logAndUpload("Error happens when handling upload response");
            e.printStackTrace();
        }
    }
}
