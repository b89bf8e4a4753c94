// Replaces the app's dispatch server (the main backend that NetworkService and the screens talk to):
// a small working server on 127.0.0.1 that keeps its state in memory, seeded from dispatch-data.properties.
package replacement;

import app.util.AesCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The dispatch protocol on TCP: a command is STX + AesCipher(Act=…^Key=Value…) + EOT, a reply is one
 * or more frames of the same form that echo Act (and SubAct). Each Act has a small method (see the
 * constructor); every answer is computed from the requests and the state.
 */
public class DispatchServer extends LoopbackServer<DispatchServer.Connection> {
    static final String DATA = "dispatch-data.properties";
    /** Where the data files lie when they are not on the class path. */
    static final String DATA_DIR = "stubs/server/replacement/";
    static final String[] EMPLOYEE_FIELDS = {"EmployeeID", "EmployeeName", "EmployeeStatus", "CompanyTaxIDNumber",
            "DepartmentName"};

    /** One Act's method: returns the reply, or null when it sent its replies itself. */
    interface Command {
        Reply run(Connection c, Map<String, String> in) throws IOException;
    }

    final Map<String, Command> commands = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    // ---- state (guarded by this) ----
    final Map<String, String> settings = new LinkedHashMap<>();
    /** The records of the data file (group.N.field) by group and N; {@link #group} hands out copies. */
    final Map<String, Map<String, Map<String, String>>> groups = new HashMap<>();
    final List<Map<String, String>> fleets = new ArrayList<>();
    final List<Map<String, String>> carTypes = new ArrayList<>();
    /** Passengers by phone. */
    final Map<String, Map<String, String>> passengers = new LinkedHashMap<>();
    /** Company-pay employee records by the passenger's phone. */
    final Map<String, Map<String, String>> employees = new LinkedHashMap<>();
    /** Activation codes handed out, by phone. */
    final Map<String, String> activationCodes = new HashMap<>();
    /**
     * Jobs by JobID, in the order they were made (a taxi dispatch, an assigned car, a shuttle):
     * each holds the fields of its dispatch command plus JobID, PnrPhone, PnrID, CurrStatus, the car
     * (Fleet, CallNo, VehicleID, Lat, Lon, CurrentLat, CurrentLon …) and a Track of points the
     * car drove ("lon,lat,time;…"). Every area reads and updates them from here.
     */
    final Map<String, Map<String, String>> jobs = new LinkedHashMap<>();
    /** Each passenger's black list by phone: records of ID, Fleet, CallNo, VehicleID, ReasonType. */
    final Map<String, List<Map<String, String>>> blackLists = new HashMap<>();
    /**
     * The fleets' cars by IMEI (car.N.* of the data file): Fleet, CallNo, VehicleID, CarType (a car
     * type's Name), where it waits (Lat, Lon), the driver and the car's details. A car is busy while a
     * running job names its IMEI (BookingCommands).
     */
    final Map<String, Map<String, String>> cars = new LinkedHashMap<>();
    /** Mails the server "sent" (To, PnrPhone, Subject, Text). */
    final List<Map<String, String>> mails = new ArrayList<>();
    /** The connections that sent HeartBeat or PnrLogin, by phone, most recent last. */
    final Map<String, List<Connection>> pushConnections = new HashMap<>();
    /** Serves the car pictures that CarPictureList names. */
    final PictureServer pictures = new PictureServer(0);

    DispatchServer(int port) throws IOException {
        loadData();
        commands.put("PnrLogin", this::pnrLogin);
        commands.put("RequestPassword", this::requestPassword);
        commands.put("GiveMeActivateSMSContent", this::giveMeActivateSmsContent);
        commands.put("HeartBeat", this::heartBeat);
        PayCommands.install(this);
        AccountCommands.install(this);
        TripCommands.install(this);
        BookingCommands.install(this);
        HistoryCommands.install(this);
        CardCommands.install(this);
        ShuttleCommands.install(this);
        listen(port, "dispatch");
    }

    // ---- public API ----

    public static DispatchServer start(int port) throws IOException {
        return new DispatchServer(port);
    }

    @Override
    public void close() {
        super.close();
        pictures.close();
    }

    /** Points SipServerGW (host:port) of the login reply elsewhere, e.g. "127.0.0.1:5555". */
    public synchronized void setSipServer(String hostPort) {
        settings.put("SipServerGW", hostPort);
    }

    /** Overrides any setting of the data file (a host:port, a URL, a flag). */
    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    public synchronized String setting(String key) {
        return settings.getOrDefault(key, "");
    }

    /** A copy of the passenger's record (PnrID, PnrPwd, PnrName, …, FCMRegistrationID, IMEICode), or null. */
    public synchronized Map<String, String> passenger(String phone) {
        Map<String, String> p = passengers.get(phone);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    /** The activation code last handed out for phone, or null. */
    public synchronized String activationCode(String phone) {
        return activationCodes.get(phone);
    }

    /** Copies of the mails the server "sent", oldest first. */
    public synchronized List<Map<String, String>> sentMails() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : mails) list.add(new LinkedHashMap<>(m));
        return list;
    }

    /** Writes body (Act=…^…, with or without % and $) as a frame to the passenger's push connection. */
    public boolean push(String pnrPhone, String body) {
        List<Connection> list;
        synchronized (this) {
            list = new ArrayList<>(pushConnections.getOrDefault(pnrPhone, List.of()));
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Connection c = list.get(i);
            if (c.send(strip(body))) {
                return true;
            }
            forget(c);
        }
        return false;
    }

    // ---- commands ----

    synchronized Reply pnrLogin(Connection c, Map<String, String> in) {
        Reply r = reply(in);
        String phone = in.getOrDefault("PnrPhone", "");
        Map<String, String> p = registered(in);
        if (p == null) {
            return r.put("Result", "1").put("Reason", "此手機號碼尚未註冊，請先註冊。");
        }
        if (!p.getOrDefault("PnrPwd", "").equals(in.getOrDefault("PnrPwd", ""))) {
            return r.put("Result", "2").put("Reason", "密碼錯誤，請重新輸入。");
        }
        if (!"1".equals(p.get("Activated"))) {
            return r.put("Result", "3").put("Reason", "此帳號尚未開通，請先完成開通。");
        }
        for (String key : new String[] {"FCMRegistrationID", "IMEICode", "PackageName", "PhoneOSType", "Version"}) {
            if (in.containsKey(key)) p.put(key, in.get(key));
        }
        p.put("LastLogin", String.valueOf(System.currentTimeMillis()));
        remember(phone, c);

        r.put("Result", "0")
                .put("PnrID", p.get("PnrID"))
                .put("PassengerName", p.get("PnrName"))
                .put("PassengerTitle", p.get("PnrTitle"))
                .put("PnrCompany", p.get("PnrCompany"))
                .put("Email", p.get("Email"))
                .put("Birthday", p.get("Birthday"))
                .put("FleetList", fleetList())
                .put("TaxiFeeList", taxiFeeList())
                .put("CarType", carTypeList())
                .put("MTPInfoList", carTypeList())
                .put("CarPictureList", carPictureList());
        r.putAll(settings, "TaxiService", "SpecialNotice", "ShuttleDestination", "TaxiBasicFee",
                "TaxiBasicDistance", "TaxiUnitFee", "TaxiUnitDistance", "TaxiFeeTopFactor", "TaxiFeeBottomFactor",
                "ExtraDispatchTimes", "DispatchInterval", "PaymentMethod", "PAXCountyOnly", "ShowFleet", "ShowCar",
                "EnableReserve", "ReserveMinMinute", "ReserveMaxMinute", "EnableSelectDriver", "EnableCoupon",
                "CompanyPayStatus", "AppID", "AppKey", "AppOSMerchantID", "AndroidMerchantPublicKey", "GoogleMapKey",
                "FareURL", "ReadMe_URL", "AppCarLocationURL", "MeNGoMaxCutBon", "SipServerGW",
                "HeartBeat");
        r.put("Contract_URL", contract(phone));
        r.put("MeNGoCardNo", p.get("MeNGoCardNo")).put("MeNGoIdent", p.get("MeNGoIdent"));
        return r.putAll(employees.getOrDefault(phone, Map.of()), EMPLOYEE_FIELDS);
    }

    synchronized Reply requestPassword(Connection c, Map<String, String> in) {
        Reply r = reply(in);
        Map<String, String> p = registered(in);
        if (p == null) {
            return r.put("Result", "1").put("Reason", "查無此手機號碼，請確認後再試。");
        }
        String email = p.getOrDefault("Email", "");
        if (email.isEmpty()) {
            return r.put("Result", "2").put("Reason", "此帳號未設定電子信箱，無法寄送密碼，請洽客服。");
        }
        mail(email, p.get("PnrPhone"), "密碼查詢", "您的密碼為：" + p.get("PnrPwd"));
        return r.put("Result", "0").put("Email", email);
    }

    synchronized Reply giveMeActivateSmsContent(Connection c, Map<String, String> in) {
        String phone = in.getOrDefault("PnrPhone", "");
        String text;
        if (phone.isEmpty()) {
            text = "請按「開通」傳送本簡訊，系統收到後即為您開通帳號。";
        } else {
            String code = String.format("%06d", random.nextInt(1_000_000));
            activationCodes.put(phone, code);
            text = "開通碼 " + code + "，手機 " + phone + "，請按「開通」傳送本簡訊以開通帳號。";
        }
        return reply(in).put("Result", "0").put("SMSContent", text)
                .put("SMSMachinePhoneNo", settings.get("SMSMachinePhoneNo"));
    }

    synchronized Reply heartBeat(Connection c, Map<String, String> in) {
        String phone = named(in);
        if (phone != null && !phone.isEmpty()) {
            remember(phone, c);
        }
        return reply(in).put("Result", "0");
    }

    Reply unknown(Connection c, Map<String, String> in) {
        return reply(in).put("Result", "1").put("Reason", "不支援的指令");
    }

    // ---- lists of the login reply ----

    String fleetList() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> f : fleets) {
            join(sb, "|").append(f.get("Name")).append('`').append(f.get("Phone")).append('`').append(f.get("Area"));
        }
        return sb.toString();
    }

    /**
     * name`basicKm`basicFee`unitKm`unitFee`bottomFactor`topFactor, the meter of each car type, in the
     * order of MTPInfoList (the app's fare estimate finds a car type's meter by its place there).
     */
    String taxiFeeList() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> f : carTypes) {
            join(sb, "|").append(meter(f));
        }
        return sb.toString();
    }

    /** meter`services(,)`deadline`description, one per car type; the deadline is today's, at the car type's time of day. */
    String carTypeList() {
        String today = new SimpleDateFormat("yyyy/MM/dd ").format(new Date());
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> t : carTypes) {
            join(sb, "|").append(meter(t)).append('`').append(t.get("Services")).append('`')
                    .append(today).append(t.get("Deadline")).append('`').append(t.get("Description"));
        }
        return sb.toString();
    }

    /**
     * The contract that the passenger agrees to before a first call, "name,Base64 of its text": the first
     * contract.N of the data for one of the fleets, the passenger's own or everyone's (PnrPhone empty); else "".
     */
    String contract(String phone) {
        for (Map<String, String> c : group("contract")) {
            boolean fleet = fleets.stream().anyMatch(f -> f.get("Name").equals(c.get("Fleet")));
            if (fleet && (c.get("PnrPhone").isEmpty() || c.get("PnrPhone").equals(phone))) {
                return c.get("Name") + "," + Base64.getEncoder().encodeToString(c.get("Text").getBytes(StandardCharsets.UTF_8));
            }
        }
        return "";
    }

    String carPictureList() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> t : carTypes) {
            if (!t.get("Picture").isEmpty()) join(sb, "|").append(t.get("Name")).append('`').append(pictures.url(t.get("Picture")));
        }
        return sb.toString();
    }

    static String meter(Map<String, String> m) {
        return String.join("`", m.get("Name"), m.get("BasicDistance"), m.get("BasicFee"), m.get("UnitDistance"),
                m.get("UnitFee"), m.get("BottomFactor"), m.get("TopFactor"));
    }

    static StringBuilder join(StringBuilder sb, String separator) {
        return sb.length() > 0 ? sb.append(separator) : sb;
    }

    // ---- rows and times of the commands' answers ----

    /** key`value|key`value… of the named fields that the record has (not empty). */
    static String row(Map<String, String> record, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String value = record.getOrDefault(field, "");
            if (!value.isEmpty()) {
                join(sb, "|").append(field).append('`').append(value);
            }
        }
        return sb.toString();
    }

    /** key`value|key`value… of every field of the record, in its order, empty ones too. */
    static String fullRow(Map<String, String> record) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : record.entrySet()) {
            join(sb, "|").append(f.getKey()).append('`').append(f.getValue());
        }
        return sb.toString();
    }

    /** A time as the server writes it. */
    static String time(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
    }

    // ---- state helpers ----

    /**
     * The phone of the passenger who sends a command (the screens' commands carry no identity of
     * their own): its PnrPhone or PnrID when sent, else the passenger with the latest login among
     * those whose lasting connection comes from the same address, else the one who logged in last.
     */
    synchronized String caller(Connection c, Map<String, String> in) {
        String named = named(in);
        if (named != null) {
            return named;
        }
        String last = "", lastHere = "";
        long lastLogin = -1, lastLoginHere = -1;
        for (Map<String, String> p : passengers.values()) {
            String t = p.getOrDefault("LastLogin", "");
            long login = t.isEmpty() ? -1 : Long.parseLong(t);
            if (login > lastLogin) {
                lastLogin = login;
                last = p.get("PnrPhone");
            }
            for (Connection pc : pushConnections.getOrDefault(p.get("PnrPhone"), List.of())) {
                if (login > lastLoginHere && pc.socket.getInetAddress().equals(c.socket.getInetAddress())) {
                    lastLoginHere = login;
                    lastHere = p.get("PnrPhone");
                }
            }
        }
        return lastLoginHere >= 0 ? lastHere : last;
    }

    /**
     * The phone of the passenger whom the command names by PnrPhone (as sent when no passenger has it)
     * or else by PnrID ("" when no passenger has it); null when it sends neither.
     */
    synchronized String named(Map<String, String> in) {
        String phone = in.getOrDefault("PnrPhone", "");
        String id = in.getOrDefault("PnrID", "");
        if (phone.isEmpty() && id.isEmpty()) {
            return null;
        }
        for (Map<String, String> p : passengers.values()) {
            if (!phone.isEmpty() ? phone.equals(p.get("PnrPhone")) : id.equals(p.get("PnrID"))) {
                return p.get("PnrPhone");
            }
        }
        return phone;
    }

    /** The passenger of PnrPhone (and CountryCode, when sent), or null. */
    synchronized Map<String, String> registered(Map<String, String> in) {
        Map<String, String> p = passengers.get(in.getOrDefault("PnrPhone", ""));
        String country = in.getOrDefault("CountryCode", "");
        if (p == null || (!country.isEmpty() && !country.equals(p.get("CountryCode")))) {
            return null;
        }
        return p;
    }

    /** "Sends" a mail: keeps it in mails. */
    synchronized void mail(String to, String phone, String subject, String text) {
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("To", to);
        mail.put("PnrPhone", phone);
        mail.put("Subject", subject);
        mail.put("Text", text);
        mails.add(mail);
    }

    synchronized void remember(String phone, Connection c) {
        List<Connection> list = pushConnections.computeIfAbsent(phone, k -> new ArrayList<>());
        list.remove(c);
        list.add(c);
    }

    synchronized void forget(Connection c) {
        for (List<Connection> list : pushConnections.values()) list.remove(c);
    }

    /** A new reply that echoes Act and SubAct. */
    static Reply reply(Map<String, String> in) {
        Reply r = new Reply().put("Act", in.getOrDefault("Act", ""));
        if (in.containsKey("SubAct")) r.put("SubAct", in.get("SubAct"));
        return r;
    }

    /** A data file of the replacement servers, from the class path or else from DATA_DIR. */
    static InputStream open(String name) throws IOException {
        InputStream in = DispatchServer.class.getResourceAsStream(name);
        Path file = Paths.get(DATA_DIR + name);
        if (in == null && Files.exists(file)) in = Files.newInputStream(file);
        if (in == null) throw new IOException(name + " is neither on the class path nor at " + file.toAbsolutePath());
        return in;
    }

    void loadData() throws IOException {
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(open(DATA), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String key : props.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            String value = props.getProperty(key).trim();
            if (parts.length == 3) {
                groups.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(parts[1], k -> new LinkedHashMap<>()).put(parts[2], value);
            } else {
                settings.put(key, value);
            }
        }
        fleets.addAll(group("fleet"));
        carTypes.addAll(group("carType"));
        for (Map<String, String> p : group("passenger")) passengers.put(p.get("PnrPhone"), p);
        for (Map<String, String> e : group("employee")) employees.put(e.get("PnrPhone"), e);
        for (Map<String, String> car : group("car")) cars.put(car.get("IMEI"), car);
        for (Map<String, String> b : group("blackList")) blackLists.computeIfAbsent(b.get("PnrPhone"), k -> new ArrayList<>()).add(b);
    }

    /** New records of a group of the data file (passenger.N.field) in the order of N, with "" for a missing field. */
    List<Map<String, String>> group(String name) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, Map<String, String>> byIndex = groups.getOrDefault(name, Map.of());
        byIndex.keySet().stream().sorted((a, b) -> Integer.compare(index(a), index(b))).forEach(k -> {
            Map<String, String> record = new LinkedHashMap<String, String>() {
                @Override
                public String get(Object key) {
                    return getOrDefault(key, "");
                }
            };
            record.putAll(byIndex.get(k));
            list.add(record);
        });
        return list;
    }

    static int index(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // ---- the wire ----

    @Override
    Connection connect(Socket socket) {
        return new Connection(socket);
    }

    /** Drops the leading % and trailing $ of a command text. */
    static String strip(String body) {
        String s = body;
        if (s.startsWith("%")) s = s.substring(1);
        if (s.endsWith("$")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static Map<String, String> parse(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("\\^")) {
            int idx = pair.indexOf('=');
            if (idx > 0) map.put(pair.substring(0, idx), pair.substring(idx + 1));
        }
        return map;
    }

    /** Keys and values in the order they were put; a null value is sent as "". */
    static class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();

        Reply put(String key, String value) {
            fields.put(key, value == null ? "" : value);
            return this;
        }

        /** The named fields of from, "" for a missing one. */
        Reply putAll(Map<String, String> from, String... keys) {
            for (String key : keys) put(key, from.get(key));
            return this;
        }

        String body() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                join(sb, "^").append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }

    /** One client connection: answers each frame. */
    class Connection extends LoopbackServer.Peer {
        /** Whether the client spoke plain %…$ text (it then gets plain text back). */
        volatile boolean plain;

        Connection(Socket socket) {
            super(socket);
        }

        /** Sends body (Act=…^…) as one frame; false when the connection is gone. */
        boolean send(String body) {
            return write(plain ? "%" + body + "$" : STX + AesCipher.encrypt(body, null) + EOT);
        }

        boolean send(Reply reply) {
            return send(reply.body());
        }

        // EOT (or ETX) ends a frame; so does the $ of a plain command (Base64 holds no $)
        @Override
        boolean ends(byte b) {
            return b == EOT || b == ETX || b == '$';
        }

        @Override
        void frame(String text) {
            handle(text.trim());
        }

        @Override
        void ended() {
            forget(this);
        }

        void handle(String text) {
            if (text.isEmpty()) return;
            String body;
            if (text.startsWith("%")) {
                plain = true;
                body = strip(text);
            } else {
                body = AesCipher.decrypt(text, null);
                if (body.isEmpty() && text.startsWith("Act=")) body = text; // sent without the cipher
                if (body.isEmpty()) return;
            }
            Map<String, String> in = parse(strip(body));
            Command command = commands.getOrDefault(in.getOrDefault("Act", ""), DispatchServer.this::unknown);
            Reply reply;
            try {
                reply = command.run(this, in);
            } catch (Exception e) {
                reply = reply(in).put("Result", "1").put("Reason", "伺服器處理錯誤");
            }
            if (reply != null) send(reply);
        }
    }
}
