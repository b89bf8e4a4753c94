// Replaces the dispatch server's side of booking a shuttle: the routes to a destination (GetShuttleList)
// and the booking of one of them (DispatchShuttle), whose job is made as a taxi dispatch makes it.
package replacement;

import replacement.DispatchServer.Reply;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The routes are the shuttle.N.* records of the data file, each with the Destination it serves (one
 * of the login's ShuttleDestination) and the 14 fields of a GetShuttleList row. A booking must name a
 * route, lie in its counties and towns, go to one of its fleets and keep its reservation minutes;
 * DispatchTaxiFee (BookingCommands) then makes the job, with the route's destination and car type.
 */
final class ShuttleCommands {
    static final String[] ROUTE_FIELDS = {"TravelCode", "TravelMemo", "AllowInputAddress", "County", "Town",
            "CustAddrMemo", "Lon", "Lat", "Dest", "CarType", "Car", "Fee", "ReservationMins", "FleetList"};

    private ShuttleCommands() {
    }

    static void install(DispatchServer s) {
        List<Map<String, String>> routes = s.group("shuttle");
        s.commands.put("GetShuttleList", (c, in) -> shuttleList(s, routes, in));
        s.commands.put("DispatchShuttle", (c, in) -> dispatchShuttle(s, c, routes, in));
    }

    /** The routes to Destination (rows split by |, fields by a backquote) and what a shuttle offers. */
    static Reply shuttleList(DispatchServer s, List<Map<String, String>> routes, Map<String, String> in) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> route : routes) {
            if (route.get("Destination").equals(in.getOrDefault("Destination", ""))) {
                DispatchServer.join(sb, "|");
                for (int i = 0; i < ROUTE_FIELDS.length; i++) {
                    sb.append(i == 0 ? "" : "`").append(route.get(ROUTE_FIELDS[i]));
                }
            }
        }
        return DispatchServer.reply(in).put("Result", "0").put("Shuttle", sb.toString())
                .put("ShuttleService", s.setting("ShuttleService"))
                .put("ShuttleSpecialNotice", s.setting("ShuttleSpecialNotice"));
    }

    /**
     * A route's booking: the pickup's county must be one of the route's, and so its town unless the
     * route takes any town of the county (AllowInputAddress 1) or names none; the fleet one of its
     * FleetList (when it has one); a route with ReservationMins above 0 is reserved at least that far
     * ahead. Refusals are answered as Dispatch, as the dispatch itself is.
     */
    static Reply dispatchShuttle(DispatchServer s, DispatchServer.Connection c, List<Map<String, String>> routes,
                                 Map<String, String> in) throws IOException {
        Reply refused = BookingCommands.dispatchReply(in);
        Map<String, String> route = null;
        for (Map<String, String> r : routes) {
            if (r.get("TravelCode").equals(in.getOrDefault("TravelCode", ""))) route = r;
        }
        if (route == null) {
            return refused.put("Result", "7").put("Reason", "查無此接送方案，請重新選擇班次。");
        }
        List<String> towns = Arrays.asList(route.get("Town").split(";"));
        if (!Arrays.asList(route.get("County").split(";")).contains(in.getOrDefault("County", ""))
                || (!route.get("AllowInputAddress").equals("1") && !route.get("Town").isEmpty()
                && !towns.contains(in.getOrDefault("Town", "")))) {
            return refused.put("Result", "8").put("Reason", "上車地點不在此方案的服務範圍內。");
        }
        List<String> fleets = Arrays.asList(route.get("FleetList").split(";"));
        if (!route.get("FleetList").isEmpty() && !fleets.contains(in.getOrDefault("Fleet", ""))) {
            return refused.put("Result", "9").put("Reason", "此方案由 " + String.join("、", fleets) + " 承接，請改選車隊。");
        }
        int minutes = (int) GeoServer.number(route.get("ReservationMins"));
        if (minutes > 0 && (!"Yes".equals(in.get("IsReserve"))
                || BookingCommands.minutesAhead(in.getOrDefault("AppointDT", "")) < minutes)) {
            return refused.put("Result", "4").put("Reason", "此方案須於 " + minutes + " 分鐘前預約。");
        }
        Map<String, String> taxi = new LinkedHashMap<>(in);
        taxi.put("DestAddr", route.get("Dest"));
        taxi.put("SubFleet", route.get("CarType"));
        return s.commands.get("DispatchTaxiFee").run(c, taxi);
    }
}
