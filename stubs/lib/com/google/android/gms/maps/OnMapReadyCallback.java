/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps is served only as an
 * AAR): told when a SupportMapFragment's GoogleMap is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
