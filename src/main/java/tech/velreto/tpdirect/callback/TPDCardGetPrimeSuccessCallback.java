/*
 * Receives a card prime together with its parsed card info, a card key string and the merchant
 * reference info.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

public interface TPDCardGetPrimeSuccessCallback {
    void onPrimeReceived(String prime, TPDCardInfoDto cardInfo, String cardKey, TPDMerchantReferenceInfoDto merchantReferenceInfo);
}
