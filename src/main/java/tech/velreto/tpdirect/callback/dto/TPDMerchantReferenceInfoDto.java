/*
 * Turns the optional merchant_reference_info JSON object into a list of affiliate code strings. A
 * null object or a missing affiliate_codes array yields an empty list, never null.
 */
package tech.velreto.tpdirect.callback.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPDMerchantReferenceInfoDto {
    /**
     * Raw List that holds only the String codes added by fromJson.
     */
    private List affiliateCodes;

    public static TPDMerchantReferenceInfoDto fromJson(JSONObject merchantReferenceInfo) throws JSONException {
        List<String> affiliateCodes = new ArrayList<>();
        if (merchantReferenceInfo != null) {
            JSONArray affiliateCodesArray = merchantReferenceInfo.optJSONArray("affiliate_codes");
            // The array null check sits in the loop condition, so an absent affiliate_codes array
            // runs zero iterations; an array of two codes adds both, in order.
            for (int i = 0; affiliateCodesArray != null && i < affiliateCodesArray.length(); i++) {
                affiliateCodes.add(affiliateCodesArray.getString(i));
            }
        }
        return new TPDMerchantReferenceInfoDto(affiliateCodes);
    }

    private TPDMerchantReferenceInfoDto(List affiliateCodes) {
        this.affiliateCodes = affiliateCodes;
    }

    @Override
    public String toString() {
        return "TPDMerchantReferenceInfo{" +
                "affiliateCodes=" + affiliateCodes +
                '}';
    }
}
