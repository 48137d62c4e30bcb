/*
 * Stand-in for Google Maps' GoogleMap: Play services, which draws the real map, can't run here.
 * It keeps the camera, the markers and the listeners, works out the visible region from the
 * camera and the map view's size, and draws nothing. click and clickInfoWindow do what a tap on
 * a drawn marker or its info window would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /** Width in dp that the whole world spans at zoom 0. */
    private static final double WORLD_DP = 256;

    private final SupportMapFragment mFragment;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * The adapter is dropped, so no custom info window is built as it would be on the real map.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.position;
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Projection getProjection() {
        View view = mFragment.getView();
        double width = view == null ? 0 : view.getWidth();
        double height = view == null ? 0 : view.getHeight();
        double density = mFragment.getResources().getDisplayMetrics().density;
        // This is a flat estimate from zoom, density and view size that ignores tilt and bearing,
        // unlike the real projection. A view that has not been laid out gives a zero-size region
        // at the target.
        double degreesPerPixel = 360 / (WORLD_DP * density * Math.pow(2, mCamera.zoom));
        double halfLng = width / 2 * degreesPerPixel;
        double halfLat = height / 2 * degreesPerPixel * Math.cos(Math.toRadians(mCamera.target.latitude));
        LatLng target = mCamera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfLat, target.longitude - halfLng),
                new LatLng(target.latitude + halfLat, target.longitude + halfLng))));
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /**
     * This is not in the real API. It stands in for a tap and ignores the listener's result, so
     * neither the default centring nor the info window that the real map shows follows.
     */
    public void click(Marker marker) {
        if (mOnMarkerClickListener != null) {
            mOnMarkerClickListener.onMarkerClick(marker);
        }
    }

    public void clickInfoWindow(Marker marker) {
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
