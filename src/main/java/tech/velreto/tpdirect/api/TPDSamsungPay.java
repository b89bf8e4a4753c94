/*
 * Holds the state that a Samsung Pay prime response is handed back to: the card's last four
 * digits, plus the success and failure callbacks that receive the outcome.
 */
package tech.velreto.tpdirect.api;

import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.dto.TPDCardDto;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.model.TPDTaskListener;

public class TPDSamsungPay {
    String lastFour;
    TPDSamsungPayGetPrimeSuccessCallback primeSuccessCallback;
    TPDGetPrimeFailureCallback primeFailureCallback;

    private class SamsungPayTransactionListener implements PaymentManager.TransactionInfoListener {

    }

    /**
     * Samsung Pay's status listener.
     */
    private final StatusListener statusListener = new StatusListener() {

    };

    /**
     * Routes the server's answer to a Samsung Pay prime request into the callbacks stored on this
     * object. Only responses tagged GetSamsungPayPrime are handled, and every other API type is
     * ignored.
     */
    private final TPDTaskListener primeTaskListener = new TPDTaskListener() {
        @Override
        public void onSuccess(final JSONObject jsonObject, final TPDAPIHelper.TPDAPI type) {
            switch (type) {
                case GetSamsungPayPrime: {
                    try {
                        String prime = jsonObject.getString("prime");
                        TPDCardInfoDto cardInfo = TPDCardInfoDto.fromJson(jsonObject.getJSONObject("card_info"));
                        // merchant_reference_info is optional: optJSONObject gives null when it is
                        // absent, and fromJson then returns an empty code list.
                        TPDMerchantReferenceInfoDto cardMerchantReferenceInfo = TPDMerchantReferenceInfoDto.fromJson(jsonObject.optJSONObject("merchant_reference_info"));
                        // The last four digits come from the value stored on this object, not from the
                        // server's card_info.
                        TPDCardDto card = TPDCardDto.create(lastFour);
                        if (primeSuccessCallback != null) {
                            primeSuccessCallback.onPrimeReceived(prime, cardInfo, cardMerchantReferenceInfo, card);
                        }
                    } catch (JSONException e) {
                        // A missing prime or card_info, or a missing bincode or lastfour inside it,
                        // ends up here and is reported as code -4 instead of a server status.
                        if (primeFailureCallback != null) {
                            primeFailureCallback.onFailure(-4, "Unknown Error");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onFailure(final int code, final String message, final TPDAPIHelper.TPDAPI type) {
            switch (type) {
                case GetSamsungPayPrime: {
                    // The code and message are passed through unchanged; with no failure callback set,
                    // the error is dropped.
                    if (primeFailureCallback != null) {
                        primeFailureCallback.onFailure(code, message);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
