/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps is served only as an
 * AAR): makes camera updates; a bounds update centres the bounds and picks the largest zoom (Web
 * Mercator, 256-pixel tiles) at which they fit the given size less the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double TILE_SIZE = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return new CameraUpdate(current -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(current ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(current ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
            final int height, final int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(current -> fit(bounds, width, height, padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double innerWidth = width - 2.0 * padding;
        double innerHeight = height - 2.0 * padding;
        if (innerWidth <= 0 || innerHeight <= 0) {
            throw new IllegalStateException("The map is too small for the padding of "
                    + padding + " pixels");
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double southY = mercatorY(sw.latitude);
        double northY = mercatorY(ne.latitude);
        double zoomX = zoomToFit(innerWidth, lngSpan / 360.0);
        double zoomY = zoomToFit(innerHeight, (northY - southY) / (2 * Math.PI));
        double centreLat = Math.toDegrees(Math.atan(Math.sinh((southY + northY) / 2)));
        LatLng centre = new LatLng(centreLat, sw.longitude + lngSpan / 2);
        return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), 0f, 0f);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double rad = Math.toRadians(clamped);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    /** The zoom at which a span of the given fraction of the world fills the given pixels. */
    private static double zoomToFit(double pixels, double worldFraction) {
        if (worldFraction <= 0) {
            return Double.MAX_VALUE;
        }
        return Math.log(pixels / (TILE_SIZE * worldFraction)) / Math.log(2);
    }
}
