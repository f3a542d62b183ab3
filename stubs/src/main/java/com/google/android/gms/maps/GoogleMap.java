// Stand-in for the Google Maps SDK's GoogleMap, the map that a MapFragment shows. Google Maps is a
// service that is not rebuilt: the map keeps its camera (centre and zoom) and markers, and the
// fragment's view draws them and turns taps into points for the click listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    final List<Marker> markers = new ArrayList<>();
    OnMapClickListener clickListener;
    private View view;

    GoogleMap() {
    }

    void attach(View view) {
        this.view = view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** There is no device position to show on this map, so the layer stays hidden. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(2, Math.min(21, update.zoom));
        }
        redraw();
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        redraw();
        return marker;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
