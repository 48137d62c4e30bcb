/*
 * Lets the user pick an entry from a grid, shows it, and posts it as a submission at the current
 * location through the app singleton. A map next to the grid cannot be zoomed or scrolled, and it
 * is re-centred each time a location event arrives over EventBus. A click on an entry stores it in
 * mSelection and shows the submit view. Submit asks for a trainer name first if none is stored,
 * and calls submit() only after that name request succeeds. The EventBus registration made in
 * onCreate is undone in onDestroy. Network callbacks arrive off the main thread, so any UI work
 * inside them goes through runOnUiThread.
 */
package com.dorrara;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private RecyclerView mRecyclerView;
    private PokemonAdapter mPokemonAdapter;
    /**
     * The entry chosen last in the grid. It stays null until the first click, and the submit view
     * becomes visible only after it is set.
     */
    private Pokemon mSelection;
    /**
     * Set in onMapReady. It stays null until the asynchronous map load finishes, and centerCamera
     * checks for that.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the map starts loading, so location events may arrive early.
        // centerCamera checks mMap, so an event that comes before the map is ready does nothing.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_add_location);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later through onMapReady on this activity.
        mapFragment.getMapAsync(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPokemonAdapter = new PokemonAdapter();
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mPokemonAdapter);

        final ImageView image = (ImageView) findViewById(R.id.image);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop);        // load an animation we want to use on our imageview

        final View submit = findViewById(R.id.submit);

        // Each click replaces the earlier selection and plays the pop animation again.
        mPokemonAdapter.setOnPokemonClickListener(new PokemonAdapter.OnPokemonClickListener() {
            @Override
            public void onClick(Pokemon pokemon) {
                image.setImageResource(pokemon.image);
                image.startAnimation(animation); // start the animation
                mSelection = pokemon;
                submit.setVisibility(View.VISIBLE);
            }
        });

        // One builder is shared by every submit click. Each click that finds no trainer name sets
        // the title, view and button again before create().
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name comes from the app singleton, which loads it from preferences at
                // start-up and uses "" when none is stored.
                if (DorraRaApp.getInstance().getTrainerName().isEmpty()) {

                    builder.setTitle("Trainer Name");

                    final EditText input = new EditText(getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setGravity(Gravity.CENTER);
                    input.setHint("Enter your Trainer Name");
                    input.setHintTextColor(Color.GRAY);
                    input.setTextColor(Color.BLACK);
                    builder.setView(input);

                    // Set up the button
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String trainerName = input.getText().toString();
                            // Empty input only shows a toast. The dialog still closes and nothing
                            // is sent.
                            if (trainerName.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Trainer name cannot be empty", Toast.LENGTH_SHORT).show();
                            } else {
                                // setTrainerName stores the name locally before its request goes
                                // out. A later submit click therefore skips this dialog even if
                                // this request fails.
                                DorraRaApp.getInstance().setTrainerName(trainerName, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Logger.d("trainer call fail");
                                        // OkHttp callbacks run on a background thread, so the
                                        // toast is posted to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Failed. Try again!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // string() consumes the body, so it is read only once,
                                        // here.
                                        Logger.d("trainer call success: " + response.body().string());
                                        // submit() wraps its own work in runOnUiThread, so it can
                                        // be called from this background callback.
                                        submit();
                                    }
                                });
                            }
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Shows the keyboard as soon as the dialog opens.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();

                } else {
                    submit();
                }
            }
        });
    }

    /**
     * Shows a progress dialog and sends the id of mSelection with the stored location. Both
     * outcomes dismiss the dialog, show a toast and finish the activity. All the work runs in
     * runOnUiThread, so any thread may call this method.
     */
    private void submit() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog dialog = new ProgressDialog(AddLocationActivity.this);
                dialog.setMessage("Adding " + mSelection.name + "...");
                dialog.show();
                DorraRaApp.getInstance().submitPokemon(mSelection.id, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Failed. Try again!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is not used, so it is closed at once. The status code can still
                        // be read after close.
                        response.close();
                        if (!response.isSuccessful()) {
                            // A response that is not successful goes down the same failure path.
                            // For example, a 500 becomes IOException("HTTP 500") and ends with the
                            // "Failed. Try again!" toast and finish().
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        Logger.d("Successful submission");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), mSelection.name + " added", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * DorraRaApp.setMyLocation posts this event on every location update, and each one re-centres
     * the map.
     */
    @Subscribe
    public void onEvent(MyLocationEvent event) {
        Logger.d("Changed location");
        centerCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register call in onCreate, so the bus no longer delivers events to this
        // activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Does nothing until the map is ready. After that it jumps to the stored location without
     * animation, at zoom 18, facing north, with no tilt.
     */
    private void centerCamera() {
        if (mMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(DorraRaApp.getInstance().getMyLocation().getLatitude(),
                            DorraRaApp.getInstance().getMyLocation().getLongitude()))
                    .zoom(18)
                    .bearing(0)
                    .tilt(0)
                    .build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            // With zoom and scroll gestures off, the view stays where centerCamera puts it.
            mMap.getUiSettings().setZoomGesturesEnabled(false);
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            // setMyLocationEnabled throws SecurityException when location permission is not
            // granted. The catch below turns any exception in this block into a "Please try again"
            // toast.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Centres right away, because a location may already have been stored before the map
            // loaded.
            centerCamera();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
