/*
 * Turns a Directions API JSON response into plain lists: for each route and leg it decodes every
 * step's encoded polyline into lat/lng string maps and then appends the leg's distance and
 * duration maps. decodePolyline does the bit-level decoding and parseRoutes drives the walk over
 * routes, legs and steps. Parsing stops at the first exception, and whatever was collected up to
 * then is returned.
 */
package app.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsParser{
    /**
     *   A method to decode polyline points
     */
    private List decodePolyline(String encodedPoints) {
        List poly = new ArrayList();
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Undoes the sign folding, where odd values are negative. Example: 'A' is 65, 65-63=2,
            // even, so the delta is 1, i.e. 0.00001 degrees; '@' gives 1, odd, so ~0 = -1.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;
            // lat and lng are running totals in units of 1e-5 degrees, so a total of 3812345
            // becomes 38.12345.
            LatLng p = new LatLng((((double) lat / 1E5)),
                (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }

    /**
     * A method to parse JSON received from the Google Maps Directions API.
     * @return: A list of routes, each a list of point, distance and duration maps.
     */
    public List parseRoutes(JSONObject jObject) {      
        List routes = new ArrayList();
        JSONArray jRoutes = null;
        JSONArray jLegs = null;
        JSONArray jSteps = null;

        try {
            jRoutes = jObject.getJSONArray("routes");

            /** Traverses all routes */
            for (int i = 0; i < jRoutes.length(); i++) {
                jLegs = ((JSONObject) jRoutes.get( i )).getJSONArray("legs");
                List route = new ArrayList();

                /** Traverses all legs */
                for (int j = 0; j < jLegs.length(); j++) {
                    jSteps = ((JSONObject) jLegs.get( j )).getJSONArray("steps");
                    
                    /** Traverses all steps */
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = "";
                        // Each step must hold polyline.points as a string; a missing key throws
                        // JSONException and ends parsing.
                        polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        List list = decodePolyline(polyline);

                        /** Traverses all points in the polyline, adding one [lat,lng] map per point */
                        for (int l = 0; l < list.size(); l++) {
                            // Points are stored as maps with string values under lat and lng, e.g.
                            // lat "25.0478", so readers must parse them back to doubles.
                            HashMap hm = new HashMap();
                            LatLng pointLatLng = (LatLng) list.get( l );
                            String lat = String.valueOf(pointLatLng.latitude);
                            String lng = String.valueOf(pointLatLng.longitude);
                            hm.put("lat", lat);
                            hm.put("lng", lng);
                            route.add(hm);
                        }
                    }
                    
                    /** Get distance and duration */
                    Iterator<?> keys = jLegs.getJSONObject(j).keys();
                    boolean findDistance = false;
                    boolean findDuration = false;
                    while (keys.hasNext())  {
                        String key = (String)keys.next();
                        if (key.equals("distance") && findDistance == false) {
                            JSONObject jsonDistance = (JSONObject) jLegs.getJSONObject(j).get(key);
                            Iterator<?> keysDistance = jsonDistance.keys();
                            HashMap hm = new HashMap();
                            while (keysDistance.hasNext()) {
                                String keyDistance = (String) keysDistance.next();
                                String valueDistance = jsonDistance.getString(keyDistance);
                                hm.put("distance_" + keyDistance, valueDistance);
                            }
                            //Append distance and duration info to route
                            route.add(hm);
                            findDistance = true;
                        } else if (key.equals("duration") && findDuration == false) {
                            JSONObject jsonDuration = (JSONObject) jLegs.getJSONObject(j).get(key);
                            Iterator<?> keysDuration = jsonDuration.keys();
                            HashMap hm = new HashMap();
                            while (keysDuration.hasNext()) {
                                String keyDuration = (String) keysDuration.next();
                                String valueDuration = jsonDuration.getString(keyDuration);
                                hm.put("duration_" + keyDuration, valueDuration);
                            }
                            //Append distance and duration info to route
                            route.add(hm);
                            findDuration = true;
                        }
                        if (findDistance && findDuration) {
                            break;
                        }   
                    }
                    // This runs once per leg, so a route with n legs is added n times as the same
                    // list object, which in the end holds the points and info maps of all its
                    // legs.
                    routes.add(route);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
        }
        return routes;
    }
}
