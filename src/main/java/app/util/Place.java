/*
 * Holds one place parsed from a tab-separated line of code, title, address, a "lat,lon" pair and
 * an optional note. Fields are set only in the constructor and read through getters, and toString
 * gives the address.
 */
package app.util;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private String address="", title="";
    private LatLng location=null;
    private boolean active=false;
    private String code="", note="";

    /**
     * Needs at least four columns; fewer columns or a malformed coordinate throws.
     * "P1\tStation\tMain Rd\t25.04,121.51" gives location (25.04, 121.51) and an empty note, and
     * columns after the fifth are ignored.
     */
    public Place(String line){
        String separator = "\t";

        String[] cols = line.split(separator);

        code = cols[0];
        title = cols[1];
        address = cols[2];
        String[] loc = cols[3].split(",");
        double lat = Double.parseDouble(loc[0]);
        double lon = Double.parseDouble(loc[1]);
        location = new LatLng(lat,lon);

        if(cols.length>4){
            note = cols[4];
        }
    }

    public String getNote() {
        return note;
    }

    public String getCode() {
        return code;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString(){
        return address;
    }
}
