/*
 * Shows a map of user-submitted sightings fetched from a server for the visible area. The user can
 * filter by one species, vote on a sighting or delete their own, start navigation to it, or open a
 * floating overlay window. Location fixes fill mMyLocation, and zoomToMe centres the camera once
 * both a fix and the map exist; the first such placement calls showPokemon. showPokemon fetches
 * sightings inside the visible bounds, parses them into Pokemon objects and hands the list to
 * render, whose background worker adds markers one at a time on the UI thread. mMarkers and
 * mDatabase share submission-id keys, mThreadCount stops outdated render workers, and camera moves
 * are debounced to refetch and prune distant markers.
 */
package com.dorrara;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Zoom used for the first centring and the locate button, and as the minimum zoom when a
     * marker is tapped.
     */
    private final int DEFAULT_ZOOM = 16;
    private LocationManager mLocationManager;
    private ProgressDialog mProgressDialog;
    private GoogleMap mMap;
    /**
     * True until the camera has been placed on the user once, and set again in onPause. While
     * true, zoomToMe jumps instead of animating and then fetches sightings, and every location fix
     * recentres the camera.
     */
    private boolean mResetCamera = true;
    /**
     * Render generation counter, bumped on the UI thread and read by background render workers;
     * volatile so a worker sees the new value on its next check.
     */
    private volatile long mThreadCount = 0;
    private Location mMyLocation;
    /**
     * Latest parsed result list; it is replaced as a whole rather than edited, so a worker holding
     * the old reference keeps a stable list.
     */
    private volatile List<Pokemon> mPokemonOnScreen;
    /**
     * Markers on the map keyed by submission id; mDatabase uses the same keys so a tapped marker
     * can be traced back to its Pokemon.
     */
    private HashMap<String, Marker> mMarkers;
    private HashMap<String, Pokemon> mDatabase;
    /**
     * Marker icons cached by species id, so each drawable resource is turned into a descriptor
     * once.
     */
    private HashMap<Integer, BitmapDescriptor> mBitmaps;
    private View mInfoWindow;
    /**
     * Camera changes since the last marker tap. The tap sets it to 0, so the camera move the tap
     * starts leaves the info panel open, while the next change closes it.
     */
    private int mCameraChangeCount = 0;
    /**
     * Time of the latest camera change; a delayed refetch runs only if no newer change has
     * replaced this value.
     */
    private long mLastMovement;
    /**
     * Empty server responses counted toward the "No response" toast.
     */
    private int mNoResponseCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The map loads asynchronously, so mMap stays null until onMapReady; zoomToMe, showPokemon
        // and render check for null before using it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Ads are initialised with the app id from resources before the banner request is built
        // and loaded.
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mProgressDialog = new ProgressDialog(this);

        final View root = findViewById(R.id.root);
        final ImageView search = (ImageView) findViewById(R.id.search);
        final View pokeball = findViewById(R.id.pokeball);
        mInfoWindow = findViewById(R.id.info);
        View locate = findViewById(R.id.locate);

        final Animation pop = AnimationUtils.loadAnimation(this, R.anim.pop);

        // A filter id of 0 means no filter. The filter lives in the app object, so it can already
        // be set when the activity is created, and the button then starts in its clear state.
        if (DorraRaApp.getInstance().getFilter() != 0) {
            search.setImageResource(R.drawable.x);
        }

        // The search button toggles: with a filter active it clears the filter and refetches;
        // otherwise it opens the species picker.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showInfoWindow(false);

                if (DorraRaApp.getInstance().getFilter() != 0) {
                    view.startAnimation(pop);
                    search.setImageResource(R.drawable.search);
                    DorraRaApp.getInstance().setFilter(0);
                    showPokemon();
                    Toast.makeText(getApplicationContext(), "Search cleared", Toast.LENGTH_SHORT).show();
                } else {
                    FilterDialog dialog = new FilterDialog();
                    dialog.setListener(new PokemonAdapter.OnPokemonClickListener() {
                        @Override
                        public void onClick(Pokemon p) {
                            // stop current thread
                            mThreadCount++;
                            // The map, mMarkers and mDatabase are cleared together so their keys
                            // stay in step. Otherwise render would skip sightings whose ids are
                            // still in mMarkers, and markers for other species would stay on
                            // screen.
                            DorraRaApp.getInstance().setFilter(p.id);
                            Toast.makeText(getApplicationContext(), "Searching for " + p.name, Toast.LENGTH_SHORT).show();

                            mMap.clear();
                            mMarkers.clear();
                            mDatabase.clear();

                            search.setImageResource(R.drawable.x);
                            search.setColorFilter(Color.WHITE);

                            showPokemon();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "");
                }
            }
        });
        // A long press opens another app by package name when it is installed, then replaces any
        // open overlay window with a new one, id 0.
        pokeball.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // On API 23+ without overlay permission this opens the settings screen instead of
                // showing the overlay.
                if (Build.VERSION.SDK_INT >= 23) {
                    boolean canDrawOverlays = Settings.canDrawOverlays(getApplicationContext());
                    if (!canDrawOverlays) {
                        Toast.makeText(getApplicationContext(), "Please allow system overlay permissions to " + getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                        return true;
                    }
                }
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage("com.nianticlabs.pokemongo");
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                }
                // Closing all overlay windows before showing one keeps a single overlay instance.
                StandOutWindow.closeAll(getApplicationContext(), RadarWindow.class);
                StandOutWindow.show(getApplicationContext(), RadarWindow.class, 0);
                return true;
            }
        });
        // With a fix, the ball spins and grows toward the top of the screen, then shrinks away and
        // opens AddLocationActivity. Without a fix it only asks for permission when permission is
        // missing.
        pokeball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mMyLocation != null) {
                    showInfoWindow(false);
                    // Example: a root at y 0 with height 1600 has centre 800; a 100-pixel ball
                    // gives y = -800 + 50 + margin, so the ball rises about 750 pixels less the
                    // margin. Integer division drops odd half pixels from both heights.
                    float rootCenterY = (root.getY() + (root.getHeight() / 2));

                    float y = (-rootCenterY) + (view.getHeight() / 2) + getResources().getDimension(R.dimen.margin_med);

                    zoomToMe(18);
                    view.animate()
                            .translationY(y)
                            .rotation(-1080)
                            .setStartDelay(0)
                            .setDuration(500)
                            .scaleX(1.5f)
                            .scaleY(1.5f)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The listener stays attached, so the end of the shrink
                                    // animation also arrives here; a scale of 0 tells that second
                                    // end apart from the first.
                                    if (view.getScaleX() != 0) {
                                        view.animate()
                                                .rotation(-1368)
                                                .scaleY(0).scaleX(0)
                                                .setStartDelay(128)
                                                .setDuration(250);
                                    } else {
                                        Logger.d("Reporting pokemon");
                                        // The listener is cleared so this reset animation does not
                                        // call back and open the activity again.
                                        view.animate()
                                                .rotation(0)
                                                .translationY(0)
                                                .scaleX(1.0f)
                                                .scaleY(1.0f).setListener(null);
                                        startActivity(new Intent(getApplicationContext(), AddLocationActivity.class));
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                } else {
                    // When permission is already granted but no fix has arrived yet, the tap does
                    // nothing.
                    if (!checkGPSPermission()) {
                        Toast.makeText(getApplicationContext(), "Please allow location access", Toast.LENGTH_SHORT).show();
                        askForGPSPermission();
                    }
                }
            }
        });
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mMyLocation != null) {
                    view.startAnimation(pop);
                    showInfoWindow(false);
                    zoomToMe(DEFAULT_ZOOM);
                } else {
                    if (!checkGPSPermission()) {
                        Toast.makeText(getApplicationContext(), "Please allow location access", Toast.LENGTH_SHORT).show();
                        askForGPSPermission();
                    }
                }
            }
        });

        // Collections are created before start(), because start can reach zoomToMe and
        // showPokemon, whose callbacks use them.
        mPokemonOnScreen = new ArrayList<>();
        mMarkers = new HashMap<>();
        mDatabase = new HashMap<>();
        mBitmaps = new HashMap<>();

        start();
    }

    /**
     * With both permissions, both providers are registered with a minimum of 5 seconds and 5
     * metres between updates. The last known GPS fix, if any, centres the map at once; otherwise
     * the camera waits for the listener.
     */
    private void start() {
        if (checkGPSPermission()) {
            // instant location
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, locationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);
            // Only the GPS provider's cached fix is read, so a device with only a network fix
            // waits for the first callback.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location != null) {
                Logger.d("Found last known location");
                DorraRaApp.getInstance().setMyLocation(location);
                mMyLocation = location;
                zoomToMe(DEFAULT_ZOOM);
            }
        } else {
            // Show rationale and request permission.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                //ask for permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Both branches request permission; the rationale case also shows a toast
                    // first.
                    Toast.makeText(this, "Please allow location access", Toast.LENGTH_SHORT).show();
                    askForGPSPermission();
                } else {
                    //just request the permission
                    askForGPSPermission();
                }
            } else {
                // we already have perm
                mProgressDialog.setMessage("Acquiring location...");
                // Reached when fine location is granted but coarse is not, so checkGPSPermission
                // failed. The dialog stays up until zoomToMe dismisses it.
                mProgressDialog.show();
            }

        }
    }

    private void askForGPSPermission() {
        // Request code 0 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    /**
     * Does nothing until both a fix and the map exist. Both the location path and onMapReady call
     * it, so whichever arrives last performs the placement.
     */
    private void zoomToMe(int zoom) {
        if (mMyLocation != null && mMap != null) {
            mProgressDialog.dismiss();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()))      // Sets the center of the map to location user
                    .zoom(zoom)                   // Sets the zoom
                    .bearing(0)                // Sets the orientation of the camera to north
                    .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                    .build();                   // Creates a CameraPosition from the builder
            // The first placement jumps and triggers the initial fetch. Later placements animate,
            // and the camera-change listener refetches after its debounce.
            if (mResetCamera) {
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                mResetCamera = false;
                showPokemon();
            } else {
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // The location dot is shown, but the built-in button is hidden because the layout has
            // its own locate button.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(true);
        }
    }

    /**
     * Every fix updates the stored location, but the camera follows only while mResetCamera is
     * set, so later movement does not pull the view away from where the user panned.
     */
    LocationListener locationListener = new LocationListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            DorraRaApp.getInstance().setMyLocation(location);
            if (mResetCamera) {
                zoomToMe(DEFAULT_ZOOM);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The bounds are captured when the request is made and reused to filter the results, so
     * sightings outside the view at request time are dropped even if the map has moved since.
     */
    private void showPokemon() {
        if (mMap != null) {
            // The progress bar is hidden by onFailure, by the parse error path, or by render's
            // worker when it finishes.
            showProgressBar(true);
            final LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            DorraRaApp.getInstance().getPokemonOnMap(bounds, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showProgressBar(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read as a string before any checks.
                    String res = response.body().string();
                    // After 5 empty bodies a toast is shown and the count drops by 2, so the next
                    // toast needs 2 more empties. An empty body still falls through to parsing,
                    // which throws and is caught before render, leaving the shown list as it was.
                    if (res.isEmpty()) {
                        mNoResponseCount++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mNoResponseCount >= 5) {
                                    Toast.makeText(getApplicationContext(), "No response from server", Toast.LENGTH_SHORT).show();
                                    mNoResponseCount -= 2;
                                }
                            }
                        });
                    }
                    Logger.d("pokemon radar: " + res);
                    try {
                        // Filled apart and then swapped in, so a render worker never sees it change.
                        final List<Pokemon> onScreen = new ArrayList<>();
                        JSONObject obj = new JSONObject(res);
                        JSONArray arr = obj.optJSONArray("data");

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jsonObject = arr.optJSONObject(i);
                            double lat = Double.parseDouble(jsonObject.optString("latitude"));
                            double lon = Double.parseDouble(jsonObject.optString("longitude"));

                            // Bounds check against the captured viewport, inclusive at all four
                            // edges.
                            if (lat <= bounds.northeast.latitude && lat >= bounds.southwest.latitude &&
                                    lon <= bounds.northeast.longitude && lon >= bounds.southwest.longitude) {
                                String id = jsonObject.optString("id");
                                int pokeId = jsonObject.optInt("pokemonId");
                                int upvotes = jsonObject.optInt("upvotes");
                                int downvotes = jsonObject.optInt("downvotes");
                                long created = jsonObject.optLong("created");
                                String trainerName = jsonObject.optString("trainerName");
                                String deviceId = jsonObject.optString("deviceId");

                                // Species are looked up by pokemonId - 1, so ids are 1-based: id
                                // 25 reads index 24. An id outside the list throws and discards
                                // the whole response through the catch below.
                                Pokemon species = DorraRaApp.getInstance().getPokemon().get(pokeId - 1);
                                // A new Pokemon is built for each sighting, so per-sighting fields
                                // do not change the shared species entry.
                                Pokemon p = new Pokemon(pokeId, species.image, species.name);
                                p.upvotes = upvotes;
                                p.downvotes = downvotes;
                                p.lat = lat;
                                p.lon = lon;
                                p.trainerName = trainerName;
                                p.created = created;
                                p.subId = id;
                                p.deviceId = deviceId;
                                onScreen.add(p);
                            }
                        }
                        // Shuffling spreads the gradual marker additions across the map instead of
                        // following server order.
                        Collections.shuffle(onScreen, new Random(System.nanoTime()));

                        mPokemonOnScreen = onScreen;
                        render();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showProgressBar(false);
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread because callers include network callbacks and render's worker thread.
     */
    private void showProgressBar(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.render_progress);
                v.animate().alpha(show ? 1.0f : 0.0f);
            }
        });
    }

    private void render() {
        // Generation counter: every render bumps it, and a worker stops once the value read here no
        // longer matches. A filter change also bumps it to halt the current worker.
        mThreadCount++;
        final long threadId = mThreadCount;
        // The list reference is read once, so a newer response swapping mPokemonOnScreen does not
        // change the list this worker walks.
        final List<Pokemon> onScreen = mPokemonOnScreen;
        if (mMap != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each sighting is posted to the UI thread separately, with a 15 ms pause
                    // between posts, so markers appear gradually; 100 sightings take about 1.5
                    // seconds.
                    for (int i = 0; i < onScreen.size(); i++) {
                        final Pokemon p = onScreen.get(i);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (p != null) {
                                    // The filter is read when the post runs, not when the worker
                                    // started, so a filter set meanwhile already limits what is
                                    // added. isFiltered is true for every species when no filter
                                    // is set.
                                    final boolean hasFilter = DorraRaApp.getInstance().getFilter() != 0;
                                    final boolean isFiltered = !hasFilter || p.id == DorraRaApp.getInstance().getFilter();

                                    BitmapDescriptor image;
                                    if (mBitmaps.containsKey(p.id)) {
                                        image = mBitmaps.get(p.id);
                                    } else {
                                        image = BitmapDescriptorFactory.fromResource(p.image);
                                        mBitmaps.put(p.id, image);
                                    }

                                    // Submission ids already on the map are skipped, so repeated
                                    // fetches over the same area do not stack duplicate markers.
                                    if (!mMarkers.containsKey(p.subId) && isFiltered) {
                                        Marker m = mMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(p.lat, p.lon))
                                                .title(p.name)
                                                .snippet("Tap to navigate")
                                                .icon(image));

                                        Logger.d("Adding to database: " + p.name);
                                        mDatabase.put(p.subId, p);
                                        mMarkers.put(p.subId, m);
                                    }
                                }
                            }
                        });
                        // The generation is checked after posting, so the sighting just posted is
                        // still added even when a newer render or filter change has started.
                        if (threadId != mThreadCount) {
                            break;
                        }
                        try {
                            Thread.sleep(15);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The progress bar is hidden whether the worker finished or stopped early.
                    showProgressBar(false);
                    Logger.d("Shown markers: " + mMarkers.size());
                }
            });
            thread.start();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are installed first, and zoomToMe at the end covers the case where a fix
        // arrived before the map.
        mMap = googleMap;

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mCameraChangeCount = 0;
                // The zoom never drops below the default: a current zoom of 18 is kept, while 12
                // becomes 16.
                float zoom = (mMap.getCameraPosition().zoom > DEFAULT_ZOOM) ? mMap.getCameraPosition().zoom : DEFAULT_ZOOM;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))      // Sets the center of the map to the marker
                        .zoom(zoom)                   // Sets the zoom
                        .bearing(0)                // Sets the orientation of the camera to north
                        .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                        .build();                   // Creates a CameraPosition from the builder

                // The marker's default info window with title and snippet is opened by hand,
                // because returning true below suppresses the map's default tap handling.
                marker.showInfoWindow();
                showInfoWindow(true);

                // Linear search over all markers to recover the submission id of the tapped
                // marker.
                for (String key : mMarkers.keySet()) {
                    if (mMarkers.get(key).equals(marker)) {

                        final Pokemon p = mDatabase.get(key);
                        ((TextView) findViewById(R.id.found_by)).setText(p.name + " found by: ");
                        ((TextView) findViewById(R.id.name)).setText(p.trainerName);
                        ((TextView) findViewById(R.id.time)).setText(DateFormat.format("M/dd/yyyy 'at' h:mm aa", p.created * 1000));

                        // The delete button appears only for sightings whose stored device id
                        // matches this device's id.
                        if (p.deviceId.equals(DorraRaApp.getInstance().getDeviceID())) {
                            findViewById(R.id.delete).setVisibility(View.VISIBLE);
                            findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Delete sends the same -1 vote as a downvote. A successful
                                    // response removes the marker locally; an error status keeps it.
                                    DorraRaApp.getInstance().vote(p.subId, -1, new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {

                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            response.close();
                                            if (!response.isSuccessful()) {
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mDatabase.remove(p.subId);
                                                    mMarkers.remove(p.subId);
                                                    showInfoWindow(false);
                                                    marker.remove();
                                                    Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            findViewById(R.id.delete).setVisibility(View.GONE);
                        }

                        // Example: 3 upvotes and 1 downvote give total 4 and score 300 / 4 = 75,
                        // shown as "75% Helpful | 4 Vote(s)".
                        int total = p.upvotes + p.downvotes;
                        int score = (int) (((double) p.upvotes * 100) / (double) total);
                        ((TextView) findViewById(R.id.votes)).setText(score + "% Helpful | " + total + " Vote(s)");

                        // The vote listeners are replaced on every tap, so the buttons act on the
                        // sighting shown now rather than on an earlier one.
                        findViewById(R.id.upvote).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DorraRaApp.getInstance().vote(p.subId, 1, new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // On success, parseVoteResponse takes the new counts from
                                        // the body and disables both vote buttons until
                                        // showInfoWindow re-enables them.
                                        final String res = response.body().string();
                                        if (!response.isSuccessful()) {
                                            return;
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Upvoted", Toast.LENGTH_SHORT).show();
                                                parseVoteResponse(p, res);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        findViewById(R.id.downvote).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DorraRaApp.getInstance().vote(p.subId, -1, new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        final String res = response.body().string();
                                        if (!response.isSuccessful()) {
                                            return;
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Downvoted", Toast.LENGTH_SHORT).show();
                                                parseVoteResponse(p, res);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                }

                // Returning true consumes the tap, so only this camera animation runs.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                return true;
            }
        });
        // Returning null from both methods makes the map use its default info window with the
        // marker's title and snippet.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // Tapping the info window starts turn-by-turn navigation to the marker in the Google Maps
        // app, and only when some activity can handle the intent.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Create a Uri from an intent string. Use the result to create an Intent.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        // Debounce: each change records its time and posts a check 350 ms later. Only the task
        // whose time still equals mLastMovement, meaning no later change came in between,
        // refetches and prunes.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition pos) {

                long moveTime = System.currentTimeMillis();
                // The handler is created on the UI thread, so the delayed task runs there and can
                // touch the map and mMarkers.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        if (moveTime == mLastMovement) {
                            showPokemon();

                            // Markers more than 3 degrees of latitude or longitude from the camera
                            // target are removed from the map and from mMarkers. Removal goes
                            // through the iterator so the loop can continue.
                            for (Iterator<Map.Entry<String, Marker>> it = mMarkers.entrySet().iterator(); it.hasNext(); ) {
                                Map.Entry<String, Marker> pair = it.next();
                                Marker m = pair.getValue();
                                if (m.getPosition().latitude < (pos.target.latitude - 3.0) ||
                                        m.getPosition().latitude > (pos.target.latitude + 3.0) ||
                                        m.getPosition().longitude < (pos.target.longitude - 3.0) ||
                                        m.getPosition().longitude > (pos.target.longitude + 3.0)) {
                                    m.remove();
                                    it.remove();
                                }
                            }
                        }
                    }
                }, 350);
                // Assigned after posting; the task reads it 350 ms later, so it still sees this
                // value unless another change follows.
                mLastMovement = moveTime;

                // The first change after a marker tap only raises the count; a second change
                // closes the info panel.
                if (mCameraChangeCount >= 1) {
                    showInfoWindow(false);
                    mCameraChangeCount = 0;
                }
                mCameraChangeCount++;

                // Zooming out below 10 animates back to 10 around the same target, bearing and
                // tilt, which limits how large an area is fetched.
                if (mMap.getCameraPosition().zoom < 10) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(pos.target.latitude, pos.target.longitude))
                            .zoom(10)
                            .bearing(pos.bearing)
                            .tilt(pos.tilt)
                            .build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });


        zoomToMe(DEFAULT_ZOOM);
    }

    /**
     * Reads data.submissionUpvotes and data.submissionDownvotes. A malformed body is only logged,
     * and the buttons stay enabled.
     */
    private void parseVoteResponse(final Pokemon p, String res) {
        try {
            JSONObject obj = new JSONObject(res);
            JSONObject data = obj.getJSONObject("data");
            final int upvotes = data.getInt("submissionUpvotes");
            final int downvotes = data.getInt("submissionDownvotes");
            // Callers are already on the UI thread, where runOnUiThread runs the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.upvote).setAlpha(0.25f);
                    findViewById(R.id.downvote).setAlpha(0.25f);
                    findViewById(R.id.upvote).setEnabled(false);
                    findViewById(R.id.downvote).setEnabled(false);
                    // p is the same object stored in mDatabase, so the new counts also show the
                    // next time the marker is tapped.
                    p.upvotes = upvotes;
                    p.downvotes = downvotes;

                    int total = p.upvotes + p.downvotes;
                    int score = (int) (((double) p.upvotes * 100) / (double) total);
                    ((TextView) findViewById(R.id.votes)).setText(score + "% Helpful | " + total + " Vote(s)");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is raised, but zoomToMe clears it again at once when both a fix and the map
        // exist, moving the camera and refetching. The reset only persists while one of them is
        // missing.
        mResetCamera = true;
        zoomToMe(DEFAULT_ZOOM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device id is loaded before the refetch, because the delete button compares each
        // sighting's device id with it.
        DorraRaApp.getInstance().loadDeviceID();
        showPokemon();
    }

    private void showInfoWindow(boolean show) {
        if (show) {
            mInfoWindow.setVisibility(View.VISIBLE);
        } else {
            mInfoWindow.setVisibility(View.GONE);
        }
        // Every call, whether showing or hiding, re-enables and brightens the vote buttons,
        // undoing what parseVoteResponse did after a vote.
        findViewById(R.id.upvote).setAlpha(1.0f);
        findViewById(R.id.downvote).setAlpha(1.0f);
        findViewById(R.id.upvote).setEnabled(true);
        findViewById(R.id.downvote).setEnabled(true);
    }

    public boolean checkGPSPermission() {
        // Both fine and coarse permission must be granted; start's branching depends on this.
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.d("Location granted");

                    // The onboarding flag is set only when "Got it" is pressed, so closing the
                    // dialog another way shows it again on the next grant.
                    if (!DorraRaApp.getInstance().hasOnboarded()) {
                        View view = getLayoutInflater().inflate(R.layout.layout_onboarding, null);
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setView(view)
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DorraRaApp.getInstance().setOnboardDone();
                                    }
                                }).create();
                        alertDialog.show();
                    }

                    // start() runs again and registers location updates if both permissions are
                    // now held.
                    start();


                } else {
                    Logger.d("Location not granted");
                }
                return;
            }
        }
    }
}
