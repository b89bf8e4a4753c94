/*
 * Turns a map coordinate into a Taiwanese street address string. resolveAddress takes the first
 * platform Geocoder result, evens out character variants, and keeps the text after "台灣". It splits
 * that text into county, town and street, then tries to confirm or supply the town, in this order:
 * the local post-office database town list, a street lookup, town boundary polygons tested with
 * isPointInPolygon and rayCrossesEdge, and finally an OpenStreetMap Nominatim reverse lookup. If
 * the geocoder gives no result, the address has no "台灣", or an exception escapes a step's own
 * catch, fetchFromService queries the Google geocoding XML API instead. The context and location
 * fields are set once in the constructor and read by every step.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import app.adapter.PostOfficeDbHelper;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddressResolver {
    /**
     * Used to create the Geocoder, to open the post-office database and to parse the address.
     */
    Context context;
    /**
     * The coordinate being resolved; each lookup and the polygon test read it.
     */
    LatLng location;

    public AddressResolver(Context context, LatLng location) {
        this.context = context;
        this.location = location;
    }

    /**
     * Returns the cleaned address after the "台灣" marker, with a town filled in when one of the
     * lookups succeeds. If none succeeds, it returns the parsed text unchanged. If the first stage
     * fails, it returns the Google result, which may be empty.
     */
    public String resolveAddress() {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
            // Up to five candidates are requested but only the first is used; an empty list makes
            // get(0) throw, which lands in the outer catch and falls back to fetchFromService.
            List<Address> list = geocoder.getFromLocation(location.latitude, location.longitude, 5);
            NetworkService.log("Address ", location.latitude + "," + location.longitude);
            Address address = list.get(0);

            String googleAddress = "";
            // Every address line is logged, but googleAddress keeps only the first one.
            for (int lp = 0; lp <= address.getMaxAddressLineIndex(); lp++) {
                String ad = address.getAddressLine(lp);
                NetworkService.log("Address " + lp, ad);
                if (googleAddress.equals("")) {
                    googleAddress = ad;
                }
            }

            // Replace Wrong County
            Map<String, String> pairs = new HashMap<String, String>();
            pairs.put("台湾", "台灣");
            pairs.put("桃园市", "桃園市");
            pairs.put("新竹县", "新竹縣");
            pairs.put("苗栗县", "苗栗縣");
            pairs.put("彰化县", "彰化縣");
            pairs.put("南投县", "南投縣");
            pairs.put("云林县", "雲林縣");
            pairs.put("嘉义市", "嘉義市");
            pairs.put("嘉义县", "嘉義縣");
            pairs.put("屏东县", "屏東縣");
            pairs.put("宜兰县", "宜蘭縣");
            pairs.put("花莲县", "花蓮縣");
            pairs.put("台东县", "台東縣");

            // Each simplified county name found is replaced with its traditional form. If the
            // traditional form is already present, the simplified name is deleted instead, so the
            // county is not written twice. The instanceof test always passes because the map holds
            // only strings.
            Set<String> keys = pairs.keySet();
            for (String key : keys) {
                Object objValue = pairs.get(key);
                if (objValue instanceof String) {
                    if (googleAddress.indexOf(key) != -1) {
                        String valueString = String.valueOf(objValue);
                        if (!key.equals(valueString)) {
                            String repString = "";
                            if (googleAddress.indexOf(valueString) == -1) {
                                repString = valueString;
                            }
                            googleAddress = googleAddress.replace(key, repString);
                        }
                    }
                }
            }

            // Rewrites the 臺 spelling to 台 for these five names only, so the "台灣" checks below
            // also match text written with 臺; the loop bound 5 equals the array length.
            String[] cityStringArray = new String[]{"臺灣", "臺北市", "臺中市", "臺南市", "臺東縣"};
            for (int lp = 0; lp < 5; lp++) {
                String keys2 = cityStringArray[lp];
                if (googleAddress.indexOf(keys2) != -1) {
                    String valueString = keys2.replace("臺", "台");
                    googleAddress = googleAddress.replace(keys2, valueString);
                }
            }

            // Collapsing "台灣省" to "台灣" makes the substring taken below start directly at the
            // county.
            if (googleAddress.indexOf("台灣省") != -1) googleAddress = googleAddress.replace("台灣省", "台灣");
            // Only text containing "台灣" is processed here; anything else skips to the Google
            // fallback at the end of the method.
            if (googleAddress.indexOf("台灣") != -1) {
                int loc = googleAddress.indexOf("台灣");
                // loc + 2 skips the two characters of the marker, so "台灣新竹縣竹北市中正路12號" yields
                // "新竹縣竹北市中正路12號".
                String locater = googleAddress.substring(loc + 2);
                String totalLocalArea = NetworkService.trimFloorSuffix(locater);

                // Strip a trailing floor suffix such as "12F"
                if (totalLocalArea.toUpperCase().endsWith("F")) {
                    // Drops the F, then the loop strips trailing digits: "中正路12號3F" becomes
                    // "中正路12號3" and then "中正路12號". If every remaining character is a digit,
                    // locater empties, substring(-1) throws outside the inner try, and the outer
                    // catch falls back to fetchFromService.
                    locater = totalLocalArea.substring(0, totalLocalArea.length() - 1);

                    while (true) {
                        String lastString = locater.substring(locater.length() - 1);

                        try {
                            Integer.parseInt(lastString);
                            locater = locater.substring(0, locater.length() - 1);
                        } catch (Exception exx) {
                            if (totalLocalArea.startsWith(locater)) totalLocalArea = locater;
                            break;
                        }
                    }
                }

                // Elements 0 to 2 are used as county, town and street; county and street are later
                // compared with "" to detect a missing part.
                String[] areaArray = NetworkService.parseAddress(context, totalLocalArea);
                String outCounty = areaArray[0];
                String outTown = areaArray[1];
                String outStreet = areaArray[2];

                String correctTownName = "";
                SQLiteDatabase database = PostOfficeDbHelper.getDatabase(context);
                // Single quotes are doubled so a name containing one stays inside the SQL literal;
                // a parsed town found among the county's towns is accepted as is.
                String sql = "SELECT DISTINCT Town FROM Town WHERE County = '" + outCounty.replace("'", "''") + "' ORDER BY ID";
                List<String> listString = BaseActivity.queryStrings(database, sql);

                if (listString.contains(outTown)) correctTownName = outTown;

                // Second try: a street that maps to exactly one town in the county's Address rows
                // supplies that town. Zero or several matches leave the town unresolved, and query
                // errors are ignored.
                if (correctTownName.equals("")) {
                    if (!outCounty.equals("")) {
                        if (!outStreet.equals("")) {
                            SQLiteDatabase database2 = PostOfficeDbHelper.getDatabase(context);
                            String sql2 = "SELECT DISTINCT Town FROM Address WHERE County = '" + outCounty.replace("'", "''") + "' AND Street = '" + outStreet.replace("'", "''") + "'";
                            try {
                                List<String> listString2 = BaseActivity.queryStrings(database2, sql2);
                                if (listString2.size() == 1) {
                                    correctTownName = listString2.get(0);
                                    String oldAddress = outCounty + outTown + outStreet;
                                    // The found town goes right after the county while the parsed
                                    // town text is kept; with an empty parsed town, county+street
                                    // becomes county+found town+street.
                                    String newAddress = outCounty + correctTownName + outTown + outStreet;
                                    totalLocalArea = totalLocalArea.replace(oldAddress, newAddress);
                                    NetworkService.log("FROM Address Table", correctTownName);
                                }
                            } catch (Exception ex) {
                            }

                        }
                    }
                }

                // Third try: each TownArea row for the county becomes a ServiceArea built from the
                // cursor and the current location, and the list is sorted by ServiceArea's own
                // ordering before the polygons are tested.
                if (correctTownName.equals("")) {
                    if (!outCounty.equals("")) {
                        String locCheckSQL = "SELECT * FROM TownArea WHERE County = ?";
                        SQLiteDatabase db = PostOfficeDbHelper.getDatabase(context);
                        try {
                            Cursor cursor = db.rawQuery(locCheckSQL, new String[]{outCounty});
                            int cursorLth = cursor.getCount();
                            cursor.moveToFirst();

                            List<ServiceArea> pointList = new ArrayList<>();

                            // Ends once moveToNext steps past the last row, where the position
                            // equals the row count.
                            while (cursor.getPosition() != cursorLth) {
                                ServiceArea serviceArea = new ServiceArea(cursor, location);
                                pointList.add(serviceArea);
                                cursor.moveToNext();
                            }
                            cursor.close();
                            db.close();

                            Collections.sort(pointList);
                            for (ServiceArea serviceArea : pointList) {
                                String townName = serviceArea.town;
                                List<LatLng> points = serviceArea.areaPoints;

                                // Fewer than three vertices cannot enclose an area, so such rows
                                // are skipped.
                                if (points.size() < 3) {
                                    continue;
                                }

                                // isPointInPolygon removes the last vertex from this list as it
                                // runs.
                                if (isPointInPolygon(location, points)) {
                                    // Check For Duplication
                                    while (true) {
                                        // Cuts the last occurrence of the county name on each pass
                                        // until only one remains; with county "A縣", "A縣A縣B路"
                                        // becomes "A縣B路".
                                        int idx1 = totalLocalArea.indexOf(outCounty);
                                        int idx2 = totalLocalArea.lastIndexOf(outCounty);
                                        if ((idx1 == -1) || (idx2 == -1) || (idx1 == idx2)) break;
                                        String firstPart = totalLocalArea.substring(0, idx2);
                                        String secondPart = totalLocalArea.substring(idx2 + outCounty.length());
                                        totalLocalArea = firstPart + secondPart;
                                    }

                                    // A town already present in the text is recorded and the loop
                                    // goes on. A later containing area can still insert its own
                                    // town and overwrite correctTownName.
                                    if (totalLocalArea.indexOf(townName) != -1) {
                                        correctTownName = townName;
                                        continue;
                                    }
                                    NetworkService.log("Area Point Size " + points.size(), townName);
                                    String fromATown = outCounty + outTown + outStreet;
                                    String toATown = outCounty + townName + outTown + outStreet;
                                    // Inserts the town after the county and stops at the first
                                    // containing area whose name was missing from the text.
                                    totalLocalArea = totalLocalArea.replace(fromATown, toATown);
                                    correctTownName = townName;
                                    points.clear();
                                    break;
                                }
                            }

                        } catch (SQLException e) {
                            NetworkService.log("Query Error", e.getMessage());
                        }
                    }
                }

                // Last try: Nominatim reverse geocoding; any network or JSON failure is swallowed
                // and leaves the address as built so far.
                if (correctTownName.equals("")) {

                    try {
                        // The returned value is JSON

                        String QueryAddress = "https://nominatim.openstreetmap.org/reverse?lat=";
                        QueryAddress = QueryAddress + String.valueOf(location.latitude);
                        QueryAddress = QueryAddress + "&lon=" + String.valueOf(location.longitude);
                        QueryAddress = QueryAddress + "&format=json";

                        // An empty reply is treated as no result.
                        String returnJson = NetworkService.httpGet(QueryAddress);
                        if (!returnJson.equals("")) {

                            NetworkService.log("OpenStreet Reverse Read", returnJson);
                            JSONObject jsonObject = new JSONObject(returnJson);
                            if (jsonObject.has("address")) {
                                // The nested address object is read as a string and parsed again
                                // into its own JSONObject.
                                String locAddressString = jsonObject.getString("address");

                                JSONObject jsonAddress = new JSONObject(locAddressString);

                                String outputAddressOSM = "";
                                String[] locArea = new String[]{"county", "town", "road"};
                                String[] locNumber = new String[]{"house_number"};
                                String[] other = new String[]{"city_district", "hamlet"};

                                // 如果有 shop
                                if (jsonAddress.has("shop")) {
                                    other = new String[]{"shop"};
                                }

                                // County, town and road must all be present and non-empty. The
                                // first missing one clears the partial text and ends the loop, so
                                // a missing "town" key gives "" even after the county was
                                // appended.
                                for (String key : locArea) {

                                    if (jsonAddress.has(key)) {
                                        String objValue = jsonAddress.getString(key);
                                        if (!objValue.equals("")) {
                                            outputAddressOSM = outputAddressOSM + objValue;
                                            continue;
                                        }
                                    }
                                    outputAddressOSM = "";
                                    break;

                                }

                                // A full address also needs both the road and house_number keys;
                                // without them the fallback branch below is used.
                                if (!jsonAddress.has("road") || !jsonAddress.has("house_number")) {
                                    outputAddressOSM = "";
                                }

                                if (!outputAddressOSM.equals("")) {
                                    for (String key : locNumber) {
                                        if (jsonAddress.has(key)) {
                                            String objValue = jsonAddress.getString(key);
                                            if (!objValue.equals("")) {
                                                if (key.equals("house_number")) {
                                                    // A house number "12" becomes "12號", while "12號" is
                                                    // kept as is, giving county+town+road+"12號".
                                                    if (!objValue.endsWith("號")) objValue = objValue + "號";
                                                }
                                                outputAddressOSM = outputAddressOSM + objValue;
                                            }
                                        }
                                    }
                                }

                                // Joins the extra labels with commas: only the shop name when a
                                // shop key exists, otherwise city_district and hamlet.
                                String otherString = "";
                                for (String key : other) {
                                    if (jsonAddress.has(key)) {
                                        String value = jsonAddress.getString(key);
                                        if (!value.equals("")) {
                                            if (!otherString.equals("")) otherString = otherString + ",";
                                            otherString = otherString + value;
                                        }
                                    }
                                }

                                // A complete OSM address replaces the whole text, with any extra
                                // labels in parentheses, for example "...12號(X,Y)".
                                if (!outputAddressOSM.equals("")) {
                                    if (!otherString.equals("")) {
                                        totalLocalArea = outputAddressOSM + "(" + otherString + ")";
                                    } else {
                                        totalLocalArea = outputAddressOSM;
                                    }

                                } else {
                                    // Otherwise county comes from the county or city key and town
                                    // from the town or suburb key; 臺 becomes 台 in the county,
                                    // matching the earlier rewriting.
                                    String countyName = "";
                                    if (jsonAddress.has("county")) {
                                        countyName = jsonAddress.getString("county");
                                    } else if (jsonAddress.has("city")) {
                                        countyName = jsonAddress.getString("city");
                                    }

                                    if (countyName.indexOf("臺") != -1) countyName = countyName.replace("臺", "台");

                                    String townName = "";
                                    if (jsonAddress.has("town")) {
                                        townName = jsonAddress.getString("town");
                                    } else if (jsonAddress.has("suburb")) {
                                        townName = jsonAddress.getString("suburb");
                                    }

                                    String roadName = "";
                                    if (jsonAddress.has("road")) {
                                        roadName = jsonAddress.getString("road");
                                    }

                                    if (!townName.equals("")) {
                                        NetworkService.log("FROM OpenStreet", townName);

                                        // When nothing was parsed, the address is rebuilt from the
                                        // OSM parts plus the labels. Otherwise the OSM county and
                                        // town replace the parsed county while the parsed town and
                                        // street are kept. Nothing changes if OSM has no town or
                                        // suburb.
                                        if ((outCounty + outTown + outStreet).equals("")) {
                                            totalLocalArea = countyName + townName + roadName;
                                            if (!otherString.equals("")) {
                                                totalLocalArea = totalLocalArea + "(" + otherString + ")";
                                            }
                                        } else {
                                            String oldAddress = outCounty + outTown + outStreet;
                                            String newAddress = countyName + townName + outTown + outStreet;
                                            totalLocalArea = totalLocalArea.replace(oldAddress, newAddress);
                                        }
                                        correctTownName = townName;
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // Returned even when no lookup supplied a town.
                return totalLocalArea;
            }
        } catch (Exception e) {
        }

        // Reached when the geocoder fails, an exception escapes, or the first line has no "台灣".
        return fetchFromService();
    }

    /**
     * Builds the address from Google's reverse-geocoding XML as top-level area, locality, route
     * and street number. Returns "" when no key is set, when the request or parsing fails, or when
     * the country is not Taiwan.
     */
    private String fetchFromService() {
        String outputAddress = "";

        if (!NetworkService.googleMapKey.equals("")) {
            try {
                String QueryAddress2 = "https://maps.google.com/maps/api/geocode/xml?latlng=";
                QueryAddress2 = QueryAddress2 + String.valueOf(location.latitude);
                QueryAddress2 = QueryAddress2 + "," + String.valueOf(location.longitude);
                QueryAddress2 = QueryAddress2 + "&sensor=true&language=zh-TW";
                QueryAddress2 = QueryAddress2 + "&key=" + NetworkService.googleMapKey;

                String returnXML = NetworkService.httpGet(QueryAddress2);
                if (!returnXML.equals("")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(returnXML));
                    // Pull-parses the reply; each non-blank text node is attributed to the most
                    // recent start tag.
                    int eventType = parser.getEventType();

                    String provience = "";
                    String country = "";
                    String short_country = "";
                    String currentTag = "";
                    String locality = "";
                    String route = "";
                    String street_number = "";
                    String name = "";
                    String currentValue = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            currentTag = parser.getName();
                        } else if (eventType == XmlPullParser.TEXT) {
                            String targetValue = parser.getText().trim();
                            if (!targetValue.equals("")) {
                                if (!currentTag.equals("")) {
                                    // long_name and short_name are buffered, and each later type
                                    // element decides which field takes the buffered long name.
                                    // This relies on the names preceding the type elements inside
                                    // each address component.
                                    if (currentTag.equals("long_name")) {
                                        name = targetValue;
                                    } else if (currentTag.equals("short_name")) {
                                        currentValue = targetValue;
                                    } else if (currentTag.equals("type")) {
                                        if (targetValue.equals("street_number")) {
                                            street_number = name;
                                            if (!street_number.endsWith("號")) street_number = street_number + "號";
                                        } else if (targetValue.equals("route")) {
                                            route = name;
                                        } else if (targetValue.equals("locality")) {
                                            // Only the first locality or level-3 area is kept, and
                                            // likewise the first level-1 or level-2 area for
                                            // provience, so earlier components win.
                                            if (locality.equals("")) {
                                                locality = name;
                                            }
                                        } else if (targetValue.equals("administrative_area_level_3")) {
                                            if (locality.equals("")) {
                                                locality = name;
                                            }
                                        } else if (targetValue.equals("administrative_area_level_1")) {
                                            if (provience.equals("")) {
                                                provience = name;
                                            }
                                        } else if (targetValue.equals("administrative_area_level_2")) {
                                            if (provience.equals("")) {
                                                provience = name;
                                            }
                                        } else if (targetValue.equals("country")) {
                                            // The short name is kept so that a "TW" country code
                                            // also passes the check below.
                                            country = name;
                                            short_country = currentValue;
                                        }
                                    }
                                }
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            String tagName = parser.getName();
                            // Parsing stops at the end of the first result element, so only the
                            // top result is used.
                            if (tagName.equals("result")) {
                                break;
                            }
                            // Clearing the tag on every other end tag keeps text between elements
                            // from being attributed to a closed tag.
                            currentTag = "";
                        }
                    }

                    if (provience.indexOf("臺") != -1) provience = provience.replace("臺", "台");

                    if (country.equals("台灣") || (short_country.equals("TW"))) {

                        // Missing parts stay empty strings, so a result without a street number
                        // yields area, locality and route only.
                        outputAddress = provience + locality + route + street_number;

                    }

                }
            } catch (Exception ex) {
            }
        }
        return outputAddress;
    }

    /**
     * Even-odd ray casting: inside flips on each edge that a ray from the point crosses, so an odd
     * count means inside. The last vertex is first removed from the passed list, which shrinks the
     * caller's list.
     */
    public boolean isPointInPolygon(LatLng point, List<LatLng> polyPoints) {
        boolean inside = false;
        polyPoints.remove(polyPoints.size() - 1);
        // j ends each iteration as i + 1 and wraps to 0 on the last vertex, so vertices v0..v3
        // give edges v0-v1, v1-v2, v2-v3 and v3-v0.
        for (int i = 0, j = 0; i < polyPoints.size(); j = ++i) {
            LatLng p1 = polyPoints.get(i);
            j++;
            if (j >= polyPoints.size()) {
                j = 0;
            }
            LatLng p2 = polyPoints.get(j);
            if (rayCrossesEdge(point, p1, p2)) {
                inside = !inside;
            }
        }

        return inside;
    }

    /**
     * Tests whether a ray from pt toward increasing longitude crosses edge p1-p2, using longitude
     * as x and latitude as y.
     */
    public boolean rayCrossesEdge(LatLng pt, LatLng p1, LatLng p2) {
        double pX = pt.longitude;
        double pY = pt.latitude;
        double aX = p1.longitude;
        double aY = p1.latitude;
        double bX = p2.longitude;
        double bY = p2.latitude;
        // Orders the endpoints so a is the lower one, as the range test and slope comparison below
        // assume.
        if (aY > bY) {
            aY = p2.latitude;
            aX = p2.longitude;
            bY = p1.latitude;
            bX = p1.longitude;
        }
        // All three longitudes are shifted by 360 together, so the x differences used below are
        // unchanged.
        if (pX < 0.0 || aX < 0.0 || bX < 0.0) {
            pX += 360.0;
            bX += 360.0;
            aX += 360.0;
        }
        // A point level with a vertex is nudged up by 1e-8 so a ray through a shared vertex is not
        // counted for both edges.
        if (pY == aY || pY == bY) {
            pY += 1.0E-8;
        }
        boolean isCross = false;
        // The point must lie within the edge's latitude span and not east of both ends; if it is
        // west of both, the ray must cross.
        if (pY <= bY && pY >= aY && pX <= Math.max(aX, bX)) {
            if (pX < Math.min(aX, bX)) {
                isCross = true;
            } else {
                double red = 0.0;
                double blue = 0.0;
                // Compares the slope from a to the point with the edge slope, using infinity for
                // vertical ones. With a=(0,0) and b=(2,2), point (1,1.5) gives 1.5 >= 1 and a
                // crossing, while point (1,0.5) gives 0.5 and none.
                if (aX != pX) {
                    red = (pY - aY) / (pX - aX);
                } else {
                    red = Double.POSITIVE_INFINITY;
                }
                if (aX != bX) {
                    blue = (bY - aY) / (bX - aX);
                } else {
                    blue = Double.POSITIVE_INFINITY;
                }
                if (red >= blue) {
                    isCross = true;
                }
            }
        }

        return isCross;
    }


}
