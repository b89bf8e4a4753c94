/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps is served only as an AAR):
 * a line that GoogleMap.addPolyline made; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private boolean removed;

    /** Made by GoogleMap.addPolyline, which passes the list of polylines that it keeps. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.remove(this);
        }
    }
}
