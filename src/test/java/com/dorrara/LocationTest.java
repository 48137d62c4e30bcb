/*
 * Checks how the map screen asks for location, onboards the user, reacts to the first fix and
 * re-centres on request. Tests call onRequestPermissionsResult by hand. They first grant the
 * permissions through the shadow, so code that checks them finds them granted.
 */
package com.dorrara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LocationTest extends AppTestBase {
    /**
     * Same order as the request the activity makes, so the array comparison matches.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Test
    public void asksForLocationAndOnboardsOnEachGrantUntilGotIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 0, which the later onRequestPermissionsResult calls
        // reuse.
        assertEquals(0, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        grantLocation();
        activity.onRequestPermissionsResult(0, LOCATION, GRANTED);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A grant also starts location updates, which shows as a registered listener.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Dismissing without the positive button leaves the user not onboarded, so the next grant
        // shows a fresh dialog.
        first.dismiss();

        activity.onRequestPermissionsResult(0, LOCATION, GRANTED);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app().hasOnboarded());

        activity.onRequestPermissionsResult(0, LOCATION, GRANTED);
        // Once onboarded, a grant shows no new dialog, so the latest dialog is still the second.
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstFixCentresBothMapsAndLoadsItsSightings() throws Exception {
        String surge = register("Surge");
        // Both sightings lie 0.001 degrees from the fix, well inside the zoom-16 view, so both are
        // fetched.
        report(surge, 26, -20.001, -30.001);
        report(surge, 100, -19.999, -29.999);
        grantLocation();
        waitForDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap map = map(activity);
        // The report screen's map exists before the fix arrives, so the checks below show that one
        // fix moves both open maps.
        GoogleMap reportMap = map(Robolectric.buildActivity(AddLocationActivity.class).setup().get());

        moveTo(fix(-20, -30));
        assertEquals(-20, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-30, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16, map.getCameraPosition().zoom, 0);
        assertEquals(-20, reportMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18, reportMap.getCameraPosition().zoom, 0);
        // waitFor is needed because the sightings arrive over the network after the fix.
        waitFor(() -> titles(map).equals(Arrays.asList("Raichu", "Voltorb")));
    }

    @Test
    public void locateZoomsBackToTheFixOrAsksForPermission() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.locate).performClick();
        // Without permission the button shows a toast and asks again, which produces a new request
        // object.
        assertEquals("Please allow location access", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        grantLocation();
        activity.onRequestPermissionsResult(0, LOCATION, GRANTED);
        moveTo(fix(-40, -50));
        GoogleMap map = map(activity);
        // The camera moves 1 degree off and out to zoom 12. The button must then bring it back to
        // exactly the fix, at zoom 16.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(-41, -51), 12, 0, 0)));
        activity.findViewById(R.id.locate).performClick();
        assertEquals(-40, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-50, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16, map.getCameraPosition().zoom, 0);
    }
}
