// Replaces the dispatch server's own payment paths (company accounts, MeNGo points): the commands
// Employee, CompanyPay and MeNGoPay of the replacement DispatchServer.
package replacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Employee (Register, Unregister, UpdateEmpPayPwd, RequestEmpPayPwd), CompanyPay (Confirm, FillAddress,
 * GetPayRecords) and MeNGoPay (BindCard, RemoveCard, QueryBon, CutBon, GetPayRecords). The screens send
 * these on a connection of their own, without the passenger's phone: a command belongs to the
 * passenger that DispatchServer.caller finds. Employees are the server's `employees` (with
 * EmployeePayPassword); the companies that take part and the MeNGo cards (ident and points) are
 * settings of the data file (Company.&lt;tax id&gt;=name, MeNGoCard.&lt;card no&gt;=ident,points); pay
 * records are kept here.
 */
class PayCommands {
    static final String ALLOWED = "已可用";
    static final String PENDING = "審核中";

    final DispatchServer s;
    /** Pay records by passenger phone, oldest first; each has Kind CompanyPay or MeNGoPay. */
    final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    int payNumber = 0;

    PayCommands(DispatchServer s) {
        this.s = s;
    }

    static void install(DispatchServer s) {
        PayCommands p = new PayCommands(s);
        s.commands.put("Employee", p::employee);
        s.commands.put("CompanyPay", p::companyPay);
        s.commands.put("MeNGoPay", p::meNGoPay);
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    DispatchServer.Reply fail(Map<String, String> in, String result, String reason) {
        return DispatchServer.reply(in).put("Result", result).put("Reason", reason);
    }

    // ---- Employee ----

    DispatchServer.Reply employee(DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            if (phone.isEmpty()) return fail(in, "9", "請先登入。");
            Map<String, String> e = s.employees.get(phone);
            String sub = in.getOrDefault("SubAct", "");
            String password = in.getOrDefault("EmployeePayPassword", "");
            if (sub.equals("Register")) {
                if (e != null) return fail(in, "1", "此帳號已是企業客戶。");
                String taxId = in.getOrDefault("CompanyTaxIDNumber", "");
                String company = s.setting("Company." + taxId);
                if (company.isEmpty()) return fail(in, "2", "查無此公司統編，請洽貴公司管理者。");
                if (!password.matches("\\d{6}")) return fail(in, "3", "付款密碼需為六位數字。");
                e = new LinkedHashMap<>();
                e.put("PnrPhone", phone);
                for (String key : new String[] {"EmployeeID", "EmployeeName", "CompanyTaxIDNumber", "DepartmentName",
                        "EmployeePayPassword"}) {
                    e.put(key, in.getOrDefault(key, ""));
                }
                e.put("EmployeeStatus", PENDING);
                s.employees.put(phone, e);
                return employeeReply(in, e).put("PnrCompany", company)
                        .put("Reason", "註冊成功，待公司審核通過後即可使用。");
            }
            if (e == null) return fail(in, "1", "尚未註冊企業客戶。");
            if (sub.equals("Unregister")) {
                s.employees.remove(phone);
                return DispatchServer.reply(in).put("Result", "0");
            }
            if (sub.equals("UpdateEmpPayPwd")) {
                if (!password.equals(e.get("EmployeePayPassword"))) return fail(in, "2", "原付款密碼錯誤。");
                String next = in.getOrDefault("NewEmployeePayPassword", "");
                if (!next.matches("\\d{6}")) return fail(in, "3", "付款密碼需為六位數字。");
                e.put("EmployeePayPassword", next);
                return DispatchServer.reply(in).put("Result", "0");
            }
            if (sub.equals("RequestEmpPayPwd")) {
                Map<String, String> p = s.passengers.get(phone);
                String email = p == null ? "" : p.getOrDefault("Email", "");
                if (email.isEmpty()) return fail(in, "2", "此帳號未設定電子信箱，無法寄送付款密碼。");
                s.mail(email, phone, "付款密碼查詢", "您的企業簽單付款密碼為：" + e.get("EmployeePayPassword"));
                return DispatchServer.reply(in).put("Result", "0").put("Reason", "付款密碼已寄至 " + email);
            }
            return s.unknown(c, in);
        }
    }

    static DispatchServer.Reply employeeReply(Map<String, String> in, Map<String, String> e) {
        return DispatchServer.reply(in).put("Result", "0").putAll(e, DispatchServer.EMPLOYEE_FIELDS);
    }

    // ---- CompanyPay ----

    DispatchServer.Reply companyPay(DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            Map<String, String> e = s.employees.get(phone);
            if (e == null) return fail(in, "1", "尚未註冊企業客戶。");
            String sub = in.getOrDefault("SubAct", "");
            if (sub.equals("Confirm")) {
                if (!ALLOWED.equals(e.get("EmployeeStatus"))) {
                    return fail(in, "2", "企業客戶狀態為" + e.get("EmployeeStatus") + "，無法付款。");
                }
                if (!in.getOrDefault("EmployeePayPassword", "").equals(e.get("EmployeePayPassword"))) {
                    return fail(in, "3", "付款密碼錯誤。");
                }
                int amount = number(in.getOrDefault("Amount", ""));
                if (amount <= 0) return fail(in, "4", "付款金額有誤。");
                if (in.getOrDefault("Fleet", "").isEmpty() || in.getOrDefault("CallNo", "").isEmpty()) {
                    return fail(in, "5", "無法辨識司機，請重新掃描。");
                }
                String jobId = in.getOrDefault("JobID", "");
                if (jobId.isEmpty()) jobId = String.format("CP%06d", ++payNumber);
                Map<String, String> job = s.jobs.getOrDefault(jobId, Map.of());
                Map<String, String> r = record("CompanyPay", jobId, in);
                r.put("CombineAddress", job.getOrDefault("CombineAddress", ""));
                r.put("Destination", job.getOrDefault("Destination", job.getOrDefault("DestAddr", "")));
                r.put("PayReason", in.getOrDefault("PayReason", ""));
                add(phone, r);
                return DispatchServer.reply(in).put("Result", "0").put("JobID", jobId)
                        .put("Reason", "付款成功，金額 " + amount + " 元。");
            }
            if (sub.equals("FillAddress")) {
                for (Map<String, String> r : list(phone, "CompanyPay")) {
                    if (r.get("JobID").equals(in.getOrDefault("JobID", ""))) {
                        for (String key : new String[] {"CombineAddress", "Destination", "PayReason"}) {
                            if (r.get(key).isEmpty()) r.put(key, in.getOrDefault(key, ""));
                        }
                        return DispatchServer.reply(in).put("Result", "0");
                    }
                }
                return fail(in, "2", "查無此筆交易紀錄。");
            }
            if (sub.equals("GetPayRecords")) return recordList(in, list(phone, "CompanyPay"));
            return s.unknown(c, in);
        }
    }

    // ---- MeNGoPay ----

    DispatchServer.Reply meNGoPay(DispatchServer.Connection c, Map<String, String> in) {
        synchronized (s) {
            String phone = s.caller(c, in);
            Map<String, String> p = s.passengers.get(phone);
            if (p == null) return fail(in, "9", "請先登入。");
            String sub = in.getOrDefault("SubAct", "");
            String cardNo = in.getOrDefault("CardNo", "");
            if (sub.equals("BindCard")) {
                String[] card = s.setting("MeNGoCard." + cardNo).split(",");
                if (card.length < 2 || !card[0].equals(in.getOrDefault("Ident", ""))) {
                    return fail(in, "1", "卡片號碼或身分證號有誤。");
                }
                for (Map<String, String> other : s.passengers.values()) {
                    if (other != p && cardNo.equals(other.get("MeNGoCardNo"))) return fail(in, "2", "此卡已由其他帳號綁定。");
                }
                p.put("MeNGoCardNo", cardNo);
                p.put("MeNGoIdent", card[0]);
                return DispatchServer.reply(in).put("Result", "0").put("CardNo", cardNo);
            }
            if (sub.equals("GetPayRecords")) return recordList(in, list(phone, "MeNGoPay"));
            if (cardNo.isEmpty() || !cardNo.equals(p.get("MeNGoCardNo"))) return fail(in, "3", "此卡片未綁定於本帳號。");
            String[] card = s.setting("MeNGoCard." + cardNo).split(",");
            int bonus = card.length < 2 ? 0 : number(card[1]);
            if (sub.equals("RemoveCard")) {
                p.put("MeNGoCardNo", "");
                p.put("MeNGoIdent", "");
                return DispatchServer.reply(in).put("Result", "0");
            }
            if (sub.equals("QueryBon")) {
                return DispatchServer.reply(in).put("Result", "0").put("CardNo", cardNo).put("Bonus", String.valueOf(bonus));
            }
            if (sub.equals("CutBon")) {
                int amount = number(in.getOrDefault("Amount", ""));
                int cut = number(in.getOrDefault("CutBon", ""));
                int max = number(s.setting("MeNGoMaxCutBon"));
                if (amount <= 0 || cut <= 0) return fail(in, "4", "金額或折抵點數有誤。");
                if (cut > bonus) return fail(in, "5", "點數不足，剩餘 " + bonus + " 點。");
                if (cut > amount || (max >= 0 && cut > max)) return fail(in, "6", "折抵點數超過上限。");
                s.setSetting("MeNGoCard." + cardNo, card[0] + "," + (bonus - cut));
                String jobId = in.getOrDefault("JobID", "");
                if (jobId.isEmpty()) jobId = String.format("MG%06d", ++payNumber);
                Map<String, String> r = record("MeNGoPay", jobId, in);
                r.put("CardNo", cardNo);
                r.put("Details", "折抵 " + cut + " 點，現金支付 " + (amount - cut) + " 元");
                add(phone, r);
                return DispatchServer.reply(in).put("Result", "0").put("Bonus", String.valueOf(bonus - cut))
                        .put("Reason", "折抵成功，請以現金支付 " + (amount - cut) + " 元。");
            }
            return s.unknown(c, in);
        }
    }

    // ---- pay records ----

    static Map<String, String> record(String kind, String jobId, Map<String, String> in) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("Kind", kind);
        r.put("JobID", jobId);
        r.put("TransactionTime", DispatchServer.time(new Date()));
        r.put("TradeType", "S");
        r.put("Fleet", in.getOrDefault("Fleet", ""));
        r.put("CallNo", in.getOrDefault("CallNo", ""));
        r.put("Amount", in.getOrDefault("Amount", ""));
        return r;
    }

    void add(String phone, Map<String, String> r) {
        records.computeIfAbsent(phone, k -> new ArrayList<>()).add(r);
    }

    List<Map<String, String>> list(String phone, String kind) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : records.getOrDefault(phone, List.of())) {
            if (r.get("Kind").equals(kind)) out.add(r);
        }
        return out;
    }

    /** RecordList, newest first: rows by *, fields by |, key and value by a backquote. */
    static DispatchServer.Reply recordList(Map<String, String> in, List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = list.size() - 1; i >= 0; i--) {
            Map<String, String> row = new LinkedHashMap<>(list.get(i));
            row.remove("Kind");
            DispatchServer.join(sb, "*").append(DispatchServer.fullRow(row));
        }
        return DispatchServer.reply(in).put("Result", "0").put("Rows", String.valueOf(list.size()))
                .put("RecordList", sb.toString());
    }
}
