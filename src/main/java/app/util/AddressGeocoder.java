package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The point of a typed address (the forward look-up of AddressResolver): the framework Geocoder,
 * then the Google geocode service (XML, as AddressResolver reads it).
 */
public class AddressGeocoder {
    /** How long the framework Geocoder may take before the web service is asked. */
    static final int GEOCODER_SECONDS = 5;

    Context context;
    String address;

    public AddressGeocoder(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    /** The address's point, or null when neither look-up knows it. */
    public LatLng resolveLatLng() {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
            List<Address> list;
            if (Build.VERSION.SDK_INT >= 33) {
                final List<List<Address>> found = new ArrayList<>();
                final CountDownLatch done = new CountDownLatch(1);
                geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        found.add(addresses);
                        done.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        done.countDown();
                    }
                });
                done.await(GEOCODER_SECONDS, TimeUnit.SECONDS);
                list = found.isEmpty() ? null : found.get(0);
            } else {
                list = geocoder.getFromLocationName(address, 1);
            }
            if (list != null && list.size() > 0) {
                return new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
            }
        } catch (Exception e) {
        }

        try {
            String query = "https://maps.google.com/maps/api/geocode/xml?address=" + NetworkService.urlEncode(address)
                    + "&sensor=true&language=zh-TW&key=" + NetworkService.googleMapKey;
            String returnXML = NetworkService.httpGet(query);
            if (returnXML.equals("")) {
                return null;
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(returnXML));
            String currentTag = "";
            String lat = "";
            String lng = "";
            boolean inLocation = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                    if (currentTag.equals("location")) {
                        inLocation = true;
                    }
                } else if (eventType == XmlPullParser.TEXT && inLocation) {
                    String value = parser.getText().trim();
                    if (currentTag.equals("lat") && !value.equals("")) {
                        lat = value;
                    } else if (currentTag.equals("lng") && !value.equals("")) {
                        lng = value;
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("location")) {
                    break;
                }
            }
            if (!lat.equals("") && !lng.equals("")) {
                return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }
        } catch (Exception ex) {
            NetworkService.log("Geocode", ex.getMessage());
        }
        return null;
    }
}
