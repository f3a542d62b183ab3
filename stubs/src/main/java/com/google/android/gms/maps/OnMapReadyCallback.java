// Stand-in for the Google Maps SDK's OnMapReadyCallback: handed the map once it can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
