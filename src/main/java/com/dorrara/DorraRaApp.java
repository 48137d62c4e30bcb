/*
 * An application singleton that holds shared state and makes every backend call. onCreate sets the
 * instance, builds the entry list from a comma-separated string resource, and loads the onboarding
 * flag and trainer name from private preferences. It then gets a device id, either from
 * preferences or by POSTing to the users endpoint, retrying every five seconds after a network
 * failure. Each request method builds its URL with Uri.Builder, adds deviceId where needed, and
 * sends the request asynchronously through one OkHttpClient. A location passed to setMyLocation is
 * announced over EventBus as a MyLocationEvent, and submitPokemon reads it later.
 */
package com.dorrara;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLngBounds;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class DorraRaApp extends MultiDexApplication {

    /**
     * The subject of the debug signing certificate. isDebuggable compares each signing certificate
     * against it.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Public and mutable. It starts as true and onCreate replaces it with the result of the
     * signature check.
     */
    public static boolean IS_LOGGING_ENABLED = true;

    /**
     * Set in onCreate. getInstance returns null before that.
     */
    private static DorraRaApp sInstance;
    /**
     * Filled once in onCreate. Ids start at 1 and follow the order of the names in the resource.
     */
    private final List<Pokemon> mPokemon = new ArrayList<>();
    private OkHttpClient client = new OkHttpClient();
    private String mDeviceID;
    private SharedPreferences mPrefs;
    private final String KEY_DEVICE_ID = "deviceid";
    private final String KEY_TRAINER_NAME = "trainer";
    private final String KEY_ONBOARDED = "onboarded";
    private final String URL_USERS = "https://www.app-backend.example/api/v1/users";
    private final String URL_SUBS = "https://www.app-backend.example/api/v1/submissions";
    /**
     * vote fills %s with the submission id.
     */
    private final String URL_VOTE = "https://www.app-backend.example/api/v1/submissions/%s/ratings";
    /**
     * 0 means no filter. Any other value is sent as pokemonId by getPokemonOnMap.
     */
    private int mFilter;
    private Location mMyLocation;
    private boolean mOnboarded;
    private String mTrainerName;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static DorraRaApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        sInstance = this;
        // Logging follows the signing certificate: it is on only when a certificate has the debug
        // subject.
        IS_LOGGING_ENABLED = isDebuggable(this);

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, getString(R.string.flurry_key));

        String[] names = getString(R.string.pokemon_names).split(",");

        MapsInitializer.initialize(getApplicationContext());

        for (int i = 0; i < names.length; i++) {
            // Entry i gets id i+1 and the drawable named "pokemon"+(i+1). For example, the third
            // name gets id 3 and drawable pokemon3. getIdentifier returns 0 when no drawable has
            // that name.
            Pokemon p = new Pokemon(i + 1, getResources().getIdentifier("pokemon" + (i + 1), "drawable", getPackageName()), names[i]);
            mPokemon.add(p);
        }

        // The preferences file is named after the app_name string.
        mPrefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        mOnboarded = mPrefs.getBoolean(KEY_ONBOARDED, false);
        mTrainerName = mPrefs.getString(KEY_TRAINER_NAME, "");
        loadDeviceID();
    }

    /**
     * Uses the stored id if there is one. Otherwise it POSTs an empty body to the users endpoint,
     * reads data.deviceId from the JSON reply and stores it. After a network failure it tries
     * again in 5000 ms on the main looper, and keeps retrying until a response arrives. A reply
     * that cannot be parsed is only printed, with no retry, and mDeviceID keeps its old value.
     */
    public void loadDeviceID() {
        if (mPrefs.contains(KEY_DEVICE_ID)) {
            mDeviceID = mPrefs.getString(KEY_DEVICE_ID, "");
            Logger.d("Device id: " + mDeviceID);
        } else {
            post(URL_USERS, "", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadDeviceID();
                        }
                    }, 5000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject data = new JSONObject(response.body().string());
                        // optString returns "" when deviceId is missing. optJSONObject returns
                        // null when "data" is missing, and the exception that follows is caught
                        // below.
                        mDeviceID = data.optJSONObject("data").optString("deviceId");
                        Logger.d("Device id: " + mDeviceID);
                        // Once the id is stored, later launches take the first branch.
                        mPrefs.edit().putString(KEY_DEVICE_ID, mDeviceID).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * Saves the name in memory and in preferences first, then POSTs {"trainerName": name} with the
     * deviceId query parameter. The caller's callback receives the server's reply.
     */
    public void setTrainerName(String trainerName, Callback callback) {
        mTrainerName = trainerName;
        mPrefs.edit().putString(KEY_TRAINER_NAME, trainerName).apply();

        Uri builtUri = Uri.parse(URL_USERS).buildUpon()
                .appendQueryParameter("deviceId", mDeviceID)
                .build();

        JSONObject data = new JSONObject();
        try {
            data.put("trainerName", mTrainerName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        post(builtUri.toString(), data.toString(), callback);
    }

    public boolean hasOnboarded() {
        return mOnboarded;
    }

    public void setOnboardDone() {
        mOnboarded = true;
        mPrefs.edit().putBoolean(KEY_ONBOARDED, true).apply();
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getTrainerName() {
        return mTrainerName;
    }

    public int getFilter() {
        return mFilter;
    }

    /**
     * POSTs {"rating": type} to the ratings URL of submission subId, with deviceId and
     * includeVotes=1 added as query parameters.
     */
    public void vote(String subId, int type, Callback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("rating", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri builtUri = Uri.parse(String.format(URL_VOTE, subId)).buildUpon()
                .appendQueryParameter("deviceId", mDeviceID)
                .appendQueryParameter("includeVotes", "1")
                .build();

        post(builtUri.toString(), data.toString(), callback);
    }

    /**
     * Asks for submissions inside the box from the southwest corner (min) to the northeast corner
     * (max), with at most 400 results. For example, SW (1.0, 2.0) and NE (3.0, 4.0) give
     * minLatitude=1.0, minLongitude=2.0, maxLatitude=3.0 and maxLongitude=4.0.
     */
    public void getPokemonOnMap(LatLngBounds bounds, Callback callback) {
        Uri builtUri = Uri.parse(URL_SUBS).buildUpon()
                .appendQueryParameter("minLatitude", "" + bounds.southwest.latitude)
                .appendQueryParameter("minLongitude", "" + bounds.southwest.longitude)
                .appendQueryParameter("maxLatitude", "" + bounds.northeast.latitude)
                .appendQueryParameter("maxLongitude", "" + bounds.northeast.longitude)
                .appendQueryParameter("limit", "400")
                .build();

        // The pokemonId parameter is added only when a filter is set.
        if (mFilter != 0) {
            builtUri = builtUri.buildUpon()
                    .appendQueryParameter("pokemonId", "" + mFilter)
                    .build();
        }

        Logger.d("submission url: " + builtUri.toString());
        get(builtUri.toString(), callback);
    }

    public void setFilter(int pokemonId) {
        mFilter = pokemonId;
    }

    /**
     * Sends the id with the last stored location. If building the payload throws,
     * callback.onFailure is called straight away on the caller's thread with a null Call, and no
     * request is made.
     */
    public void submitPokemon(int pokemonId, Callback callback) {
        Uri builtUri = Uri.parse(URL_SUBS).buildUpon()
                .appendQueryParameter("deviceId", mDeviceID)
                .build();

        JSONObject payload = new JSONObject();

        try {
            payload.put("pokemonId", pokemonId);
            payload.put("latitude", mMyLocation.getLatitude());
            payload.put("longitude", mMyLocation.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
            return;
        }

        post(builtUri.toString(), payload.toString(), callback);
    }

    /**
     * enqueue returns at once. OkHttp calls the callback later on its own dispatcher thread.
     */
    public void get(String url, Callback callback) {
        Logger.d("getting " + url);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    public void post(String url, String json, Callback callback) {
        Logger.d("posting to " + url + " with payload " + json);
        // The body is always sent with the JSON media type, even when it is empty, as in
        // loadDeviceID.
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public List<Pokemon> getPokemon() {
        return mPokemon;
    }

    /**
     * Every update is posted on EventBus, and AddLocationActivity re-centres its map when it
     * receives one.
     */
    public void setMyLocation(Location location) {
        mMyLocation = location;
        EventBus.getDefault().post(new MyLocationEvent());
    }

    public Location getMyLocation() {
        return mMyLocation;
    }

    /**
     * Returns true when any signing certificate has the debug subject; the loop stops at the first
     * match. A missing package or an unreadable certificate leaves the result false.
     */
    private boolean isDebuggable(Context ctx) {
        boolean debuggable = false;
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable) break;
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            //debuggable variable will remain false
        }
        return debuggable;
    }
}
