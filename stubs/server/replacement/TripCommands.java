// Replaces the dispatch server's side of a running call (following the car, cancelling, rating,
// the running jobs and the black list) and makes the pushes that the server sends through the push
// service (DriverCancel, CenterCancel, CarReach, ReachDst), from the jobs that DispatchServer keeps.
package replacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands of a running job. The car of a job drives toward its pickup from call to call: every
 * CarLocation or AllCarLocation moves it STEP_METRES closer, adds the point to the job's Track and
 * tells the minutes that are left; at the pickup its status becomes arrived. The push methods change
 * the job as the server would and return the data of the push message that the push service would
 * deliver to the app (category, jobID, id, alert, Fleet, CallNo).
 */
public class TripCommands {
    /** Metres that a car drives between two calls that ask where it is. */
    static final double STEP_METRES = 400;
    /** Metres that a car drives in a minute, for the minutes it still needs. */
    static final double METRES_PER_MINUTE = 400;
    static final String ARRIVED = "到達";
    static final String CARRYING = "載客";
    static final String CANCELLED = "訂單取消";
    static final String DONE = "下車";
    /** The fields of a job that a JobList row carries. */
    static final String[] ROW_FIELDS = {"JobID", "Fleet", "CallNo", "VehicleID", "CurrStatus", "Lon", "Lat",
            "CurrentLon", "CurrentLat", "ExpectMins", "CurrentDistance", "CombineAddress", "Destination",
            "AppointDT", "IsReserve", "CarBrand", "CarModel", "CarColor", "DriverMobileTEL11", "SipStatus",
            "SipReason", "SipAssignAddressInfo"};

    static int pushId = 100;

    static void install(DispatchServer s) {
        s.commands.put("CarLocation", (c, in) -> carLocation(s, in));
        s.commands.put("AllCarLocation", (c, in) -> allCarLocation(s, c, in));
        s.commands.put("JobCancel", (c, in) -> jobCancel(s, in));
        s.commands.put("JobScore", (c, in) -> jobScore(s, in));
        s.commands.put("GetMyBlackList", (c, in) -> getMyBlackList(s, c, in));
        s.commands.put("RemoveMyBlackList", (c, in) -> removeMyBlackList(s, c, in));
        for (String ack : new String[] {"DriverCancel", "CenterCancel", "PassengerCancel"}) {
            s.commands.put(ack, (c, in) -> acknowledge(s, in));
        }
    }

    /** A copy of a job as the server keeps it, or null. */
    public static Map<String, String> job(DispatchServer s, String jobId) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(jobId);
            return job == null ? null : new LinkedHashMap<>(job);
        }
    }

    /** Copies of the passenger's black list. */
    public static List<Map<String, String>> blackList(DispatchServer s, String phone) {
        synchronized (s) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> b : s.blackLists.getOrDefault(phone, List.of())) list.add(new LinkedHashMap<>(b));
            return list;
        }
    }

    // ---- pushes (a test plays the push service: it hands the returned data to the app) ----

    /** The driver gave the job up. */
    public static Map<String, String> driverCancel(DispatchServer s, String jobId) {
        return cancelPush(s, jobId, "DriverCancel", "司機已取消本次叫車，請重新叫車。");
    }

    /** The call centre cancelled the job. */
    public static Map<String, String> centerCancel(DispatchServer s, String jobId) {
        return cancelPush(s, jobId, "CenterCancel", "客服中心已取消本次叫車。");
    }

    /** The car is at the pickup. */
    public static Map<String, String> carReach(DispatchServer s, String jobId) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(jobId);
            if (job == null) return null;
            job.put("CurrentLat", job.get("Lat"));
            job.put("CurrentLon", job.get("Lon"));
            job.put("CurrStatus", ARRIVED);
            job.put("ExpectMins", "0");
            job.put("CurrentDistance", "0");
            return push(job, "CarReach", "您叫的車 " + job.getOrDefault("CallNo", "") + " 已到達上車地點。");
        }
    }

    /** The ride ended at the destination. */
    public static Map<String, String> reachDst(DispatchServer s, String jobId) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(jobId);
            if (job == null) return null;
            job.put("CurrStatus", DONE);
            return push(job, "ReachDst", "已到達目的地，謝謝您的搭乘，請為本次服務評分。");
        }
    }

    static Map<String, String> cancelPush(DispatchServer s, String jobId, String category, String alert) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(jobId);
            if (job == null) return null;
            job.put("CurrStatus", CANCELLED);
            job.put("CancelledBy", category);
            return push(job, category, alert);
        }
    }

    static Map<String, String> push(Map<String, String> job, String category, String alert) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("category", category);
        data.put("jobID", job.get("JobID"));
        data.put("id", String.valueOf(++pushId));
        data.put("alert", alert);
        data.put("Fleet", job.getOrDefault("Fleet", ""));
        data.put("CallNo", job.getOrDefault("CallNo", ""));
        return data;
    }

    // ---- commands ----

    /** The job's car, one step closer: Rows 0 for a job that the server does not know or that ended. */
    static DispatchServer.Reply carLocation(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(in.getOrDefault("JobID", ""));
            List<Map<String, String>> list = new ArrayList<>();
            if (job != null && running(job)) {
                drive(job);
                list.add(job);
            }
            return jobList(in, list);
        }
    }

    /** Every running job of the passenger who asks, each car one step closer. */
    static DispatchServer.Reply allCarLocation(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> job : s.jobs.values()) {
                if (phone.equals(job.get("PnrPhone")) && running(job)) {
                    drive(job);
                    list.add(job);
                }
            }
            return jobList(in, list);
        }
    }

    static DispatchServer.Reply jobCancel(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            String jobId = in.getOrDefault("JobID", "");
            DispatchServer.Reply r = DispatchServer.reply(in).put("JobID", jobId);
            Map<String, String> job = s.jobs.get(jobId);
            String status = job == null ? "" : job.getOrDefault("CurrStatus", "");
            if (job == null) {
                return r.put("Result", "1").put("Reason", "查無此訂單，無法取消。");
            } else if (status.equals(CANCELLED)) {
                return r.put("Result", "2").put("Reason", "此訂單已取消。");
            } else if (status.contains(CARRYING) || status.equals(DONE)) {
                return r.put("Result", "3").put("Reason", "乘客已上車，無法取消叫車。");
            }
            job.put("CurrStatus", CANCELLED);
            job.put("CancelledBy", "PassengerCancel");
            return r.put("Result", "0").put("Reason", "");
        }
    }

    static DispatchServer.Reply jobScore(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            String jobId = in.getOrDefault("JobID", "");
            String score = in.getOrDefault("Score", "");
            DispatchServer.Reply r = DispatchServer.reply(in).put("JobID", jobId).put("Score", score)
                    .put("Comment", in.getOrDefault("Comment", ""));
            Map<String, String> job = s.jobs.get(jobId);
            if (job == null) {
                return r.put("Result", "1").put("Reason", "查無此訂單，無法評分。");
            } else if (CANCELLED.equals(job.get("CurrStatus"))) {
                return r.put("Result", "2").put("Reason", "此訂單已取消，無法評分。");
            } else if (!score.matches("[1-5]")) {
                return r.put("Result", "3").put("Reason", "評分須為1到5顆星。");
            }
            job.put("Score", score);
            job.put("Comment", in.getOrDefault("Comment", ""));
            return r.put("Result", "0").put("Reason", "");
        }
    }

    static DispatchServer.Reply getMyBlackList(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            List<Map<String, String>> list = s.blackLists.getOrDefault(s.caller(c, in), List.of());
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> b : list) {
                DispatchServer.join(sb, "*").append(DispatchServer.row(b, "ID", "Fleet", "CallNo", "VehicleID", "ReasonType"));
            }
            return DispatchServer.reply(in).put("Result", "0").put("Rows", String.valueOf(list.size()))
                    .put("BlackList", sb.toString());
        }
    }

    static DispatchServer.Reply removeMyBlackList(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            List<Map<String, String>> list = s.blackLists.getOrDefault(s.caller(c, in), new ArrayList<>());
            String id = in.getOrDefault("ID", "");
            if (!list.removeIf(b -> id.equals(b.get("ID")))) {
                return DispatchServer.reply(in).put("Result", "1").put("Reason", "查無此黑名單紀錄。");
            }
            return DispatchServer.reply(in).put("Result", "0").put("Reason", "");
        }
    }

    /** The app's acknowledgement of a cancel push: kept in the job; no reply. */
    static DispatchServer.Reply acknowledge(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            Map<String, String> job = s.jobs.get(in.getOrDefault("JobID", ""));
            if (job != null) {
                job.put("Acknowledged", in.get("Act"));
            }
            return null;
        }
    }

    // ---- helpers ----

    static boolean running(Map<String, String> job) {
        String status = job.getOrDefault("CurrStatus", "");
        return !status.equals(CANCELLED) && !status.equals(DONE);
    }

    /** Moves the car of a job that has one a step toward the pickup, and sets its minutes and distance. */
    static void drive(Map<String, String> job) {
        String carLat = job.getOrDefault("CurrentLat", "");
        String carLon = job.getOrDefault("CurrentLon", "");
        if (carLat.isEmpty() || carLon.isEmpty()) {
            return;
        }
        double lat = Double.parseDouble(carLat), lon = Double.parseDouble(carLon);
        double toLat = Double.parseDouble(job.get("Lat")), toLon = Double.parseDouble(job.get("Lon"));
        double metres = GeoServer.metres(lat, lon, toLat, toLon);
        String status = job.getOrDefault("CurrStatus", "");
        if (!status.contains(ARRIVED) && !status.contains(CARRYING)) {
            if (metres <= STEP_METRES) {
                lat = toLat;
                lon = toLon;
                metres = 0;
                job.put("CurrStatus", ARRIVED);
            } else {
                double f = STEP_METRES / metres;
                lat += (toLat - lat) * f;
                lon += (toLon - lon) * f;
                metres -= STEP_METRES;
            }
            job.put("CurrentLat", String.format(java.util.Locale.ROOT, "%.6f", lat));
            job.put("CurrentLon", String.format(java.util.Locale.ROOT, "%.6f", lon));
            job.put("Track", (job.getOrDefault("Track", "").isEmpty() ? "" : job.get("Track") + ";")
                    + job.get("CurrentLon") + "," + job.get("CurrentLat") + ","
                    + DispatchServer.time(new Date()));
        }
        job.put("CurrentDistance", String.valueOf(Math.round(metres)));
        job.put("ExpectMins", String.valueOf((int) Math.ceil(metres / METRES_PER_MINUTE)));
    }

    static DispatchServer.Reply jobList(Map<String, String> in, List<Map<String, String>> jobs) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> job : jobs) {
            DispatchServer.join(sb, "*").append(DispatchServer.row(job, ROW_FIELDS));
        }
        return DispatchServer.reply(in).put("Result", "0").put("Rows", String.valueOf(jobs.size()))
                .put("JobList", sb.toString());
    }
}
