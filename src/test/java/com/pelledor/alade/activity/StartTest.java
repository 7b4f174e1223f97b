/*
 * Tests the launch path: the splash screen requests permissions and then opens the guide on a
 * prepared first run or the main screen later, and the guide's last page hands over to the main
 * screen. No system dialog runs. The permission tests answer the splash's recorded request
 * directly through onRequestPermissionsResult, and use Robolectric shadows to set grants and the
 * rationale flag. started() polls the shadow's queue of started intents and discards those that
 * don't match, so each call uses up the queue up to the intent it returns.
 */
package com.pelledor.alade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.pelledor.alade.AppHost;
import com.pelledor.alade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's permission request, the guide on a first run, the main screen after. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The next screen started (by its class name or action), passing over the others started meanwhile. */
    static Intent started(Activity from, String classOrAction) throws InterruptedException {
        // The one-slot array lets the lambda pass the matching intent back out, since a lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(classOrAction, AppHost.waitFor(() -> {
            // Each poll drains the queue: an intent that doesn't match is dropped for good and no
            // later call can find it.
            while ((next[0] = shadowOf(from).getNextStartedActivity()) != null) {
                // Explicit intents are matched by component class name, implicit ones, such as a
                // settings action, by their action string.
                if (classOrAction.equals(next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName())) return true;
            }
            return false;
        }));
        return next[0];
    }

    @Test
    public void splashOpensTheGuideOnTheFirstRunAndTheMainScreenAfterwards() throws Exception {
        AppHost.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a prepared first run the splash opens the guide and finishes itself.
        GuideActivity guide = AppHost.next(splash, GuideActivity.class);
        assertTrue(splash.isFinishing());
        ((ViewPager) guide.findViewById(R.id.guide_ViewPager)).setCurrentItem(3);
        // The go-to-main button is clicked after paging to index 3, the last of four pages.
        guide.findViewById(R.id.btn_goto_main).performClick();
        AppHost.next(guide, MainActivity.class);

        // A second splash, after the guide has been completed, goes to the main screen; the lookup
        // needs that intent to be among the ones started.
        started(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class.getName());
    }

    @Test
    public void guideShowsItsButtonOnTheLastPageWhereALeftSwipeOpensTheMainScreen() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_ViewPager);
        View button = guide.findViewById(R.id.btn_goto_main);
        for (int page = 0; page < 4; page++) { // the button shows on the last page only, where a short swipe does nothing
            pager.setCurrentItem(page, false);
            assertEquals(page == 3 ? View.VISIBLE : View.GONE, button.getVisibility());
            // On the earlier pages a 200 px left swipe does not leave the guide either.
            swipe(guide, 500, page == 3 ? 490 : 300);
            assertNull(shadowOf(guide).getNextStartedActivity());
        }
        swipe(guide, 500, 500); // a tap
        assertNull(shadowOf(guide).getNextStartedActivity());
        // A 30 px left swipe on the last page is enough, where 10 px was not, so the guide's
        // threshold lies between the two.
        swipe(guide, 500, 470);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide finishes itself as it opens the main screen.
        assertTrue(guide.isFinishing());
    }

    /** From fromX to toX; with no move between when they are equal (a tap). */
    private static void swipe(Activity activity, int fromX, int toX) {
        // All three events share down time 0 and y 400; the move carries event time 10 ms and the
        // up 20 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        // For a tap the move is left out, so only a down and an up reach the activity.
        if (toX != fromX) activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void splashWithoutAllItsPermissionsClosesOrSendsToTheSettings() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only location is granted and every other requested permission is denied, with the
        // rationale flag true, so the user could still be asked again.
        answer(splash, true, Manifest.permission.ACCESS_FINE_LOCATION); // one granted is not enough
        assertEquals(splash.getString(R.string.no_permissions_finish), ShadowToast.getTextOfLatestToast());
        // When permissions are denied but can still be asked for, the splash toasts and finishes.
        assertTrue(splash.isFinishing());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(again, false, null); // denied for good: a dialog leads to the app's system settings
        // The explaining dialog is the latest alert; its positive button opens this app's details
        // page through the settings action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("缺少APP运行所必须权限，请在设置界面开启权限", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(again, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The splash stays open behind the settings page instead of finishing.
        assertFalse(again.isFinishing());
    }

    @Test
    public void splashGrantedInTheSystemDialogOpensTheNextScreenOnce() throws Exception {
        // Unlike the other tests, this one keeps the controller so the lifecycle can be paused and
        // resumed around the answer.
        ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = screen.get();
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The grants are set in the shadow application before the callback, so any later
        // permission check by the splash sees them as well.
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        screen.pause(); // the system dialog in front, all granted there
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission reads as granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        screen.resume();
        // A real second passes, then the main looper runs whatever is queued, so any delayed start
        // has had its chance to happen.
        Thread.sleep(1000); // past the splash's timer
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Exactly one screen started shows that the grant and the resume did not each open the
        // next screen.
        int screens = 0;
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) screens++; // the guide or the main screen, not the system's dialog
        }
        assertEquals(1, screens);
    }

    /** The system's answer to the splash's request: all denied but one, asking again allowed or not. */
    private static void answer(SplashActivity splash, boolean askAgain, String granted) throws InterruptedException {
        // The splash makes its request by itself after setup; the wait makes sure a request is
        // recorded before it is answered.
        assertTrue(AppHost.waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // The rationale flag is set for each permission, so the splash sees the same askAgain
            // answer for all of them.
            shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], askAgain);
            // For example, with granted set to the location permission, that entry becomes
            // PERMISSION_GRANTED and every other entry PERMISSION_DENIED; with null, every entry
            // is denied because equals(null) is false.
            results[i] = request.requestedPermissions[i].equals(granted) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The grant is also made in the shadow application, so a later permission check agrees
        // with the result array.
        if (granted != null) shadowOf(splash.getApplication()).grantPermissions(granted);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
