/*
 * Tests the report screen, from choosing a species through to the stored sighting and its failure
 * cases. pickFirstSpecies opens the screen with a given intent, picks the first grid entry and
 * presses submit, which asks for a trainer name; answer fills in that dialog. Results are checked
 * both through toasts and by querying the backend directly.
 */
package com.dorrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrara.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ReportTest extends AppTestBase {

    private static AddLocationActivity pickFirstSpecies(Intent intent) {
        AddLocationActivity activity = Robolectric.buildActivity(AddLocationActivity.class, intent).setup().get();
        // Submit stays hidden until a species is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    private static void answer(String trainerName) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's own view sits in the appcompat custom frame, and the name field is its
        // first child.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(trainerName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ballOpensTheReportScreenWhichStoresTheSightingAtTheFix() throws Exception {
        MainActivity main = openMapAt(fix(-60, -70));
        main.findViewById(R.id.pokeball).performClick();
        // Advances two seconds so work posted by the ball click has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddLocationActivity.class.getName(), intent.getComponent().getClassName());

        AddLocationActivity activity = pickFirstSpecies(intent);
        // The report map opens at the last fix.
        assertEquals(-60, map(activity).getCameraPosition().target.latitude, 1e-9);
        // An empty name is refused with a toast, so submit is pressed again with a real name.
        answer("");
        assertEquals("Trainer name cannot be empty", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.submit).performClick();
        answer("Red");
        waitFor(() -> "Abra added".equals(ShadowToast.getTextOfLatestToast()));
        // A successful submission finishes the screen.
        assertTrue(activity.isFinishing());

        // A 2-degree box around the fix should hold just this sighting, carrying id 63, the fix,
        // the name and this device's id.
        JSONArray found = call("GET", "/submissions?minLatitude=-61&minLongitude=-71&maxLatitude=-59&maxLongitude=-69&limit=10", null).getJSONArray("data");
        assertEquals(1, found.length());
        JSONObject sighting = found.getJSONObject(0);
        assertEquals(63, sighting.getInt("pokemonId"));
        assertEquals(-60, sighting.getDouble("latitude"), 1e-9);
        assertEquals(-70, sighting.getDouble("longitude"), 1e-9);
        assertEquals("Red", sighting.getString("trainerName"));
        assertEquals(app().getDeviceID(), sighting.getString("deviceId"));

        // With the backend stopped, the same submission fails and the screen still finishes.
        backend.stop();
        try {
            AddLocationActivity again = pickFirstSpecies(intent);
            waitFor(() -> "Failed. Try again!".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(again.isFinishing());
        } finally {
            // A fresh backend replaces the stopped one in the shared field, so later tests have
            // one to talk to.
            backend = new Backend(0).useAsProxy();
        }
    }

    @Test
    public void submitFailsWithoutAFixOrWhenTheBackendRefusesIt() throws Exception {
        waitForDevice();
        // No fix has been given in this test, so the submission fails before any request: no
        // /submissions line is logged.
        AddLocationActivity activity = pickFirstSpecies(new Intent());
        answer("Red");
        waitFor(() -> "Failed. Try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("DorraRa").stream().noneMatch(item -> item.msg.contains("/submissions")));

        // A new backend has forgotten this device.
        backend.stop();
        backend = new Backend(0).useAsProxy();
        // This time a fix exists, so the request is sent, and the backend refuses it.
        app().setMyLocation(fix(-60, -70));
        // Clears the earlier failure toast, so the wait below sees only the new one.
        ShadowToast.reset();
        AddLocationActivity again = pickFirstSpecies(new Intent());
        waitFor(() -> "Failed. Try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isFinishing());
    }
}
