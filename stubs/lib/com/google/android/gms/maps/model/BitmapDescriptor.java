/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps is served only as
 * an AAR): a marker image, named by a drawable resource id or held as a Bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
