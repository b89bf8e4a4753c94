package app.util;

import com.google.android.gms.maps.model.LatLng;

/** One point of a ride's track (GetHistoryLocus): where the car was, when, and when it picked up. */
public class LocusPoint {
    private final LatLng latLng;
    private final String time;
    private final String pickupTime;

    public LocusPoint(LatLng latLng, String time, String pickupTime) {
        this.latLng = latLng;
        this.time = time;
        this.pickupTime = pickupTime;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** The time the car was at the point (LastUpdateTime). */
    public String getTime() {
        return time;
    }
}
