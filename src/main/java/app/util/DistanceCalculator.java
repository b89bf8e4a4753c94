package app.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/** The distance in metres between two points of the map (0 when one is missing). */
public class DistanceCalculator {
    final LatLng from;
    final LatLng to;

    public DistanceCalculator(LatLng from, LatLng to) {
        this.from = from;
        this.to = to;
    }

    public double getDistance() {
        if (from == null || to == null) {
            return 0;
        }
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
