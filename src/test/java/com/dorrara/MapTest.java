/*
 * Exercises the map screen against sightings that other trainers report to the backend: which
 * markers show and when they refetch, the info panel, voting, deleting and the species search.
 * Each test places its sightings around its own fix, ten degrees or more from the other tests'
 * fixes. Data left in the shared backend by earlier tests therefore stays out of view. After a
 * camera move, tests advance the main looper 350 ms so the delayed refetch runs.
 */
package com.dorrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class MapTest extends AppTestBase {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Tilt and bearing are zero, so only the target and the zoom change.
     */
    private static void moveCamera(GoogleMap map, double lat, double lon, float zoom) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), zoom, 0, 0)));
    }

    @Test
    public void showsOneMarkerPerSightingInView() throws Exception {
        String ash = register("Ash");
        report(ash, 25, 10.001, 20.001);
        report(ash, 1, 9.999, 19.999);
        // This sighting is 0.05 degrees away, outside the zoom-16 view, so only the two at 0.001
        // degrees show.
        report(ash, 4, 10.05, 20.05);
        MainActivity activity = openMapAt(fix(10, 20));
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(Arrays.asList("Bulbasaur", "Pikachu"), titles(map));

        long renders = renders();
        // Locate moves the camera, which schedules a refetch. Afterwards the titles are unchanged,
        // so a redraw replaces the markers rather than adding to them.
        activity.findViewById(R.id.locate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Comparing with the count taken before the click makes the wait end only once the new
        // fetch has drawn.
        waitFor(() -> renders() > renders);
        assertEquals(Arrays.asList("Bulbasaur", "Pikachu"), titles(map));
    }

    @Test
    public void cameraMoveRefetchesAfter350msDropsFarMarkersAndKeepsZoom() throws Exception {
        String misty = register("Misty");
        report(misty, 7, 30.001, 40.001);
        // These two sightings are 4 degrees north of the fix, out of view until the camera moves
        // there.
        report(misty, 54, 34.001, 40.001);
        report(misty, 120, 34.002, 40.002);
        MainActivity activity = openMapAt(fix(30, 40));
        GoogleMap map = map(activity);
        waitFor(() -> titles(map).equals(Collections.singletonList("Squirtle")));

        moveCamera(map, 34, 40, 8);
        // A requested zoom of 8 comes back as 10.
        assertEquals(10, map.getCameraPosition().zoom, 0);
        // At 349 ms the refetch has not run, so the old marker is still the only one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertEquals(Collections.singletonList("Squirtle"), titles(map));
        // The last millisecond reaches 350 ms and starts the refetch. The refetch drops the
        // now-distant marker and shows the two near the new centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> titles(map).equals(Arrays.asList("Psyduck", "Staryu")));
    }

    @Test
    public void markerTapFillsThePanelAndItsInfoWindowNavigates() throws Exception {
        String brock = register("Brock");
        report(brock, 95, 40.001, 50.001);
        report(brock, 74, 39.999, 49.999);
        MainActivity activity = openMapAt(fix(40, 50));
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 2);

        Marker onix = marker(map, "Onix");
        map.click(onix);
        // The tap fills the panel with the reporter and the time. Delete stays hidden because
        // another device made this report.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
        assertEquals("Onix found by: ", text(activity, R.id.found_by));
        assertEquals("Brock", text(activity, R.id.name));
        assertTrue(text(activity, R.id.time).contains(" at "));
        // With no votes the panel shows 0%.
        assertEquals("0% Helpful | 0 Vote(s)", text(activity, R.id.votes));
        assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());

        map.clickInfoWindow(onix);
        // While no installed activity handles the navigation link, the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Navigation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        // Registers an activity that accepts VIEW intents with the google.navigation scheme, so
        // the same tap now resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        map.clickInfoWindow(onix);
        // The link carries the marker's own coordinates, not the fix at 40,50.
        assertEquals("google.navigation:q=40.001,50.001", shadowOf(activity).getNextStartedActivity().getDataString());

        moveCamera(map, 40, 50, 16);
        // A camera move closes the panel.
        assertEquals(View.GONE, activity.findViewById(R.id.info).getVisibility());
    }

    @Test
    public void votesShowTheBackendsCountsUntilThePanelOpensAgain() throws Exception {
        String gary = register("Gary");
        String eevee = report(gary, 133, 50.001, 60.001);
        String pidgey = report(gary, 16, 49.999, 59.999);
        // Another device downvotes first, so the panel starts at one vote with none helpful.
        call("POST", "/submissions/" + eevee + "/ratings?deviceId=" + register("Tracey"), "{\"rating\":-1}");
        MainActivity activity = openMapAt(fix(50, 60));
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 2);
        View up = activity.findViewById(R.id.upvote);
        View down = activity.findViewById(R.id.downvote);

        map.click(marker(map, "Eevee"));
        assertEquals("0% Helpful | 1 Vote(s)", text(activity, R.id.votes));
        up.performClick();
        // One helpful vote out of two gives 50%; the panel shows the counts the backend sends
        // back.
        waitFor(() -> text(activity, R.id.votes).equals("50% Helpful | 2 Vote(s)"));
        // Voting disables both buttons until the panel is opened again.
        assertFalse(up.isEnabled() || down.isEnabled());

        map.click(marker(map, "Eevee"));
        assertTrue(up.isEnabled() && down.isEnabled());
        down.performClick();
        // Still two votes: this device's downvote takes the place of its upvote, leaving no
        // helpful vote.
        waitFor(() -> text(activity, R.id.votes).equals("0% Helpful | 2 Vote(s)"));
        assertFalse(up.isEnabled() || down.isEnabled());

        // Gary takes his Pidgey back, so a vote on it is refused.
        call("POST", "/submissions/" + pidgey + "/ratings?deviceId=" + gary, "{\"rating\":-1}");
        map.click(marker(map, "Pidgey"));
        // Clears earlier toasts, so any toast seen below comes from this vote.
        ShadowToast.reset();
        up.performClick();
        // A real sleep lets the network thread finish; the refused vote must leave no toast.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void deleteRemovesOnlyOnesOwnSighting() throws Exception {
        waitForDevice();
        // Reported with the app's own device id, so the app treats this sighting as its own.
        String own = report(app().getDeviceID(), 129, 60.001, 70.001);
        report(register("Lance"), 130, 59.999, 69.999);
        MainActivity activity = openMapAt(fix(60, 70));
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 2);

        map.click(marker(map, "Gyarados"));
        // The first sighting tapped belongs to another device and shows no delete button; the
        // second is this device's and shows one.
        assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
        map.click(marker(map, "Magikarp"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());
        activity.findViewById(R.id.delete).performClick();
        waitFor(() -> titles(map).equals(Collections.singletonList("Gyarados")));

        // Asks the backend directly for a 2-degree box around the fix, to show the sighting is
        // gone there and not only from the map.
        JSONArray left = call("GET", "/submissions?minLatitude=59&minLongitude=69&maxLatitude=61&maxLongitude=71&limit=10", null).getJSONArray("data");
        assertEquals(1, left.length());
        assertFalse(own.equals(left.getJSONObject(0).getString("id")));
    }

    @Test
    public void searchShowsOnlyThePickedSpeciesUntilCleared() throws Exception {
        String erika = register("Erika");
        report(erika, 63, 70.001, 80.001);
        // Two sightings of the same species, so the filtered map shows that title twice.
        report(erika, 63, 70.0015, 80.0);
        report(erika, 43, 69.999, 79.999);
        MainActivity activity = openMapAt(fix(70, 80));
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 3);
        ImageView search = (ImageView) activity.findViewById(R.id.search);

        search.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FilterDialog dialog = (FilterDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        ((RecyclerView) dialog.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first grid entry sets the filter to 63, which the app stores and announces with a
        // toast.
        assertEquals("Searching for Abra", ShadowToast.getTextOfLatestToast());
        assertEquals(63, app().getFilter());
        // While a filter is on, the search button shows R.drawable.x.
        assertEquals(R.drawable.x, shadowOf(search.getDrawable()).getCreatedFromResId());
        waitFor(() -> titles(map).equals(Arrays.asList("Abra", "Abra")));
        // The fetch logs its request with pokemonId=63, so the filter goes into the backend query
        // itself.
        assertTrue(ShadowLog.getLogsForTag("DorraRa").stream().anyMatch(item -> item.msg.contains("pokemonId=63")));

        search.performClick();
        assertEquals("Search cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.search, shadowOf(search.getDrawable()).getCreatedFromResId());
        // All three sightings come back once the filter is cleared.
        waitFor(() -> titles(map).equals(Arrays.asList("Abra", "Abra", "Oddish")));
    }
}
