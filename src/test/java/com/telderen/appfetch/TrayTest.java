/*
 * Tests the floating tray that LauncherService puts on screen, using Robolectric, along with the
 * boot receiver that starts that service. Each test calls startTray with a launch mode: 2 is the
 * "anywhere" mode and 1 is the "home only" mode. startTray stores the mode, starts the service and
 * returns the tray view. The tests then drive that view with touches, activity changes and process
 * lists. They call settle, or poll, until the tray's window x reaches its goal. The shared
 * controller field lets destroyTray end the service after each test, unless the test has already
 * ended it and cleared the field.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.activities.LaunchPreferencesActivity;
import com.telderen.appfetch.receivers.BootReveiver;
import com.telderen.appfetch.services.LauncherService;
import com.telderen.appfetch.storage.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

/**
 * The floating tray and the boot receiver that starts it.
 */
public class TrayTest extends AppHostBase {

    /**
     * Set by startTray and read by destroyTray. A test that destroys the service itself nulls this
     * field so that destroyTray does not destroy it a second time.
     */
    private ServiceController<LauncherService> controller;
    private LauncherService service;

    /**
     * Creates the service and delivers one start command with flags 0 and start id 1, after the
     * mode is stored, so that the service reads the new mode when it starts.
     */
    private View startTray(int mode) {
        Settings.setLaunchPreferences(mode, app);
        controller = Robolectric.buildService(LauncherService.class).create().startCommand(0, 1);
        service = controller.get();
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Takes the newest view added to the window manager as the tray, so this assumes the tray
        // is the last view the service adds during create and start.
        return views.get(views.size() - 1);
    }

    /**
     * Ends the tray's slides, which would otherwise go on into the next test.
     */
    @After
    public void destroyTray() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The tray's window x: 0 is flush with the left edge, and a negative value means it has slid
     * partly or fully off that edge, which the tests treat as hidden.
     */
    private static int x(View tray) {
        return ((WindowManager.LayoutParams) tray.getLayoutParams()).x;
    }

    /**
     * The tray's slide stops within a pixel of its goal.
     */
    private static void assertNear(int expected, int x) {
        // For example, with a goal of 980, an x of 979 or 981 passes and 982 fails.
        assertTrue(x + " is not " + expected, Math.abs(expected - x) < 2);
    }

    /**
     * First moves the paused main looper's clock forward 250 ms and runs what falls due. It then
     * keeps idling for 1.5 s of real time, so that work posted from other threads in that span
     * also runs.
     */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    @Test
    public void anywhereModeShowsATrayThatOpensTheAppAndSnapsToASide() throws Exception {
        View tray = startTray(2);
        // A foreground notification shows the service went into the foreground when it started.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(View.VISIBLE, tray.getVisibility());
        View content = tray.findViewById(R.id.content_container);

        // A down and an up at the same point count as a tap, which opens the categorisation
        // screen.
        touch(content, MotionEvent.ACTION_DOWN, 20, 200);
        touch(content, MotionEvent.ACTION_UP, 20, 200);
        Intent open = shadowOf(service).getNextStartedActivity();
        assertEquals(new ComponentName(app, CategorisationActivity.class), open.getComponent());

        touch(content, MotionEvent.ACTION_DOWN, 20, 200);
        // Moving 280 px before release is a drag, so no screen may open. On release the tray snaps
        // to the nearer side, here the right, where x is the screen width minus the tray width.
        touch(content, MotionEvent.ACTION_MOVE, 300, 220);
        touch(content, MotionEvent.ACTION_UP, 300, 220);
        settle();
        assertNull(shadowOf(service).getNextStartedActivity());
        int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
        assertNear(screenWidth - tray.getWidth(), x(tray));

        // After a turn to landscape, the tray moves to the new right edge at once, so the check is
        // exact and needs no settle.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        int turnedWidth = service.getResources().getDisplayMetrics().widthPixels;
        assertTrue(turnedWidth != screenWidth);
        assertEquals(turnedWidth - tray.getWidth(), x(tray));
    }

    @Test
    public void trayHidesWhileTheAppsOwnScreensAreUpAndStopsOnRequest() throws Exception {
        View tray = startTray(2);
        settle();
        assertNear(0, x(tray));
        // Showing one of the app's own screens must slide the tray off the left edge.
        Robolectric.buildActivity(LaunchPreferencesActivity.class).setup();
        settle();
        assertTrue(x(tray) < 0);

        // A start with the stop_service extra must make the service stop itself.
        service.onStartCommand(new Intent().putExtra("stop_service", true), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void homeModeShowsTheTrayOnlyOnTheHomeScreen() throws Exception {
        // Registers a home-screen app so the service has a launcher package whose process it can
        // look for.
        ComponentName home = new ComponentName("org.sample.home", "org.sample.home.Home");
        packageManager.addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(home, filter);
        View tray = startTray(1);
        settle();
        // No launcher process is running yet, so home mode keeps the tray hidden.
        assertTrue(x(tray) < 0);

        ActivityManager.RunningAppProcessInfo launcher = new ActivityManager.RunningAppProcessInfo("org.sample.home", 1, null);
        launcher.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(launcher));
        // The home check runs on its own schedule, so this polls for up to 8 s. It stops as soon
        // as x reaches -1 or more, within a pixel of the goal.
        long end = System.currentTimeMillis() + 8000;
        while (x(tray) < -1 && System.currentTimeMillis() < end) {
            settle();
        }
        assertNear(0, x(tray));
    }

    @Test
    public void aSecondStartInHomeModeKeepsOneHomeCheck() throws Exception {
        // Counts the checker threads that are still ending from earlier tests, so the check below
        // looks only at the new one.
        long before = homeChecks();
        startTray(1);
        settle();
        controller.startCommand(0, 2);
        // A second start command must not add a second checker thread, so the count rises by
        // exactly one.
        runQueuesUntil(() -> homeChecks() <= before + 1);
        assertEquals(before + 1, homeChecks());
    }

    @Test
    public void aStoppedTrayChecksNoMoreAndNoLongerFollowsTheScreens() throws Exception {
        View tray = startTray(1);
        settle();
        controller.destroy();
        controller = null;
        // Once the service is destroyed, every checker thread must end.
        runQueuesUntil(() -> homeChecks() == 0);
        assertEquals(0, homeChecks());
        int hidden = x(tray);
        // The tray's x stays where it was even though a screen of the app comes and goes, which
        // shows the service no longer follows activity changes.
        Robolectric.buildActivity(LaunchPreferencesActivity.class).setup().pause();
        settle();
        assertEquals(hidden, x(tray));
    }

    /**
     * Counts the live threads named Homechecker across the whole JVM, including any left from
     * other tests.
     */
    private static long homeChecks() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Homechecker")).count();
    }

    @Test
    public void bootStartsTheTrayOnlyWhenALaunchModeIsSet() {
        // With no launch mode stored, boot starts nothing. Once mode 1 is stored, boot starts
        // LauncherService.
        new BootReveiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        Settings.setLaunchPreferences(1, app);
        new BootReveiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LauncherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
