/*
 * Background thread that geocodes a typed address into a LatLng with AddressGeocoder and hands the
 * result to the UI thread. There it stores the LatLng as the input field's tag, moves the optional
 * map camera to it at the saved zoom, and for the pickup field rejects addresses outside
 * NetworkService.paxCountyList. When geocoding fails or finds nothing, it shows the
 * unrecognized-address message and sets MapsActivity.addressNotFound. Callers set map and
 * showProgress before start; cancel only keeps results that arrive afterwards from being applied.
 */
package app.maps;

import app.util.AddressGeocoder;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.List;

public class AddressSearchTask extends Thread {

    boolean showProgress = false;
    GoogleMap map = null;
    /**
     * Checked only after geocoding returns; cancel does not interrupt the lookup itself.
     */
    boolean running = true;
    Activity activity;
    String address;
    EditText addressInput;

    public AddressSearchTask(Activity activity, String address, EditText addressInput) {
        this.activity = activity;
        this.address = address;
        this.addressInput = addressInput;
        if (addressInput != null) {
            // Clearing the tag up front means the field holds no location until this search
            // succeeds.
            addressInput.setTag(null);
        }
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void cancel() {
        running = false;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    @Override
    public void run() {
        super.run();

        BaseActivity baseActivity = null;
        if (activity instanceof BaseActivity) {
            baseActivity = (BaseActivity) activity;
        }

        if (showProgress && baseActivity != null) {
            baseActivity.showProgressDialog("請稍後", "處理中...");
        }

        try {
            final LatLng location = new AddressGeocoder(activity, address).resolveLatLng();
            if (running) {
                if (location != null) {
                    if (activity instanceof MapsActivity) {
                        ((MapsActivity) activity).addressNotFound = false;
                        // addressInput must be non-null when the activity is a MapsActivity; a
                        // null field throws into the outer catch and is reported as unrecognized.
                        String tag = addressInput.getHint().toString();
                        String pickupTag = activity.getResources().getString(R.string.search_pickup_hint);
                        String bookingTag = activity.getResources().getString(R.string.search_booking_hint);

                        if (tag.equals(pickupTag)) {
                            MapsActivity.lastPickupText = address;
                        } else if (tag.equals(bookingTag)) {
                            MapsActivity.lastPickupText = address;
                        }
                    }

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (addressInput != null) {
                                        addressInput.setTag(location);
                                    }

                                    if (map != null) {
                                        // Zoom comes from the GoogleMap preferences file, 15 when
                                        // none has been saved.
                                        float zoom = activity.getSharedPreferences("GoogleMap", Context.MODE_PRIVATE).getFloat("zoom", 15.0F);
                                        CameraPosition.Builder builder = new CameraPosition.Builder();
                                        builder.target(location);
                                        builder.zoom(zoom);
                                        map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                    }

                                    // Runs only with a loaded area list and a non-empty address;
                                    // the address passes if it contains any area name anywhere, so
                                    // with list [A, B] an address containing "B" passes.
                                    if (NetworkService.paxCountyList.size() > 0 && address.length() > 0) {
                                        boolean isAreaOK = false;

                                        for (String area : (List<String>) NetworkService.paxCountyList) {
                                            if (address.indexOf(area) != -1) {
                                                isAreaOK = true;
                                            }

                                            if (isAreaOK) {
                                                break;
                                            }
                                        }

                                        // Only the pickup field is limited to the service areas
                                        if (!isAreaOK && addressInput.getHint().toString()
                                                .equals(activity.getResources().getString(R.string.search_pickup_hint))) {
                                            // The first two parsed parts form the city; when both
                                            // are empty a generic place word replaces it,
                                            // otherwise it is padded with spaces for the notice.
                                            String cityStrings[] = NetworkService.parseAddress(activity, address);
                                            String city = cityStrings[0] + cityStrings[1];
                                            if (city.equals(""))
                                                city = "此地點";
                                            else
                                                city = " " + city + " ";

                                            addressInput.setText("無法在" + city + "叫車");
                                            // Undoes the location stored above, so a rejected
                                            // pickup carries no coordinates.
                                            addressInput.setTag(null);

                                            String areas = "";
                                            // Joins the areas with single spaces, so [A, B] shows
                                            // as "A B" in the toast.
                                            for (String area : (List<String>) NetworkService.paxCountyList) {
                                                if (!areas.equals("")) areas += " ";
                                                areas += area;
                                            }
                                            Toast.makeText(activity, "本APP僅限 " + areas + " 上車", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                } else {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).showMessage("此地址無法辨識");
                    }
                    if (activity instanceof MapsActivity) {
                        ((MapsActivity) activity).addressNotFound = true;
                    }
                }
            }
        } catch (Exception ex) {
            // A cancelled task reports nothing on failure either.
            if (running) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showMessage("此地址無法辨識");
                }
                if (activity instanceof MapsActivity) {
                    ((MapsActivity) activity).addressNotFound = true;
                }
            }
        }

        // Runs after success, not-found, error or cancel alike, pairing with the dialog shown at
        // the start.
        if (showProgress && baseActivity != null) {
            baseActivity.dismissProgressDialog();
        }
    }
}
