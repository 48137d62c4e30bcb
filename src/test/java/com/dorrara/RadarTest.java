/*
 * Tests the floating radar. A long press on the map screen's ball starts the RadarWindow service,
 * which puts one overlay window on screen and shows a foreground notification. Robolectric does
 * not run started services by itself. The test therefore feeds queued intents into a service
 * controller it built, and reads overlay windows from the shadow window manager. Each test starts
 * with overlay and location permission granted.
 */
package com.dorrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.ui.Window;

public class RadarTest extends AppTestBase {
    private MainActivity mMain;
    /**
     * Created but not started; intents reach it only through deliver.
     */
    private ServiceController<RadarWindow> mRadar;

    @Before
    public void openMap() {
        // Overlay permission is on by default; one test turns it off to reach the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        grantLocation();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mRadar = Robolectric.buildService(RadarWindow.class).create();
    }

    /** Long-presses the map screen's ball and hands the service what it was sent, as the phone does. */
    private void longPressBall() {
        mMain.findViewById(R.id.pokeball).performLongClick();
        deliver();
    }

    private void deliver() {
        Intent intent;
        // Each started-service intent leaves the queue once read, so draining it leaves none for
        // the next delivery.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            mRadar.withIntent(intent).startCommand(0, 0);
        }
        // One second of main-thread time lets work the service posted run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<Window> windows() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<Window> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            // Only standout Window views count; any other view added to the window manager is
            // skipped.
            if (view instanceof Window) {
                windows.add((Window) view);
            }
        }
        return windows;
    }

    @Test
    public void longPressOpensTheGameAndOneRadarWindowWithItsNotification() {
        // Installs a launcher activity under the game's package name, so the app can find and
        // start it.
        ComponentName game = new ComponentName("com.nianticlabs.pokemongo", "Game");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(game, launcher);

        ShadowSettings.setCanDrawOverlays(false);
        longPressBall();
        // Without overlay permission, the long press opens the overlay settings and adds no
        // window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(mMain).getNextStartedActivity().getAction());
        assertTrue(windows().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);

        longPressBall();
        assertEquals(game, shadowOf(mMain).getNextStartedActivity().getComponent());
        longPressBall();
        // A repeated long press still leaves exactly one window.
        assertEquals(1, windows().size());
        Window window = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The window sits at the top right, with its left edge at the screen width minus its own
        // width; for example 480 - 120 = 360.
        assertEquals(window.getResources().getDisplayMetrics().widthPixels - window.getMeasuredWidth(), params.x);
        assertEquals(0, params.y);
        Notification notification = shadowOf(mRadar.get()).getLastForegroundNotification();
        assertEquals("Tap to dismiss", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firstTapHidesTheHintForGoodAndLaterTapsOpenTheReportScreen() {
        longPressBall();
        View info = windows().get(0).findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The first tap only hides the hint and opens nothing.
        windows().get(0).findViewById(R.id.pokeball).performClick();
        assertEquals(View.GONE, info.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        longPressBall();
        // A new long press keeps the hint hidden, so the first tap's effect outlasts the window.
        assertEquals(View.GONE, windows().get(0).findViewById(R.id.info).getVisibility());
        windows().get(0).findViewById(R.id.pokeball).performClick();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Later taps open the report screen.
        assertEquals(AddLocationActivity.class.getName(), report.getComponent().getClassName());
    }

    @Test
    public void longPressOnTheWindowOrTheNotificationClosesIt() {
        longPressBall();
        windows().get(0).findViewById(R.id.pokeball).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());
        // Long-pressing the window's ball removes the window and stops the service.
        assertTrue(shadowOf(mRadar.get()).isStoppedBySelf());

        longPressBall();
        assertEquals(1, windows().size());
        Notification notification = shadowOf(mRadar.get()).getLastForegroundNotification();
        // Delivers the notification's content intent to the service, as a tap on the notification
        // would, and that closes the window.
        mRadar.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows().isEmpty());
    }
}
