/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps is served only as an
 * AAR): a latitude/longitude box; its Builder grows the box to take in each point, going round
 * the 180th meridian when that makes the box narrower.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds that = (LatLngBounds) other;
        return southwest.equals(that.southwest) && northeast.equals(that.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            if (point == null) {
                throw new NullPointerException("point must not be null");
            }
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // Grow on the side that adds less width.
                if (eastwardDistance(lng, west) < eastwardDistance(east, lng)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) {
                return west <= lng && lng <= east;
            }
            return west <= lng || lng <= east;
        }

        private static double eastwardDistance(double from, double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }
    }
}
