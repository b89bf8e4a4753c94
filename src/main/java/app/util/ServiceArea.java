/*
 * Builds a service area from the cursor's current row, with its town, boundary points and centre,
 * plus its straight-line distance in metres from a given origin. compareTo orders areas by that
 * distance, so sorting a list puts the nearest area first.
 */
package app.util;

import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ServiceArea implements Comparable {
    public String town = "";
    public List areaPoints = new ArrayList<>();
    public LatLng location = null;
    double distance = 0;
    LatLng origin = null;
    
    public ServiceArea(Cursor data, LatLng orig) {
        origin = orig;
        try {
            String lat = "";
            String lon = "";
            for (int i = 0; i < data.getColumnCount(); i++) {
                String colName = data.getColumnName(i);
                // A SQL NULL becomes the text "null".
                String colValue = String.valueOf(data.getString(i));
                
                if (colName.equals("Town")) {
                    town = colValue;
                } else if (colName.equals("Area")) {
                    //Parsing overlay data
                    String[] pairs = colValue.split(";");
                    for (String pair : pairs) {
                        String[] points = pair.split(",");
                        if (points.length >= 2) {
                            LatLng point = new LatLng(Double.parseDouble(points[1]), Double.parseDouble(points[0]));
                            areaPoints.add(point);
                        }
                    }
                } else if (colName.equals("Lat")) {
                    lat = colValue;
                } else if (colName.equals("Lon")) {
                    lon = colValue;
                }
            }
            // If Lat or Lon is missing or not numeric, parsing throws, the catch swallows it,
            // location stays null and distance stays 0; a bad number in Area likewise ends the
            // reading of later columns.
            location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
            if (orig!=null) {
                Location locStart = new Location("point A");
                locStart.setLatitude(location.latitude);
                locStart.setLongitude(location.longitude);
                Location locEnd = new Location("point B");
                locEnd.setLatitude(orig.latitude);
                locEnd.setLongitude(orig.longitude);
                // distanceTo gives metres as a float; with a null origin distance stays 0.
                distance = locStart.distanceTo(locEnd);
            }
        } catch (Exception e) {
        }
    }

    @Override
        public int compareTo(Object compareval) {
        if (compareval instanceof ServiceArea) {
            double comp = ((ServiceArea)compareval).distance;
            if (comp < this.distance ) {
                return 1;
            } else if (comp > this.distance) {
                return -1;
            }
        }
        return 0;
    }
}
