/*
 * Background thread that reverse-geocodes a LatLng into an address with AddressResolver and writes
 * it into an input field on the UI thread. The button passed in is made unclickable in the
 * constructor and clickable again by the last runnable run posts, which is queued on every outcome
 * while activity is non-null. For the pickup field the address must start with one of
 * NetworkService.paxCountyList's areas, or the field shows a notice instead. On success the field
 * gets the text and the LatLng as its tag, and the text goes to AddressParser.
 */
package app.maps;

import app.util.AddressParser;
import app.util.AddressResolver;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.List;

public class NearbyAddressTask extends Thread {

    Activity activity = null;
    /**
     * cancel only stops results from being written; the button is still re-enabled afterwards.
     */
    boolean running = true;
    LatLng location = null;
    Button button = null;

    public void cancel() {
        running = false;
    }

    EditText addressInput = null;

    public NearbyAddressTask(Activity activity, LatLng loc, EditText et, Button btn) {
        this.activity = activity;
        location = loc;
        button = btn;
        addressInput = et;
        if (activity != null && button != null) {
            try {

                button.setClickable(false);
            } catch (Exception ex) {
            }
        }

        if (this.activity instanceof MapsActivity) {
            // With a MapsActivity, addressInput must be non-null here. The saved pickup text is
            // cleared for the pickup or booking field until the new address arrives.
            String tag = addressInput.getHint().toString();
            String pickupTag = this.activity.getResources().getString(R.string.search_pickup_hint);
            String bookingTag = this.activity.getResources().getString(R.string.search_booking_hint);

            if (tag.equals(pickupTag)) {
                MapsActivity.lastPickupText = "";
            } else if (tag.equals(bookingTag)) {
                MapsActivity.lastPickupText = "";
            }
        }
    }

    @Override
    public void run() {
        super.run();

        try {
            String addr = new AddressResolver(this.activity, location).resolveAddress();
            if (this.running) {
                if (activity != null) {
                    final String address = addr;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (addressInput != null) {
                                    if (activity instanceof MapsActivity) {
                                        String tag = addressInput.getHint().toString();
                                        String pickupTag = activity.getResources().getString(R.string.search_pickup_hint);
                                        String bookingTag = activity.getResources().getString(R.string.search_booking_hint);

                                        if (tag.equals(pickupTag)) {
                                            MapsActivity.lastPickupText = address;

                                            // Needs a loaded area list, a non-empty address and a
                                            // location; an address passes only if it begins with
                                            // an area name, so for list [A, B] "A road" passes and
                                            // "road A" fails.
                                            if (NetworkService.paxCountyList.size() > 0 && address.length() > 0 && location != null) {
                                                boolean isAreaOK = false;

                                                for (String area : (List<String>) NetworkService.paxCountyList) {
                                                    if (address.startsWith(area)) {
                                                        isAreaOK = true;
                                                    }

                                                    if (isAreaOK) {
                                                        break;
                                                    }
                                                }

                                                if (!isAreaOK) {
                                                    // The city is the first two parsed parts; both empty
                                                    // gives a generic place word, otherwise it is padded
                                                    // with spaces.
                                                    String cityStrings[] = NetworkService.parseAddress(activity, address);
                                                    String city = cityStrings[0] + cityStrings[1];
                                                    if (city.equals(""))
                                                        city = "此地點";
                                                    else
                                                        city = " " + city + " ";

                                                    addressInput.setText("無法在" + city + "叫車");
                                                    addressInput.setTag(null);

                                                    String areas = "";
                                                    for (String area : (List<String>) NetworkService.paxCountyList) {
                                                        if (!areas.equals("")) areas += " ";
                                                        areas += area;
                                                    }
                                                    Toast.makeText(activity, "本APP僅限 " + areas + " 上車", Toast.LENGTH_SHORT).show();

                                                    // Leaves the runnable without writing the rejected
                                                    // address into the field; the button is still
                                                    // re-enabled by the runnable posted later.
                                                    return;
                                                }
                                            }
                                        } else if (tag.equals(bookingTag)) {
                                            MapsActivity.lastPickupText = address;
                                        }
                                    }

                                    // An empty result counts as failure: the field gets the
                                    // location-unavailable text and no tag.
                                    if (!address.equals("")) {
                                        addressInput.setText(address);
                                        addressInput.setTag(location);

                                        AddressParser parser = new AddressParser(address);
                                        parser.parseIfEnabled(true);
                                    } else {
                                        addressInput.setText("無法取得位置。");
                                        addressInput.setTag(null);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any resolver error ends here; once cancelled nothing is shown, otherwise the field
            // gets the failure text and loses its tag.
            if (this.running && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (addressInput != null) {
                                addressInput.setText("無法取得位置。");
                                addressInput.setTag(null);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        if (activity != null) {
            // Posted after the result runnable from the same thread, so the button becomes
            // clickable only once the field has been updated.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activity != null && button != null)
                            button.setClickable(true);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }
}
