// Replaces the dispatch server's side of booking a taxi: the dispatch of a call (DispatchTaxiFee)
// or of a chosen car (DispatchAssign), which makes a job in DispatchServer.jobs and answers Dispatch,
// the free cars near a point (GetNearByCar) and the passenger's coupons (GetMyCoupons).
package replacement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static replacement.GeoServer.number;

/**
 * A call gets the nearest free car (within NEAR_METRES, of the fleet and car type asked for, not on
 * the passenger's black list); a reservation gets its job without a car, when its time lies in the
 * reserve window of the settings (ReserveMinMinute … ReserveMaxMinute). The job holds the command's
 * fields and JobID, PnrPhone, CombineAddress, Destination, AppointDT, IsReserve, CurrStatus and its
 * car (IMEI, Fleet, CallNo, VehicleID, CurrentLat/CurrentLon, the driver's and the car's details).
 */
public class BookingCommands {
    static final double NEAR_METRES = 5000;
    static final String DISPATCHED = "已派車";
    static final String RESERVED = "預約成功";
    static final String[] CAR_FIELDS = {"IMEI", "Fleet", "CallNo", "VehicleID", "CarType", "CarBrand", "CarModel",
            "CarColor", "ManufactureYear", "Door", "DriverIntroduce", "DriverMobileTEL11", "SipStatus"};
    static final String[] NEAR_FIELDS = {"VehicleID", "Fleet", "CallNo", "Lat", "Lon", "IMEI", "Score", "Distance",
            "ExpectMins", "CarModel", "ManufactureYear", "Door", "DriverIntroduce", "DriverMobileTEL11"};
    static final String[] COUPON_FIELDS = {"CouponNo", "CouponName", "CouponAmount", "StartDate", "ExpirationDate",
            "MaxCount"};

    /** coupon.N.* of the data file: for PnrPhone alone, or for everyone when it is empty; of Fleet, or any when empty. */
    final List<Map<String, String>> coupons = new ArrayList<>();
    int jobSequence = 0;

    static void install(DispatchServer s) {
        BookingCommands b = new BookingCommands();
        b.coupons.addAll(s.group("coupon"));
        s.commands.put("DispatchTaxiFee", (c, in) -> b.dispatch(s, c, in, null));
        s.commands.put("DispatchAssign", (c, in) -> b.dispatch(s, c, in, in.getOrDefault("IMEI", "")));
        s.commands.put("GetNearByCar", (c, in) -> b.nearByCars(s, c, in));
        s.commands.put("GetMyCoupons", (c, in) -> b.myCoupons(s, c, in));
    }

    // ---- commands ----

    /** A call (imei null: the nearest free car) or the chosen car (its IMEI): the answer is Dispatch. */
    synchronized DispatchServer.Reply dispatch(DispatchServer s, DispatchServer.Connection c, Map<String, String> in,
                                               String imei) {
        synchronized (s) {
            DispatchServer.Reply r = dispatchReply(in);
            String phone = s.caller(c, in);
            double lat = number(in.get("Lat")), lon = number(in.get("Lon"));
            boolean reserve = "Yes".equals(in.get("IsReserve"));
            String now = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
            if (!s.passengers.containsKey(phone)) {
                return r.put("Result", "1").put("Reason", "此手機號碼尚未註冊，無法叫車。");
            } else if (Double.isNaN(lat) || Double.isNaN(lon)) {
                return r.put("Result", "2").put("Reason", "無法確認上車地點，請重新設定。");
            }
            String coupon = in.getOrDefault("CouponNo", "");
            if (!coupon.isEmpty() && coupon(phone, in.getOrDefault("Fleet", ""), coupon) == null) {
                return r.put("Result", "3").put("Reason", "優惠券 " + coupon + " 無法使用。");
            }
            Map<String, String> car = null;
            if (reserve) {
                String window = reserveWindowError(s, in.getOrDefault("AppointDT", ""));
                if (window != null) return r.put("Result", "4").put("Reason", window);
            } else if (imei != null) {
                car = s.cars.get(imei);
                if (car == null || busy(s, imei) || blocked(s, phone, car)) {
                    return r.put("Result", "5").put("Reason", "此車輛目前無法接單，請重新搜尋附近車輛。");
                }
            } else {
                List<Map<String, String>> free = freeCars(s, phone, lat, lon, in.getOrDefault("Fleet", ""),
                        in.getOrDefault("SubFleet", ""));
                if (free.isEmpty()) {
                    return r.put("Result", "6").put("Reason", "附近目前沒有空車，請稍後再叫車。");
                }
                car = free.get(0);
            }

            Map<String, String> job = new LinkedHashMap<>(in);
            job.remove("Act");
            String jobId = "J" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%04d", ++jobSequence);
            job.put("JobID", jobId);
            job.put("PnrPhone", phone);
            job.put("PnrID", s.passengers.get(phone).get("PnrID"));
            job.put("CombineAddress", combineAddress(in));
            job.put("Destination", in.getOrDefault("DestAddr", ""));
            job.put("AppointDT", reserve ? in.get("AppointDT") : now);
            job.put("IsReserve", reserve ? "Yes" : "No");
            job.put("CurrStatus", reserve ? RESERVED : DISPATCHED);
            if (car != null) {
                for (String field : CAR_FIELDS) job.put(field, car.get(field));
                double metres = GeoServer.metres(number(car.get("Lat")), number(car.get("Lon")), lat, lon);
                job.put("CurrentLat", car.get("Lat"));
                job.put("CurrentLon", car.get("Lon"));
                job.put("CurrentDistance", String.valueOf(Math.round(metres)));
                job.put("ExpectMins", String.valueOf((int) Math.ceil(metres / TripCommands.METRES_PER_MINUTE)));
            }
            s.jobs.put(jobId, job);
            return r.put("Result", "0").put("Reason", "").putAll(job, "JobID", "AppointDT", "IsReserve", "CurrStatus",
                    "CombineAddress", "DestAddr", "Fleet", "CallNo", "VehicleID", "CarBrand", "CarModel", "CarColor",
                    "DriverMobileTEL11", "ExpectMins", "PaymentMethod", "CouponNo");
        }
    }

    /** The free cars within NEAR_METRES of the point, nearest first (Rows, then CarList). */
    DispatchServer.Reply nearByCars(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            double lat = number(in.get("Lat")), lon = number(in.get("Lon"));
            List<Map<String, String>> free = freeCars(s, s.caller(c, in), lat, lon,
                    in.getOrDefault("Fleet", ""), in.getOrDefault("SubFleet", ""));
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> car : free) {
                Map<String, String> row = new HashMap<>(car);
                double metres = GeoServer.metres(number(car.get("Lat")), number(car.get("Lon")), lat, lon);
                row.put("Distance", String.valueOf(Math.round(metres)));
                row.put("ExpectMins", String.valueOf((int) Math.ceil(metres / TripCommands.METRES_PER_MINUTE)));
                DispatchServer.join(sb, "*").append(DispatchServer.row(row, NEAR_FIELDS));
            }
            return DispatchServer.reply(in).put("Result", "0").put("Rows", String.valueOf(free.size()))
                    .put("CarList", sb.toString());
        }
    }

    /** The coupons that the passenger may use today with the fleet: the passenger's own, and everyone's. */
    DispatchServer.Reply myCoupons(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        String phone = s.caller(c, in);
        StringBuilder own = new StringBuilder();
        StringBuilder dynamic = new StringBuilder();
        for (Map<String, String> coupon : coupons) {
            if (usable(coupon, phone, in.getOrDefault("Fleet", ""))) {
                StringBuilder sb = coupon.get("PnrPhone").isEmpty() ? dynamic : own;
                DispatchServer.join(sb, "*").append(DispatchServer.row(coupon, COUPON_FIELDS));
            }
        }
        return DispatchServer.reply(in).put("Result", "0").put("Reason", "")
                .put("CouponForPassengerList", own.toString()).put("CouponDynamicList", dynamic.toString());
    }

    /** A new answer Dispatch to the command (ClientOrderID echoed), as a dispatch and its refusals are answered. */
    static DispatchServer.Reply dispatchReply(Map<String, String> in) {
        return new DispatchServer.Reply().put("Act", "Dispatch").put("ClientOrderID", in.getOrDefault("ClientOrderID", ""));
    }

    // ---- rules ----

    /** Why the reserved time lies outside the window of the settings, or null when it is inside. */
    static String reserveWindowError(DispatchServer s, String appointDt) {
        int min = (int) number(s.setting("ReserveMinMinute"));
        int max = (int) number(s.setting("ReserveMaxMinute"));
        long minutes = minutesAhead(appointDt);
        if (minutes >= min && minutes <= max) {
            return null;
        }
        return "預約時間須在 " + min + " 分鐘後、" + max + " 分鐘內。";
    }

    /** How many minutes from now AppointDT (yyyy/MM/dd HH:mm) lies; Long.MIN_VALUE when it is no valid time. */
    static long minutesAhead(String appointDt) {
        try {
            return (new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(appointDt).getTime()
                    - System.currentTimeMillis()) / 60000;
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /** The free cars near the point that the passenger may get, nearest first. */
    static List<Map<String, String>> freeCars(DispatchServer s, String phone, double lat, double lon, String fleet,
                                              String carType) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> car : s.cars.values()) {
            double metres = GeoServer.metres(number(car.get("Lat")), number(car.get("Lon")), lat, lon);
            if (metres <= NEAR_METRES && (fleet.isEmpty() || fleet.equals(car.get("Fleet")))
                    && (carType.isEmpty() || carType.equals(car.get("CarType")))
                    && !busy(s, car.get("IMEI")) && !blocked(s, phone, car)) {
                list.add(car);
            }
        }
        list.sort(Comparator.comparingDouble(car -> GeoServer.metres(number(car.get("Lat")), number(car.get("Lon")), lat, lon)));
        return list;
    }

    static boolean busy(DispatchServer s, String imei) {
        for (Map<String, String> job : s.jobs.values()) {
            if (imei.equals(job.get("IMEI")) && TripCommands.running(job)) return true;
        }
        return false;
    }

    /** Whether the car is on the passenger's black list (its fleet and call number, or its plate). */
    static boolean blocked(DispatchServer s, String phone, Map<String, String> car) {
        for (Map<String, String> b : s.blackLists.getOrDefault(phone, List.of())) {
            if ((b.get("Fleet").equals(car.get("Fleet")) && b.get("CallNo").equals(car.get("CallNo")))
                    || b.get("VehicleID").equals(car.get("VehicleID"))) return true;
        }
        return false;
    }

    Map<String, String> coupon(String phone, String fleet, String couponNo) {
        for (Map<String, String> coupon : coupons) {
            if (couponNo.equals(coupon.get("CouponNo")) && usable(coupon, phone, fleet)) return coupon;
        }
        return null;
    }

    static boolean usable(Map<String, String> coupon, String phone, String fleet) {
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        return (coupon.get("PnrPhone").isEmpty() || coupon.get("PnrPhone").equals(phone))
                && (coupon.get("Fleet").isEmpty() || fleet.isEmpty() || coupon.get("Fleet").equals(fleet))
                && today.compareTo(coupon.get("StartDate")) >= 0 && today.compareTo(coupon.get("ExpirationDate")) <= 0;
    }

    /** The pickup as one text, as the app writes it (AddressParser2): the road's parts, else the address memo. */
    static String combineAddress(Map<String, String> in) {
        String street = in.getOrDefault("Street", "");
        String text = in.getOrDefault("County", "") + in.getOrDefault("Town", "");
        if (street.isEmpty()) {
            return text + in.getOrDefault("AddrMemo", "").split(" ")[0];
        }
        text += street;
        String[][] parts = {{"PSection", "段"}, {"Lane", "巷"}, {"Alley", "弄"}, {"RoadNo", "號"}};
        for (String[] part : parts) {
            String value = in.getOrDefault(part[0], "");
            if (!value.isEmpty()) text += value + part[1];
        }
        return text;
    }
}
