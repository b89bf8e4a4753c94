// Replaces the dispatch server's side of the ride history: the passenger's orders (GetAllMyOrders),
// the track that a job's car drove (GetHistoryLocus), taking a ride out of the history
// (RemoveHistoryLocus) and putting a ride's car on the black list (SetMyBlackList), from the jobs
// that DispatchServer keeps (and the past rides of the data file, job.N.*).
package replacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A job's Track is "lon,lat,time;…" (time in milliseconds, or already written out); a ride taken out
 * of the history keeps its job (HistoryRemoved 1) but loses its track and leaves the order list.
 */
public class HistoryCommands {
    /** The fields of a job that a row of the order list (JobList) carries. */
    static final String[] ORDER_FIELDS = {"JobID", "AppointDT", "IsReserve", "CurrStatus", "Fleet", "CallNo",
            "VehicleID", "County", "Town", "Street", "PSection", "Lane", "Alley", "SubAlley", "RoadNo", "AddrMemo",
            "Lon", "Lat", "CombineAddress", "DestAddr", "PaymentMethod", "Score", "PassengerComment", "SipStatus",
            "PickupTime"};
    static final String[] POINT_FIELDS = {"Lon", "Lat", "LastUpdateTime", "PickupTime"};

    static void install(DispatchServer s) {
        synchronized (s) {
            for (Map<String, String> job : s.group("job")) s.jobs.put(job.get("JobID"), job);
        }
        s.commands.put("GetAllMyOrders", (c, in) -> allMyOrders(s, c, in));
        s.commands.put("GetHistoryLocus", (c, in) -> historyLocus(s, in));
        s.commands.put("RemoveHistoryLocus", (c, in) -> removeHistoryLocus(s, in));
        s.commands.put("SetMyBlackList", (c, in) -> setMyBlackList(s, c, in));
    }

    // ---- commands ----

    /** Every job of the passenger who asks that is still in the history (Rows, then JobList). */
    static DispatchServer.Reply allMyOrders(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            StringBuilder sb = new StringBuilder();
            int rows = 0;
            for (Map<String, String> job : s.jobs.values()) {
                if (phone.equals(job.get("PnrPhone")) && !removed(job)) {
                    Map<String, String> row = new HashMap<>(job);
                    row.put("PassengerComment", job.getOrDefault("Comment", ""));
                    DispatchServer.join(sb, "*").append(DispatchServer.row(row, ORDER_FIELDS));
                    rows++;
                }
            }
            return DispatchServer.reply(in).put("Result", "0").put("Rows", String.valueOf(rows))
                    .put("JobList", sb.toString());
        }
    }

    /** The points of the job's track, oldest first (Rows, then RecordList); none for a job without one. */
    static DispatchServer.Reply historyLocus(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            String jobId = in.getOrDefault("JobID", "");
            Map<String, String> job = s.jobs.get(jobId);
            DispatchServer.Reply r = DispatchServer.reply(in).put("JobID", jobId);
            if (job == null || removed(job)) {
                return r.put("Result", "1").put("Reason", "查無此訂單的軌跡。").put("Rows", "0").put("RecordList", "");
            }
            StringBuilder sb = new StringBuilder();
            int rows = 0;
            for (String point : job.getOrDefault("Track", "").split(";")) {
                String[] p = point.split(",");
                if (p.length < 3) {
                    continue;
                }
                Map<String, String> record = new HashMap<>();
                record.put("Lon", p[0].trim());
                record.put("Lat", p[1].trim());
                record.put("LastUpdateTime", time(p[2].trim()));
                record.put("PickupTime", job.getOrDefault("PickupTime", ""));
                DispatchServer.join(sb, "*").append(DispatchServer.row(record, POINT_FIELDS));
                rows++;
            }
            return r.put("Result", "0").put("Reason", "").put("Rows", String.valueOf(rows))
                    .put("RecordList", sb.toString());
        }
    }

    /** Takes an ended ride out of the history; a running one stays. */
    static DispatchServer.Reply removeHistoryLocus(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            String jobId = in.getOrDefault("JobID", "");
            Map<String, String> job = s.jobs.get(jobId);
            DispatchServer.Reply r = DispatchServer.reply(in).put("JobID", jobId);
            if (job == null || removed(job)) {
                return r.put("Result", "1").put("Reason", "查無此紀錄。");
            } else if (TripCommands.running(job)) {
                return r.put("Result", "2").put("Reason", "此訂單尚未結束，無法刪除紀錄。");
            }
            job.put("HistoryRemoved", "1");
            job.remove("Track");
            return r.put("Result", "0").put("Reason", "");
        }
    }

    /** Puts a car (Fleet, CallNo, VehicleID) on the black list of the passenger who asks, with the reason. */
    static DispatchServer.Reply setMyBlackList(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            String fleet = in.getOrDefault("Fleet", ""), callNo = in.getOrDefault("CallNo", "");
            DispatchServer.Reply r = DispatchServer.reply(in);
            if (!s.passengers.containsKey(phone)) {
                return r.put("Result", "1").put("Reason", "查無此乘客，請重新登入。");
            } else if (callNo.isEmpty()) {
                return r.put("Result", "2").put("Reason", "此紀錄沒有車輛資料，無法加入黑名單。");
            }
            List<Map<String, String>> list = s.blackLists.computeIfAbsent(phone, k -> new ArrayList<>());
            for (Map<String, String> b : list) {
                if (fleet.equals(b.get("Fleet")) && callNo.equals(b.get("CallNo"))) {
                    return r.put("Result", "3").put("Reason", "此車輛已在黑名單中。");
                }
            }
            int last = 0;
            for (List<Map<String, String>> other : s.blackLists.values()) {
                for (Map<String, String> b : other) {
                    last = Math.max(last, Integer.parseInt("0" + b.getOrDefault("ID", "").replaceAll("\\D", "")));
                }
            }
            Map<String, String> record = new LinkedHashMap<>();
            record.put("PnrPhone", phone);
            record.put("ID", String.format("B%04d", last + 1));
            record.put("Fleet", fleet);
            record.put("CallNo", callNo);
            record.put("VehicleID", in.getOrDefault("VehicleID", ""));
            record.put("ReasonType", in.getOrDefault("ReasonType", ""));
            list.add(record);
            return r.put("Result", "0").put("Reason", "");
        }
    }

    // ---- helpers ----

    static boolean removed(Map<String, String> job) {
        return "1".equals(job.get("HistoryRemoved"));
    }

    /** A track point's time as the app shows it: milliseconds written out, other text as it is. */
    static String time(String text) {
        try {
            return DispatchServer.time(new Date(Long.parseLong(text)));
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
