// Replaces the app's chat and call control server (LinphoneService's JSON socket):
// a small working server on 127.0.0.1 that keeps each job's chat in memory and commands the app's SIP
// engine as the real one would.
package replacement;

import app.util.LegacyAesCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat protocol on TCP: a frame is STX + LegacyAesCipher(JSON) + ETX, each JSON names its command
 * in ActCmd. A client logs in (Login), and gets its SIP account (SipSet); it asks for a job's chat
 * (GetSipMessageWithJobID), writes to it (SipMessageWithJobID, pushed to the job's clients as
 * SipMessageAdd) and asks for a call with the job's driver (SipCallWithJobID, answered by a SipCall
 * to the driver's SIP id). Jobs come from the dispatch server's jobs or from openJob; the driver's
 * side (his messages, reading, calling) is played through the public methods.
 */
public class ChatServer extends LoopbackServer<ChatServer.Client> {
    static final String APP_TYPE = "CallTaxi";
    static final String CLOSED = "行程已結束，無法再傳送訊息。";

    final DispatchServer dispatch;

    // ---- state (guarded by this) ----
    /** The chat rooms by JobID. */
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** SIP accounts handed out, by IMEI. */
    final Map<String, String> sipUsers = new HashMap<>();
    int heartBeatSec = 15;
    int clientCallingTimeoutSec = 15;
    int clientTalkingTimeoutSec = 300;
    String sipDomain = "127.0.0.1:5060";
    String quickReplies = "我在上車地點等您;請稍等，馬上到;好的，謝謝";
    int lastMessageId = 0;
    int lastSipUser = 7000;
    final List<String> heartBeats = new ArrayList<>();
    final List<String> registrations = new ArrayList<>();
    final List<Map<String, String>> callRequests = new ArrayList<>();

    /** A job's chat: its driver, whether it is still open, its messages and how far each one read. */
    static class Room {
        final String jobId;
        final String fleet;
        final String callNo;
        /** The passenger's phone, whose device (IMEICode of his dispatch login) gets the job's pushes. */
        String pnrPhone = "";
        boolean open = true;
        final List<Map<String, String>> messages = new ArrayList<>();
        /** The last MessageID that each member (IMEI) read. */
        final Map<String, Integer> reads = new LinkedHashMap<>();

        Room(String jobId, String fleet, String callNo) {
            this.jobId = key(jobId);
            this.fleet = fleet;
            this.callNo = callNo;
        }

        String driverImei() {
            return "DRIVER" + callNo;
        }

        String driverSip() {
            return "8" + callNo;
        }
    }

    ChatServer(int port, DispatchServer dispatch) throws IOException {
        this.dispatch = dispatch;
        listen(port, "chat");
    }

    // ---- public API ----

    /** Starts the server; dispatch (may be null) lends it its jobs. */
    public static ChatServer start(int port, DispatchServer dispatch) throws IOException {
        return new ChatServer(port, dispatch);
    }

    /** A job of the passenger pnrPhone whose chat is open (the dispatch server's jobs have one without this). */
    public synchronized void openJob(String jobId, String fleet, String callNo, String pnrPhone) {
        Room room = newRoom(jobId, fleet, callNo);
        room.pnrPhone = pnrPhone;
        rooms.put(room.jobId, room);
    }

    /** The ride ended: the chat can be read, no more written to, and the driver can't be called. */
    public synchronized void closeJob(String jobId) {
        Room room = room(jobId);
        if (room != null) {
            room.open = false;
        }
    }

    /** The job's driver writes text; it is pushed to the job's clients. Returns its MessageID, or -1. */
    public int driverSays(String jobId, String text) {
        Map<String, String> message;
        Room room;
        synchronized (this) {
            room = room(jobId);
            if (room == null || !room.open) {
                return -1;
            }
            message = add(room, text, "Driver", room.driverImei());
        }
        pushToRoom(room, added(message));
        return Integer.parseInt(message.get("MessageID"));
    }

    /** The job's driver read every message so far; the job's clients are told (SipMessageReaded). */
    public void driverReads(String jobId) {
        JSONObject push;
        Room room;
        synchronized (this) {
            room = room(jobId);
            if (room == null) {
                return;
            }
            room.reads.put(room.driverImei(), lastId(room));
            push = json("ActCmd", "SipMessageReaded", "JobID", room.jobId);
            put(push, "ReadedList", readList(room));
        }
        pushToRoom(room, push);
    }

    /**
     * The job's driver calls the passenger: the passenger's clients get SipCallWithJobID, which opens
     * the job's chat; the driver's SIP call itself reaches the app's SIP engine. False if none got it.
     */
    public boolean driverCalls(String jobId) {
        return command(json("ActCmd", "SipCallWithJobID", "JobID", key(jobId)));
    }

    /** Commands the logged-in clients to answer the call that rings (SipAnswer). */
    public boolean answer() {
        return command(json("ActCmd", "SipAnswer", "VideoStatus", "false"));
    }

    /** Commands the logged-in clients to hang up (SipTerminate). */
    public boolean terminate() {
        return command(json("ActCmd", "SipTerminate"));
    }

    /** Logs the clients out with a reason that they show. */
    public boolean logout(String reason) {
        return command(json("ActCmd", "Logout", "Reason", reason));
    }

    /** Copies of a job's messages, oldest first (an empty list for an unknown job). */
    public synchronized List<Map<String, String>> messages(String jobId) {
        List<Map<String, String>> list = new ArrayList<>();
        Room room = room(jobId);
        if (room != null) {
            for (Map<String, String> m : room.messages) list.add(new LinkedHashMap<>(m));
        }
        return list;
    }

    /** The SIP registration states that the clients reported ("user=state", RegistrationState numbers), in order. */
    public synchronized List<String> registrations() {
        return new ArrayList<>(registrations);
    }

    /** The call states (CallStatusTXT) that the clients reported, in order. */
    public List<String> callStates() {
        List<String> list = new ArrayList<>();
        for (Client c : connections) list.addAll(c.callStates);
        return list;
    }

    /** The calls asked for (JobID, ActionBy, Result), in order. */
    public synchronized List<Map<String, String>> callRequests() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> m : callRequests) list.add(new LinkedHashMap<>(m));
        return list;
    }

    /** The IMEIs of the heartbeats received, in order. */
    public synchronized List<String> heartBeats() {
        return new ArrayList<>(heartBeats);
    }

    /** How many clients are logged in now. */
    public int loggedIn() {
        int n = 0;
        for (Client c : connections) {
            if (c.loggedIn) n++;
        }
        return n;
    }

    // ---- commands ----

    JSONObject handle(Client c, JSONObject in) {
        String act = in.optString("ActCmd", "");
        switch (act) {
            case "Login":
                return login(c, in);
            case "HeartBeat":
                synchronized (this) {
                    heartBeats.add(c.imei);
                }
                return json("ActCmd", act, "Result", "0");
            case "SipStatus":
                synchronized (this) {
                    registrations.add(in.optString("SipUser", "") + "=" + in.optString("SipStatus", ""));
                }
                return null;
            case "SipCallStatus":
                c.callStates.add(in.optString("CallStatusTXT", ""));
                return null;
            case "GetSipMessageWithJobID":
                return getMessages(c, in);
            case "SipMessageWithJobID":
                return sendMessage(c, in);
            case "SipMessageAdd":
                return messageShown(c, in);
            case "SipCallWithJobID":
                return callWithJob(c, in);
            case "SipTerminate":
                return null; // the client's acknowledgement
            default:
                return json("ActCmd", act, "Result", "1", "Reason", "不支援的指令");
        }
    }

    JSONObject login(Client c, JSONObject in) {
        String imei = in.optString("IMEI", "");
        if (imei.isEmpty() || !APP_TYPE.equals(in.optString("APPType", ""))) {
            return json("ActCmd", "Login", "Result", "1", "Reason", "登入失敗：無法辨識此裝置。");
        }
        String user;
        synchronized (this) {
            c.imei = imei;
            c.loggedIn = true;
            user = sipUsers.computeIfAbsent(imei, k -> String.valueOf(++lastSipUser));
        }
        c.send(json("ActCmd", "Login", "Result", "0", "HeartBeat", String.valueOf(heartBeatSec),
                "ClientCallingTimeoutSec", String.valueOf(clientCallingTimeoutSec),
                "ClientTalkingTimeoutSec", String.valueOf(clientTalkingTimeoutSec),
                "PassengerMessageCan", quickReplies));
        // every client gets its SIP account, so that it can call and be called
        return json("ActCmd", "SipSet", "SipUser", user, "SipPassword", "pw" + user, "SipDomain", sipDomain);
    }

    JSONObject getMessages(Client c, JSONObject in) {
        String jobId = in.optString("JobID", "");
        JSONObject reply;
        Room room;
        synchronized (this) {
            room = room(jobId);
            if (room == null) {
                return json("ActCmd", "GetSipMessageWithJobID", "JobID", jobId, "Result", "1", "Reason", "查無此任務的對話。");
            }
            c.jobId = room.jobId;
            room.reads.put(c.imei, lastId(room));
            reply = json("ActCmd", "GetSipMessageWithJobID", "JobID", jobId, "Result", "0",
                    "MessageTitle", room.fleet + " " + room.callNo + " 司機" + (room.open ? "" : "（行程已結束）"),
                    "MessageTitleTextColor", room.open ? "255,255,255" : "160,160,160",
                    "ButtonEnableStatus", String.valueOf(room.open));
            JSONArray list = new JSONArray();
            for (Map<String, String> m : room.messages) list.put(new JSONObject(m));
            put(reply, "MessageList", list);
            put(reply, "ReadedList", readList(room));
        }
        return reply;
    }

    JSONObject sendMessage(Client c, JSONObject in) {
        String jobId = in.optString("JobID", "");
        String text = in.optString("Message", "");
        Map<String, String> message;
        Room room;
        synchronized (this) {
            room = room(jobId);
            String reason = room == null ? "查無此任務的對話。" : !room.open ? CLOSED : text.trim().isEmpty() ? "訊息不可空白。" : "";
            if (!reason.isEmpty()) {
                return json("ActCmd", "SipMessageWithJobID", "JobID", jobId, "Result", "1", "Reason", reason);
            }
            message = add(room, text, in.optString("ActionBy", ""), c.imei);
            room.reads.put(c.imei, lastId(room));
        }
        c.send(json("ActCmd", "SipMessageWithJobID", "JobID", jobId, "Result", "0", "MessageID", message.get("MessageID")));
        pushToRoom(room, added(message));
        return null;
    }

    /** A client's acknowledgement of a SipMessageAdd: Result 0 means the message shows on its chat. */
    JSONObject messageShown(Client c, JSONObject in) {
        if (in.optString("Result", "").equals("0")) {
            synchronized (this) {
                Room room = room(in.optString("JobID", ""));
                int id = in.optInt("MessageID", 0);
                if (room != null && id > room.reads.getOrDefault(c.imei, 0)) {
                    room.reads.put(c.imei, id);
                }
            }
        }
        return null;
    }

    /** The app asks for a call with the job's driver, or acknowledges the server's SipCallWithJobID. */
    JSONObject callWithJob(Client c, JSONObject in) {
        String jobId = in.optString("JobID", "");
        String actionBy = in.optString("ActionBy", "");
        Room room;
        synchronized (this) {
            Map<String, String> request = new LinkedHashMap<>();
            request.put("JobID", jobId);
            request.put("ActionBy", actionBy);
            request.put("Result", in.optString("Result", ""));
            callRequests.add(request);
            if (in.has("Result")) {
                return null; // acknowledgement
            }
            room = room(jobId);
            String reason = room == null ? "查無此任務。" : !room.open ? "行程已結束，無法通話。" : "";
            if (!reason.isEmpty()) {
                return json("ActCmd", "SipCallWithJobID", "JobID", jobId, "Result", "1", "Reason", reason);
            }
        }
        c.send(json("ActCmd", "SipCallWithJobID", "JobID", jobId, "Result", "0"));
        if (APP_TYPE.equals(actionBy)) {
            // the passenger calls: his SIP engine calls the driver's SIP id
            return json("ActCmd", "SipCall", "JobID", jobId, "TargetSipID", room.driverSip());
        }
        return null; // the driver's call that a push announced: the driver's phone rings the passenger
    }

    // ---- state helpers (callers hold the lock) ----

    /** The server knows a job by the last 31 characters of its JobID, as the app's chat screen does. */
    static String key(String jobId) {
        return jobId.length() > 31 ? jobId.substring(jobId.length() - 31) : jobId;
    }

    /** The job's room; a job of the dispatch server gets one (closed once its ride ended or was cancelled). */
    Room room(String jobId) {
        Room room = rooms.get(key(jobId));
        Map<String, String> job = null;
        if (dispatch != null) {
            synchronized (dispatch) {
                for (Map.Entry<String, Map<String, String>> e : dispatch.jobs.entrySet()) {
                    if (key(e.getKey()).equals(key(jobId))) job = new HashMap<>(e.getValue());
                }
            }
        }
        if (room == null && job != null) {
            room = newRoom(jobId, job.getOrDefault("Fleet", ""), job.getOrDefault("CallNo", ""));
            room.pnrPhone = job.getOrDefault("PnrPhone", "");
            rooms.put(room.jobId, room);
        }
        String status = job == null ? "" : job.getOrDefault("CurrStatus", "");
        if (room != null && (status.equals(TripCommands.DONE) || status.equals(TripCommands.CANCELLED))) {
            room.open = false;
        }
        return room;
    }

    /** A job's room opens with the system's line that says who is on it. */
    Room newRoom(String jobId, String fleet, String callNo) {
        Room room = new Room(jobId, fleet, callNo);
        add(room, "已為您建立與 " + fleet + " " + callNo + " 號司機的對話。", "System", "");
        return room;
    }

    Map<String, String> add(Room room, String text, String actionBy, String imei) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("MessageID", String.valueOf(++lastMessageId));
        m.put("JobID", room.jobId);
        m.put("Message", text);
        m.put("ActionBy", actionBy);
        m.put("IMEI", imei);
        m.put("CallNo", room.callNo);
        m.put("CreateTime", DispatchServer.time(new Date()));
        room.messages.add(m);
        return m;
    }

    static int lastId(Room room) {
        return room.messages.isEmpty() ? 0 : Integer.parseInt(room.messages.get(room.messages.size() - 1).get("MessageID"));
    }

    static JSONArray readList(Room room) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : room.reads.entrySet()) {
            list.put(new JSONObject(Map.of("IMEI", e.getKey(), "MessageID", String.valueOf(e.getValue()))));
        }
        return list;
    }

    static JSONObject added(Map<String, String> message) {
        JSONObject push = new JSONObject(message);
        put(push, "ActCmd", "SipMessageAdd");
        return push;
    }

    /** Sends push to the clients that have the job's chat open and to the job's passenger's device. */
    void pushToRoom(Room room, JSONObject push) {
        Map<String, String> passenger = dispatch == null ? null : dispatch.passenger(room.pnrPhone);
        String device = passenger == null ? "" : passenger.getOrDefault("IMEICode", "");
        while (!device.isEmpty() && device.length() < 15) {
            device += "0"; // the app pads its id so in its chat login
        }
        for (Client c : connections) {
            if (c.loggedIn && (room.jobId.equals(c.jobId) || (!device.isEmpty() && device.equals(c.imei)))) c.send(push);
        }
    }

    /** Sends a command to every logged-in client; false when there is none. */
    boolean command(JSONObject cmd) {
        boolean sent = false;
        for (Client c : connections) {
            if (c.loggedIn) sent |= c.send(cmd);
        }
        return sent;
    }

    static JSONObject json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) put(o, keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- the wire ----

    @Override
    Client connect(Socket socket) {
        return new Client(socket);
    }

    /** One app connection: reads frames until it closes, answers each one. */
    class Client extends LoopbackServer.Peer {
        volatile String imei = "";
        volatile boolean loggedIn;
        /** The job whose chat the client has open. */
        volatile String jobId = "";
        final List<String> callStates = new CopyOnWriteArrayList<>();

        Client(Socket socket) {
            super(socket);
        }

        boolean send(JSONObject json) {
            try {
                return write(STX + LegacyAesCipher.encrypt(json.toString(), null) + ETX);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        boolean ends(byte b) {
            return b == ETX;
        }

        @Override
        void ended() {
            loggedIn = false;
        }

        @Override
        void frame(String text) {
            String body = LegacyAesCipher.decrypt(text, null);
            if (body.isEmpty()) {
                return;
            }
            JSONObject reply;
            try {
                reply = handle(this, new JSONObject(body));
            } catch (JSONException e) {
                reply = json("Result", "1", "Reason", "格式錯誤");
            }
            if (reply != null) {
                send(reply);
            }
        }
    }
}
