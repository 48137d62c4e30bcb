package com.dorrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsWithItsSpeciesAndScreens() throws Exception {
        assertEquals(151, app().getPokemon().size());
        Pokemon pikachu = app().getPokemon().get(24);
        assertEquals("Pikachu", pikachu.name);
        assertEquals(R.drawable.pokemon25, pikachu.image);
        assertEquals("Farfetch'd", app().getPokemon().get(82).name);
        assertEquals("Mew", app().getPokemon().get(150).name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(map(main));
        assertTrue(((AdView) main.findViewById(R.id.adView)).isLoading());

        AddLocationActivity add = Robolectric.buildActivity(AddLocationActivity.class).setup().get();
        assertNotNull(map(add));
        assertEquals(151, ((RecyclerView) add.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void firstStartRegistersTheDeviceAndLaterStartsReuseIt() throws Exception {
        waitForDevice();
        String deviceId = app().getDeviceId_2();
        assertNotNull(deviceId);

        // A later start: the same preferences, a new process.
        app().loadDeviceID();
        assertEquals(deviceId, app().getDeviceId_2());
    }
}
