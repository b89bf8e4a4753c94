// Replaces the dispatch server's account commands (RegisterActivity, OpenCodeActivity, InformationActivity):
// registering, activating with an open code, changing the password and the passenger's data, deleting the account.
package replacement;

import replacement.DispatchServer.Reply;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Register keeps a new passenger pending (Activated=0) and, when SendAuthorizeCode asks for it, makes
 * an open code (activationCodes, "sent" by SMS); RequestOpenCode makes a new one; VerifyOpenCode with
 * that code activates the passenger, who can then log in with the registered password.
 */
final class AccountCommands {
    static final String[] PASSENGER_FIELDS = {"PnrID", "CountryCode", "PnrPhone", "PnrPwd", "PnrName", "PnrTitle",
            "PnrCompany", "Email", "Birthday", "Introducer", "Activated", "FCMRegistrationID", "IMEICode"};

    private AccountCommands() {
    }

    static void install(DispatchServer s) {
        s.commands.put("Register", (c, in) -> register(s, in));
        s.commands.put("RequestOpenCode", (c, in) -> requestOpenCode(s, in));
        s.commands.put("VerifyOpenCode", (c, in) -> verifyOpenCode(s, in));
        s.commands.put("ChangePassword", (c, in) -> changePassword(s, c, in));
        s.commands.put("ChangePnrData", (c, in) -> changePnrData(s, c, in));
        s.commands.put("DeleteAccount", (c, in) -> deleteAccount(s, c, in));
    }

    static Reply register(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            String phone = in.getOrDefault("PnrPhone", "");
            if (phone.isEmpty() || in.getOrDefault("PnrPwd", "").isEmpty() || in.getOrDefault("PnrName", "").isEmpty()) {
                return r.put("Result", "1").put("Reason", "註冊資料不完整，請重新輸入。");
            }
            Map<String, String> old = s.passengers.get(phone);
            if (old != null && "1".equals(old.get("Activated"))) {
                return r.put("Result", "2").put("Reason", "此手機號碼已註冊，請直接登入。");
            }
            String introducer = in.getOrDefault("Introducer", "");
            if (!introducer.isEmpty() && !s.passengers.containsKey(introducer)) {
                return r.put("Result", "3").put("Reason", "查無介紹人 " + introducer + "，請確認後再試。");
            }
            Map<String, String> p = new LinkedHashMap<>();
            for (String key : PASSENGER_FIELDS) {
                p.put(key, in.getOrDefault(key, ""));
            }
            p.put("PnrID", old != null ? old.get("PnrID") : nextPnrId(s));
            p.put("Activated", "0");
            s.passengers.put(phone, p);
            String reason = "註冊成功，請以手機 " + phone + " 收到的開通碼開通帳號。";
            if ("true".equalsIgnoreCase(in.get("SendAuthorizeCode"))) {
                newCode(s, phone);
            } else {
                s.activationCodes.remove(phone);
                reason = "註冊成功，請傳送開通簡訊開通帳號。";
            }
            return r.put("Result", "0").put("Reason", reason).put("PnrID", p.get("PnrID")).put("AccountStatus", "0");
        }
    }

    static Reply requestOpenCode(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            Map<String, String> p = s.registered(in);
            if (p == null || "1".equals(p.get("Activated"))) {
                return notPending(r, p);
            }
            newCode(s, p.get("PnrPhone"));
            return r.put("Result", "0").put("Reason", "開通碼已以簡訊傳送至 " + p.get("PnrPhone") + "。")
                    .put("PnrID", p.get("PnrID"));
        }
    }

    static Reply verifyOpenCode(DispatchServer s, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            Map<String, String> p = s.registered(in);
            if (p == null || "1".equals(p.get("Activated"))) {
                return notPending(r, p);
            }
            String code = s.activationCodes.get(p.get("PnrPhone"));
            if (code == null || !code.equals(in.getOrDefault("OpenCode", "").trim())) {
                return r.put("Result", "1").put("Reason", "開通碼錯誤，請重新輸入。");
            }
            p.put("Activated", "1");
            s.activationCodes.remove(p.get("PnrPhone"));
            return r.put("Result", "0").put("Reason", "").put("PnrID", p.get("PnrID"));
        }
    }

    static Reply changePassword(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            Map<String, String> p = s.passengers.get(s.caller(c, in));
            if (p == null) {
                return r.put("Result", "1").put("Reason", "查無此帳號。");
            }
            if (!p.getOrDefault("PnrPwd", "").equals(in.getOrDefault("OldPnrPwd", ""))) {
                return r.put("Result", "2").put("Reason", "原始密碼錯誤。");
            }
            String newPwd = in.getOrDefault("NewPnrPwd", "");
            if (newPwd.isEmpty()) {
                return r.put("Result", "3").put("Reason", "請輸入新密碼。");
            }
            p.put("PnrPwd", newPwd);
            return r.put("Result", "0");
        }
    }

    static Reply changePnrData(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            Map<String, String> p = s.passengers.get(s.caller(c, in));
            if (p == null) {
                return r.put("Result", "1").put("Reason", "查無此帳號。");
            }
            for (String key : new String[] {"Email", "PnrName", "PnrTitle", "PnrCompany", "Birthday"}) {
                if (in.containsKey(key)) p.put(key, in.get(key));
            }
            return r.put("Result", "0");
        }
    }

    /** Deletes the account of the passenger who asks (the screen sends no phone). */
    static Reply deleteAccount(DispatchServer s, DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            Reply r = DispatchServer.reply(in);
            String phone = s.caller(c, in);
            if (s.passengers.remove(phone) == null) {
                return r.put("Result", "1").put("Reason", "查無此帳號。");
            }
            s.employees.remove(phone);
            s.activationCodes.remove(phone);
            s.pushConnections.remove(phone);
            return r.put("Result", "0");
        }
    }

    /** The refusal of an open code for a registration p that is missing (null) or already activated. */
    static Reply notPending(Reply r, Map<String, String> p) {
        if (p == null) {
            return r.put("Result", "3").put("Reason", "查無此註冊資料，請重新註冊。");
        }
        return r.put("Result", "2").put("Reason", "此帳號已開通，請直接登入。");
    }

    static void newCode(DispatchServer s, String phone) {
        s.activationCodes.put(phone, String.format("%06d", s.random.nextInt(1_000_000)));
    }

    /** P + 8 digits, one past the highest PnrID given so far. */
    static String nextPnrId(DispatchServer s) {
        int max = 0;
        for (Map<String, String> p : s.passengers.values()) {
            String id = p.getOrDefault("PnrID", "");
            if (id.matches("P\\d+")) max = Math.max(max, Integer.parseInt(id.substring(1)));
        }
        return String.format("P%08d", max + 1);
    }
}
