/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps is served only as an AAR): a
 * marker that GoogleMap.addMarker made; it keeps its options and tag, and remove() takes it off
 * its map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean draggable;
    private boolean visible = true;
    private boolean infoWindowShown;
    private boolean removed;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes the list of markers that it keeps. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.draggable = options.draggable;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Opens the info window; with no map drawn, this only marks it as shown. */
    public void showInfoWindow() {
        if (!removed && visible) {
            infoWindowShown = true;
        }
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            owner.remove(this);
        }
    }
}
