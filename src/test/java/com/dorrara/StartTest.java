/*
 * Robolectric tests of app start-up: the species list and its images, the two map screens with
 * their ad and species list, and how a device id is registered, kept across starts and asked for
 * again while the backend can't be reached.
 */
package com.dorrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorrara.backend.Backend;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsWithItsSpeciesAndScreens() throws Exception {
        assertEquals(151, app().getPokemon().size());
        // The list is zero-based while the drawable names count from one, so index 24 holds
        // species 25, whose image is pokemon25.
        Pokemon pikachu = app().getPokemon().get(24);
        assertEquals("Pikachu", pikachu.name);
        assertEquals(R.drawable.pokemon25, pikachu.image);
        assertEquals("Farfetch'd", app().getPokemon().get(82).name);
        assertEquals("Mew", app().getPokemon().get(150).name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(map(main));
        // The AdView stub reports loading once loadAd has received a non-null request, so this
        // passes only if the activity asked for an ad.
        assertTrue(((AdView) main.findViewById(R.id.adView)).isLoading());

        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class).setup().get();
        assertNotNull(map(add));
        assertEquals(151, ((RecyclerView) add.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void firstStartRegistersTheDeviceAndLaterStartsReuseIt() throws Exception {
        waitForDevice();
        String deviceId = app().getDeviceID();
        assertNotNull(deviceId);

        // A later start: the same preferences, a new process.
        app().loadDeviceID();
        assertEquals(deviceId, app().getDeviceID());
    }

    @Test
    public void anOfflineStartAsksForADeviceIdAgainLater() throws Exception {
        waitForDevice();
        app().getPrefs().edit().remove("deviceid").commit();
        // Stopping closes the proxy socket and the HTTPS server, so the app's calls can't connect.
        backend.stop();
        try {
            app().loadDeviceID();
            // This is real time, not the main looper's clock, so any request running off the main
            // thread can fail and be logged before the count.
            Thread.sleep(1000);
            // ShadowLog keeps the entries logged so far in this test, so the count also includes
            // any /users call logged before the backend stopped.
            assertEquals(2, ShadowLog.getLogsForTag("DorraRa").stream().filter(item -> item.msg.endsWith("/users with payload ")).count());
        } finally {
            // This sits in finally so that a failed check still leaves a running backend: a new
            // one on a free port, with the proxy settings pointed at it and no devices registered
            // yet.
            backend = new Backend(0).useAsProxy();
        }
        // Runs what is queued on the main looper over the next five seconds of its clock, such as
        // any task posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForDevice();
    }
}
