/*
 * Receives a Samsung Pay prime with its parsed card info, its merchant reference codes, and a
 * TPDCardDto built from the last four digits stored on TPDSamsungPay.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.callback.dto.TPDCardDto;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

public interface TPDSamsungPayGetPrimeSuccessCallback {
    void onPrimeReceived(String prime, TPDCardInfoDto cardInfo, TPDMerchantReferenceInfoDto merchantReferenceInfo, TPDCardDto card);
}
