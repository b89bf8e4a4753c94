/*
 * Holds the state that a Samsung Pay prime response is handed back to: the card's last four
 * digits, plus the success and failure callbacks that receive the outcome.
 */
package tech.velreto.tpdirect.api;

import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback;

public class TPDSamsungPay {
    String lastFour;
    TPDSamsungPayGetPrimeSuccessCallback primeSuccessCallback;
    TPDGetPrimeFailureCallback primeFailureCallback;

    private class SamsungPayTransactionListener implements PaymentManager.TransactionInfoListener {

    }
}
