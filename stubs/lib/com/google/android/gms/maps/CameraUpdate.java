/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps is served only as an AAR): a
 * change of camera, made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    private final UnaryOperator<CameraPosition> change;

    CameraUpdate(UnaryOperator<CameraPosition> change) {
        this.change = change;
    }

    /** The camera that this update makes from the current one. */
    CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
