/*
 * Parses a card_info JSON object into a card summary. bincode and lastfour are required and make
 * fromJson throw JSONException when absent. Every other field is optional and falls back to a
 * default, so only the two exposed getters are certain to reflect server-sent values.
 */
package tech.velreto.tpdirect.callback.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class TPDCardInfoDto {
    private String bincode;
    private String lastFour;
    private String issuer;
    private String issuerZhTw;
    private String bankId;
    /**
     * Declared as Integer but always set from an int in the constructor, so it is never null; -1
     * means the value was absent.
     */
    private Integer cardType;
    private Integer funding;
    private String level;
    private String country;
    private String countryCode;

    public static TPDCardInfoDto fromJson(JSONObject cardInfo) throws JSONException {
        // getString throws JSONException for a missing key; the Samsung Pay listener turns that
        // into failure code -4.
        String bincode = cardInfo.getString("bincode");
        String lastFour = cardInfo.getString("lastfour");
        // optString returns an empty string rather than null for a missing key, so none of these
        // string fields is ever null.
        String issuer = cardInfo.optString("issuer");
        String issuerZhTw = cardInfo.optString("issuer_zh_tw");
        String bankId = cardInfo.optString("bank_id");
        // A missing or non-numeric type or funding value becomes -1.
        int cardType = cardInfo.optInt("type", -1);
        int funding = cardInfo.optInt("funding", -1);
        String level = cardInfo.optString("level");
        String country = cardInfo.optString("country");
        String countryCode = cardInfo.optString("countrycode");
        return new TPDCardInfoDto(bincode, lastFour, issuer, issuerZhTw, bankId, cardType, funding, level, country, countryCode);
    }

    public String getBincode() {
        return bincode;
    }

    public String getLastFour() {
        return lastFour;
    }

    private TPDCardInfoDto(String bincode, String lastFour, String issuer, String issuerZhTw, String bankId, int cardType, int funding, String level, String country, String countryCode) {
        this.bincode = bincode;
        this.lastFour = lastFour;
        this.issuer = issuer;
        this.issuerZhTw = issuerZhTw;
        this.bankId = bankId;
        this.cardType = cardType;
        this.funding = funding;
        this.level = level;
        this.country = country;
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "TPDCardInfo{" +
                "bincode='" + bincode + '\'' +
                ", lastFour='" + lastFour + '\'' +
                ", issuer='" + issuer + '\'' +
                ", issuerZhTw='" + issuerZhTw + '\'' +
                ", bankId='" + bankId + '\'' +
                ", cardType=" + cardType +
                ", funding=" + funding +
                ", level='" + level + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
