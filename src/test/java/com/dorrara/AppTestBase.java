/*
 * Gives each test class a running backend, plus helpers that play the phone's part and a person's
 * part. Tests usually begin with waitForDevice or openMapAt. openMapAt grants location, opens the
 * map, moves to a fix and waits until both fetches that fix triggers have drawn. register, report
 * and call talk to the backend directly through the proxy, so tests can set up other trainers'
 * sightings for the app to fetch. waitFor and renders let tests keep pace with background work
 * through the main looper and the captured log.
 */
package com.dorrara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.dorrara.backend.Backend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend replacement before the app starts, and drives the host as a person would.
 * TLS on both ends is the JVM's own, as the backend's HTTPS server can't run beside Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    /**
     * Static, so one backend is shared by every subclass run in the same JVM; a test that stops it
     * must store a new one here.
     */
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Created only once; later classes reuse it but still call useAsProxy.
        if (backend == null) {
            backend = new Backend(0);
        }
        backend.useAsProxy();
    }

    static DorraRaApp app() {
        return DorraRaApp.getInstance();
    }

    /** Runs the main thread until the condition holds, while network and render threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of draining the main looper and sleeping 20 ms give a condition about 5
        // seconds before the assertion fails; the sleep lets real network threads progress between
        // drains.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last drain lets callbacks posted during the final sleep run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static void waitForDevice() throws InterruptedException {
        // Tests that read the app's device id, or report with it, call this first.
        waitFor(() -> app().getPrefs().contains("deviceid"));
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void moveTo(Location location) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The shadow hands the fix to registered listeners; idling then runs whatever they posted
        // to the main thread.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the anonymous callback store the map; it stays null if the
        // callback has not run by the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static MainActivity openMapAt(Location fix) throws InterruptedException {
        grantLocation();
        waitForDevice();
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // live before the fix arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        moveTo(fix);
        // The fix's camera move refetches 350 ms later; both fetches end before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        waitFor(() -> renders() == 2);
        return activity;
    }

    /** How many times MainActivity has finished drawing the markers of a fetch. */
    static long renders() {
        // Depends on Logger writing under the "DorraRa" tag, which it does only while the app's
        // logging switch is on.
        return ShadowLog.getLogsForTag("DorraRa").stream().filter(item -> item.msg.startsWith("Shown markers")).count();
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Sorting lets tests compare against a fixed list whatever the marker order. Equal titles
        // are kept, so two sightings of one species give two entries.
        Collections.sort(titles);
        return titles;
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        // Null when no marker has that title.
        return null;
    }

    /** Another trainer's phone registering with the backend; gives its device id. */
    static String register(String trainer) throws Exception {
        // The first POST, with an empty body, creates a device and answers with its id under data;
        // the second POST names its trainer.
        String deviceId = call("POST", "/users", "").getJSONObject("data").getString("deviceId");
        call("POST", "/users?deviceId=" + deviceId, new JSONObject().put("trainerName", trainer).toString());
        return deviceId;
    }

    static String report(String deviceId, int pokemonId, double lat, double lon) throws Exception {
        // Answers with the new sighting's id, which tests use to rate or look up that sighting.
        return call("POST", "/submissions?deviceId=" + deviceId, new JSONObject().put("pokemonId", pokemonId)
                .put("latitude", lat).put("longitude", lon).toString()).getJSONObject("data").getString("id");
    }

    static JSONObject call(String method, String path, String body) throws Exception {
        // Integer.getInteger gives null when the https.proxyPort property is unset, and unboxing
        // that null throws, so the property must be set beforehand.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort")));
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.app-backend.example/api/v1" + path).openConnection(proxy);
        connection.setRequestMethod(method);
        // Only POST writes a body, so GET calls may pass null.
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or above, getInputStream throws, so a refused call shows up as an
        // exception in the test.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
