/*
 * Checks the app's upload round trips with the stub server: the installed-app list, the log file,
 * and how replies of each type update stored state. uploads() reads each body the stub server
 * received on its upload path and keeps those whose JSON type field matches. The first two tests
 * run the real startup and wait for the server to have the data. The third feeds hand-written
 * replies straight into UploadResponseHandler and checks settings, AppConfig flags and the log
 * file after each one.
 */
package com.pelledor.alade.botbackend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.AppHost;
import com.pelledor.alade.activity.MainActivity;
import com.pelledor.alade.settings.SettingsStore;
import com.pelledor.alade.util.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadResponseHandlerTest {

    private static List<String> uploads(String type) {
        // Matches the literal text "type":"<type>", so a body only counts if that field has no
        // spaces around its colon.
        return StubServer.received("upload").stream().filter(s -> s.contains("\"type\":\"" + type + "\"")).collect(Collectors.toList());
    }

    @Test
    public void installedAppGoesUpInTheNextAppListUpload() throws Exception {
        AppHost.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first startup uploads the app list exactly once and then clears needUploadApp.
        assertTrue(AppHost.waitFor(() -> uploads("app").size() == 1 && !AppConfig.needUploadApp));
        PackageInfo calculator = new PackageInfo();
        calculator.packageName = "com.example.calculator";
        calculator.applicationInfo = new ApplicationInfo();
        calculator.applicationInfo.packageName = calculator.packageName;
        calculator.applicationInfo.nonLocalizedLabel = "计算器";
        // Installing only changes the package manager; the broadcast sent next is what tells the
        // app.
        shadowOf(AppConfig.appContext.getPackageManager()).installPackage(calculator);
        // without its package: data, which Robolectric's filters for manifest receivers (actions only) would not match
        AppConfig.appContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        // The receiver marks the list as stale; nothing more is uploaded until a screen is set up
        // again.
        assertTrue(AppHost.waitFor(() -> AppConfig.needUploadApp));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> uploads("app").size() == 2 && !AppConfig.needUploadApp));
        // The second upload includes the new app's label, which the first one, sent before the
        // install, lacked.
        assertTrue(uploads("app").get(1).contains("计算器"));
        assertFalse(uploads("app").get(0).contains("计算器"));
    }

    @Test
    public void logIsUploadedAndItsFileDroppedOnceTheServerHasIt() throws Exception {
        AppHost.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Logging waits until the backend connection is active.
        assertTrue(AppHost.waitFor(() -> BotBackendManager.isActive()));
        File log = new File(AppConfig.appFolderName + AppConfig.logFileName);
        AppLog.logAndUpload("播放出错：%s", "稻香.wav");
        assertTrue(AppHost.waitFor(() -> uploads("log").stream().anyMatch(s -> s.contains("播放出错：稻香.wav"))));
        // The log file is deleted only after the server's reply, so its removal is waited for
        // separately.
        assertTrue(AppHost.waitFor(() -> !log.exists()));
    }

    @Test
    public void repliesPerTypeKeepWhatFailedToGoUp() throws Exception {
        BotBackendManager.setActive(false);
        File log = new File(AppConfig.appFolderName + AppConfig.logFileName);
        UploadResponseHandler.handleUploadResponse("{\"result_code\":1,\"type\":\"contact\",\"details\":\"received 2 records\"}");
        // A successful contact reply stores a nonzero last-update time.
        assertTrue(SettingsStore.getLong("LAST_CONTACT_UPDATE_TIME", 0L) > 0);
        AppConfig.needUploadApp = true;
        // A failed app reply, with result_code 0, leaves the flag set so that the list goes up
        // again later.
        UploadResponseHandler.handleUploadResponse("{\"result_code\":0,\"type\":\"app\",\"details\":\"data is missing or empty\"}");
        assertTrue(AppConfig.needUploadApp);
        UploadResponseHandler.handleUploadResponse("{\"result_code\":1,\"type\":\"app\"}");
        assertFalse(AppConfig.needUploadApp);
        // Success clears both the in-memory flag and the saved NEED_UPLOAD_APP setting; the
        // default of true makes a missing setting fail the check.
        assertFalse(SettingsStore.getBoolean("NEED_UPLOAD_APP", true));
        UploadResponseHandler.handleUploadResponse("{\"result_code\":0,\"type\":\"log\",\"details\":\"timeout\"}");
        // A failed log upload appends the failure and its details to the log file, which is kept.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Uploading log failed! details: timeout"));
        UploadResponseHandler.handleUploadResponse("{\"result_code\":1,\"type\":\"log\"}");
        // A successful log reply deletes the file.
        assertFalse(log.exists());
    }
}
