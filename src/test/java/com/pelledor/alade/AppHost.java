package com.pelledor.alade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.tts.client.SpeechSynthesizer;
import com.pelledor.alade.speech.MySpeechSynthesizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part of a run under Robolectric: the stub server, the phone's state (permissions
 * granted, a GPS fix, media files the player can open), and the main looper run while the app's
 * own threads answer.
 */
public class AppHost {
    public static final int PORT = 8090;

    /** A GPS fix in Beijing, the first city of the location table. */
    public static void prepare() throws Exception {
        try {
            StubServer.start(PORT);
        } catch (BindException e) {
            // already listening for another test class
        }
        // the served AMap search SDK reaches its web service through the JVM's proxy setting
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Runs the main looper, its clock 100 ms on at each step, until the condition holds, for up to
     * ten seconds of real time.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits for the text to be spoken and the speech to end; whether it was spoken exactly once. */
    public static boolean spokenOnce(String text) throws InterruptedException {
        waitFor(() -> SpeechSynthesizer.getSpokenTexts().contains(text) && !MySpeechSynthesizer.getInstance().isSpeeching());
        return Collections.frequency(SpeechSynthesizer.getSpokenTexts(), text) == 1;
    }

    /** Waits for the activity to start another, and starts that one. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (started[0] == null || !started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + started[0]);
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
