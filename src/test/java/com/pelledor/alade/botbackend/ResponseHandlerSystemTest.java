/*
 * Drives the app's on-phone actions end to end: each test starts the main screen through
 * TypedQuestions, types a question, and checks both the answer's text and the intent, volume,
 * setting or provider row the answer produced. Apps that handle alarm, calendar, launcher or
 * settings actions are installed into Robolectric's package manager before the question, so that
 * started() can find the intent the app fired. The calendar test also writes an event straight
 * into the PhoneData provider, so that a cancel request has something to find.
 */
package com.pelledor.alade.botbackend;

import static com.pelledor.alade.botbackend.TypedQuestions.ask;
import static com.pelledor.alade.botbackend.TypedQuestions.install;
import static com.pelledor.alade.botbackend.TypedQuestions.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.activity.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

// The app reads the installed apps once per process (IntentUtils), so the launch test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerSystemTest {

    @Test
    public void clockAlarmIsSetShownCancelledAndTimed() throws Exception {
        // A fresh main screen for this test; start() also registers PhoneData for contacts and
        // calendar, so the provider tables begin empty.
        MainActivity main = TypedQuestions.start();
        // No alarm app is installed yet, so the answer still reads as done while a toast reports
        // the missing app; the wait polls until that toast is the latest one.
        assertEquals("好的，已为您设置明天07:00的闹钟", ask(main, "明天早上7点叫我起床").getTextRead());
        assertTrue(AppHost.waitFor(() -> "您没有安装闹钟应用".equals(ShadowToast.getTextOfLatestToast())));
        // One handler each for set, show, dismiss and timer; passing null gives them no data rule,
        // so they match on action alone.
        for (String action : new String[]{AlarmClock.ACTION_SET_ALARM, AlarmClock.ACTION_SHOW_ALARMS, AlarmClock.ACTION_DISMISS_ALARM, AlarmClock.ACTION_SET_TIMER}) {
            install(action, null);
        }
        // The weekly alarm at half past eight comes back as hour 8, minute 30 and a day list
        // holding only Calendar.MONDAY.
        ask(main, "每周一早上8点半的闹钟");
        Intent set = started(AlarmClock.ACTION_SET_ALARM);
        assertEquals(8, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals(Arrays.asList(Calendar.MONDAY), set.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        ask(main, "查看我的闹钟");
        started(AlarmClock.ACTION_SHOW_ALARMS);
        // Cancelling echoes only the time, and the dismiss intent carries hour 7 from the
        // question.
        assertEquals("好的，已为您取消07:00的闹钟", ask(main, "取消明天早上7点的闹钟").getTextRead());
        assertEquals(7, started(AlarmClock.ACTION_DISMISS_ALARM).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals("好的，开始5分钟倒计时", ask(main, "倒计时5分钟").getTextRead());
        // Five minutes go into EXTRA_LENGTH as seconds: 5 × 60 = 300.
        assertEquals(300, started(AlarmClock.ACTION_SET_TIMER).getIntExtra(AlarmClock.EXTRA_LENGTH, -1));
    }

    @Test
    public void scheduleIsSetShownAndCancelled() throws Exception {
        MainActivity main = TypedQuestions.start();
        // Calendar inserts and views use content: URIs, so both handlers filter on that scheme.
        install(Intent.ACTION_INSERT, "content");
        install(Intent.ACTION_VIEW, "content");
        // Expected start is tomorrow at 15:00:00.000 in the default time zone. Milliseconds are
        // zeroed on their own line because set() with six fields leaves them as they were.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 15, 0, 0);
        at.set(Calendar.MILLISECOND, 0);

        assertEquals("好的，已为您添加日程：明天15:00 开会", ask(main, "提醒我明天下午3点开会").getTextRead());
        Intent insert = started(Intent.ACTION_INSERT);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("开会", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(at.getTimeInMillis(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        ask(main, "查看明天的日程");
        // Viewing a day opens the calendar at a time URI; the millisecond suffix after it is not
        // checked.
        assertTrue(started(Intent.ACTION_VIEW).getDataString().startsWith("content://com.android.calendar/time/"));

        // An hour-long event (3,600,000 ms) at the spoken time, written straight into the
        // PhoneData events table; as the first row of a new table it gets _id 1.
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "开会");
        event.put(CalendarContract.Events.DTSTART, at.getTimeInMillis());
        event.put(CalendarContract.Events.DTEND, at.getTimeInMillis() + 3600000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        ask(main, "取消明天下午3点的日程");
        // Cancelling finds that event by its time and opens it by id, 1, in the calendar app.
        assertEquals("content://com.android.calendar/events/1", started(Intent.ACTION_VIEW).getDataString());
    }

    /**
     * Its name sorts first under NAME_ASCENDING, so this package is installed before any other
     * test makes the app read the app list; renaming the method could change that order.
     */
    @Test
    public void appIsLaunchedByItsName() throws Exception {
        // A package labelled 微信 with one activity that answers MAIN/LAUNCHER, so the launch intent
        // resolves to Home; the screen is started only after it is installed.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "微信";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(chat);
        ComponentName home = new ComponentName(chat.packageName, "com.example.chat.Home");
        packages.addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(home, launcher);
        MainActivity main = TypedQuestions.start();

        assertEquals("正在为您打开微信", ask(main, "打开微信").getTextRead());
        assertEquals(home, started(Intent.ACTION_MAIN).getComponent());
        // A name with no installed package gets the not-found answer, with the name echoed after
        // it.
        assertEquals("很抱歉，没有找到应用 支付宝", ask(main, "打开支付宝").getTextRead());
    }

    @Test
    public void phoneSettingsAreChanged() throws Exception {
        MainActivity main = TypedQuestions.start();
        install(Settings.ACTION_BLUETOOTH_SETTINGS, null);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 7, so a single raise can be checked as 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        assertEquals("好的，已为您调高音量", ask(main, "把音量调大一点").getTextRead());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Muting gets the missing-permission answer here, and the text must match exactly,
        // including its comma and full stop.
        assertEquals("缺少相关权限,请允许后重试。", ask(main, "静音").getTextRead());
        // Brightness starts at 100, and one raise leaves it at 135, which is 35 higher.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        assertEquals("好的，已为您调高亮度", ask(main, "屏幕太暗了").getTextRead());
        assertEquals(135, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("好的，已为您关闭WiFi", ask(main, "关闭wifi").getTextRead());
        // The answer switches Wi-Fi off itself, since WifiManager then reports it disabled.
        assertFalse(((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals("好的，已为您打开蓝牙", ask(main, "打开蓝牙").getTextRead());
        // Bluetooth instead opens the settings screen installed at the start of the test.
        started(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Mobile data and airplane mode only get an explanation to switch them by hand; no intent
        // is checked for them.
        assertEquals("由于android系统安全机制，无法自动开启移动网络，请手动开启", ask(main, "打开移动数据").getTextRead());
        assertEquals("由于android系统安全机制，无法自动开启飞行模式，请手动开启", ask(main, "打开飞行模式").getTextRead());
    }
}
