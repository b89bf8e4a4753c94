/*
 * Reopens the add-place dialog after the missing-name prompt. After TagClickListener's own click
 * handling, it uses the address, position and memo kept by the AddPlaceListener that created it.
 */
package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

class RetryListener extends TagClickListener {
    final AddPlaceListener addPlaceListener;

    RetryListener(AddPlaceListener addplacelistener) {
        addPlaceListener = addplacelistener;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        HistoryActivity historyactivity = addPlaceListener.activity;
        String s = addPlaceListener.address;
        LatLng latlng = addPlaceListener.latLng;
        String s1 = addPlaceListener.memo;
        historyactivity.showAddPlaceDialog(s, latlng, s1);
    }
}
