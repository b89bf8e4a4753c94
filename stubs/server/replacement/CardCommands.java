// Replaces the dispatch server's side of card payment (Act=TapPay): the passenger's bound credit
// cards (DirectPay_*), the merchant id of a fleet for Google Pay (GetTPMerchantID), a payment by a
// Google Pay prime (AndroidPay_PayByPrime) and the records of those payments.
package replacement;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The TapPay commands, by SubAct, over the cards and pay records kept here. A card is bound
 * from the prime that the app got from the payment gateway: the card's type comes from its bincode,
 * its issuer from the settings (cardIssuer.bincode), and the first card of a passenger is its
 * default. Seed cards: the setting card.phone = bincode`lastFour rows split by |, the first the
 * default. A SubAct that is not here goes to the TapPay command installed before, if any.
 */
class CardCommands {
    final DispatchServer s;
    /** Each passenger's bound cards by phone: CardID, Bincode, LastFour, Type, Issuer, DefaultCard (1 or 0). */
    final Map<String, List<Map<String, String>>> cards = new LinkedHashMap<>();
    /** Each passenger's TapPay payments by phone, oldest first: TransactionTime, TradeType, Amount, Details. */
    final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    int cardSerial = 1000;
    int confirmSerial = 5000;

    CardCommands(DispatchServer s) {
        this.s = s;
    }

    static void install(DispatchServer s) {
        CardCommands p = new CardCommands(s);
        for (Map.Entry<String, String> e : s.settings.entrySet()) {
            if (e.getKey().startsWith("card.")) {
                for (String row : e.getValue().split("\\|")) {
                    String[] f = row.split("`");
                    if (f.length == 2) p.bind(e.getKey().substring(5), f[0], f[1]);
                }
            }
        }
        DispatchServer.Command before = s.commands.get("TapPay");
        s.commands.put("TapPay", (c, in) -> {
            synchronized (s) {
                String phone = s.caller(c, in);
                switch (in.getOrDefault("SubAct", "")) {
                    case "DirectPay_GetAllCardInfo": return p.allCards(phone, in);
                    case "DirectPay_BindCard": return p.bindCard(phone, in);
                    case "DirectPay_SetDefaultCard": return p.setDefaultCard(phone, in);
                    case "DirectPay_RemoveCard": return p.removeCard(phone, in);
                    case "GetTPMerchantID": return p.merchantId(in);
                    case "AndroidPay_PayByPrime": return p.payByPrime(phone, in);
                    case "GetPayRecords": return p.payRecords(phone, in, "Google Pay");
                    case "DirectPay_GetPayRecords": return p.payRecords(phone, in, "信用卡");
                    default: break;
                }
            }
            return before != null ? before.run(c, in) : s.unknown(c, in);
        });
    }

    // ---- the bound cards ----

    DispatchServer.Reply allCards(String phone, Map<String, String> in) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> card : cards.getOrDefault(phone, List.of())) {
            DispatchServer.join(sb, "*").append(DispatchServer.fullRow(card));
        }
        return DispatchServer.reply(in).put("Result", "0").put("RecordList", sb.toString());
    }

    DispatchServer.Reply bindCard(String phone, Map<String, String> in) {
        DispatchServer.Reply r = DispatchServer.reply(in);
        String bincode = in.getOrDefault("Bincode", "");
        String lastFour = in.getOrDefault("LastFour", "");
        if (phone.isEmpty()) {
            return r.put("Result", "1").put("Reason", "請先登入。");
        }
        if (in.getOrDefault("Prime", "").isEmpty() || !bincode.matches("\\d{6}") || !lastFour.matches("\\d{4}")) {
            return r.put("Result", "2").put("Reason", "信用卡資料不完整，綁卡失敗。");
        }
        if (find(phone, null, bincode, lastFour) != null) {
            return r.put("Result", "3").put("Reason", "此信用卡已綁定。");
        }
        bind(phone, bincode, lastFour);
        return r.put("Result", "0").put("LastFour", lastFour);
    }

    DispatchServer.Reply setDefaultCard(String phone, Map<String, String> in) {
        Map<String, String> card = find(phone, in.get("CardID"), in.get("Bincode"), in.get("LastFour"));
        if (card == null) {
            return DispatchServer.reply(in).put("Result", "1").put("Reason", "查無此信用卡。");
        }
        for (Map<String, String> other : cards.get(phone)) other.put("DefaultCard", "0");
        card.put("DefaultCard", "1");
        return DispatchServer.reply(in).put("Result", "0").put("LastFour", card.get("LastFour"));
    }

    DispatchServer.Reply removeCard(String phone, Map<String, String> in) {
        Map<String, String> card = find(phone, in.get("CardID"), in.get("Bincode"), in.get("LastFour"));
        if (card == null) {
            return DispatchServer.reply(in).put("Result", "1").put("Reason", "查無此信用卡。");
        }
        List<Map<String, String>> list = cards.get(phone);
        list.remove(card);
        if ("1".equals(card.get("DefaultCard")) && !list.isEmpty()) list.get(0).put("DefaultCard", "1");
        return DispatchServer.reply(in).put("Result", "0").put("LastFour", card.get("LastFour"));
    }

    void bind(String phone, String bincode, String lastFour) {
        List<Map<String, String>> list = cards.computeIfAbsent(phone, k -> new ArrayList<>());
        Map<String, String> card = new LinkedHashMap<>();
        card.put("CardID", "C" + (++cardSerial));
        card.put("Bincode", bincode);
        card.put("LastFour", lastFour);
        card.put("Type", type(bincode));
        card.put("Issuer", s.settings.getOrDefault("cardIssuer." + bincode, ""));
        card.put("DefaultCard", list.isEmpty() ? "1" : "0");
        list.add(card);
    }

    /** The passenger's card with these fields (a null cardId matches any). */
    Map<String, String> find(String phone, String cardId, String bincode, String lastFour) {
        for (Map<String, String> card : cards.getOrDefault(phone, List.of())) {
            if ((cardId == null || cardId.equals(card.get("CardID"))) && card.get("Bincode").equals(bincode)
                    && card.get("LastFour").equals(lastFour)) {
                return card;
            }
        }
        return null;
    }

    /** The card network of a bincode, by the issuer ranges of its leading digits. */
    static String type(String bincode) {
        int two = Integer.parseInt(bincode.substring(0, 2));
        int four = Integer.parseInt(bincode.substring(0, 4));
        if (bincode.startsWith("4")) return "VISA";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MasterCard";
        if (four >= 3528 && four <= 3589) return "JCB";
        if (two == 34 || two == 37) return "AMEX";
        if (two == 62) return "UnionPay";
        return "";
    }

    // ---- Google Pay ----

    /** The merchant id that the fleet's payments go to; the amount may end in 元. */
    DispatchServer.Reply merchantId(Map<String, String> in) {
        DispatchServer.Reply r = DispatchServer.reply(in);
        String fleet = in.getOrDefault("Fleet", "");
        if (s.fleets.stream().noneMatch(f -> f.get("Name").equals(fleet))) {
            return r.put("Result", "1").put("Reason", "查無車隊「" + fleet + "」，無法付款。");
        }
        if (amount(in) <= 0) {
            return r.put("Result", "2").put("Reason", "付款金額錯誤。");
        }
        return r.put("Result", "0").put("TPMerchantID", s.settings.get("TPMerchantID")).put("Fleet", fleet)
                .put("CallNo", in.get("CallNo")).put("Amount", String.valueOf(amount(in)));
    }

    DispatchServer.Reply payByPrime(String phone, Map<String, String> in) {
        DispatchServer.Reply r = DispatchServer.reply(in);
        if (in.getOrDefault("Prime", "").isEmpty() || amount(in) <= 0) {
            return r.put("Result", "1").put("Reason", "付款資料不完整，付款失敗。");
        }
        String confirmNo = "P" + (++confirmSerial);
        Map<String, String> record = new LinkedHashMap<>();
        record.put("TransactionTime", DispatchServer.time(new Date()));
        record.put("TradeType", "Google Pay");
        record.put("Amount", String.valueOf(amount(in)));
        record.put("Details", in.getOrDefault("Fleet", "") + " " + in.getOrDefault("CallNo", "") + " " + confirmNo);
        records.computeIfAbsent(phone, k -> new ArrayList<>()).add(record);
        return r.put("Result", "0").put("PayConfirmNo", confirmNo).put("Amount", record.get("Amount"))
                .put("Fleet", in.get("Fleet")).put("CallNo", in.get("CallNo"));
    }

    /** The passenger's TapPay payments of one trade type, newest first. */
    DispatchServer.Reply payRecords(String phone, Map<String, String> in, String tradeType) {
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = records.getOrDefault(phone, List.of());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (tradeType.equals(list.get(i).get("TradeType"))) {
                DispatchServer.join(sb, "*").append(DispatchServer.fullRow(list.get(i)));
            }
        }
        return DispatchServer.reply(in).put("Result", "0").put("RecordList", sb.toString());
    }

    /** The Amount sent, less a trailing 元; 0 when it is no number. */
    static int amount(Map<String, String> in) {
        String text = in.getOrDefault("Amount", "").replace("元", "").trim();
        try {
            return (int) Math.round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
