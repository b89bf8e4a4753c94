/*
 * Receives the payment server's replies for the GetLinePayPrime and ConfirmLinePay calls and
 * passes them to stored callbacks. A prime reply first saves its cs_key through TPDSetup and then
 * forwards the prime. A confirm reply is turned into a TPDLinePayResult. Server errors are
 * forwarded unchanged, and replies for any other call are only logged.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDLinePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDLinePayResultListener;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

public class TPDLinePay implements TPDTaskListener {

    private Context context;
    private TPDLinePayGetPrimeSuccessCallback primeSuccessCallback;
    private TPDGetPrimeFailureCallback primeFailureCallback;
    private TPDLinePayResultListener resultListener;

    public TPDLinePay(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject resultJSONObject, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetLinePayPrime:
                try {
                    // cs_key is saved before prime is read, so a reply missing prime still stores
                    // the key even though the failure callback then gets -4.
                    String csKey = resultJSONObject.getString("cs_key");
                    TPDSetup.getInstance(context).saveCsKey(csKey);
                    String prime = resultJSONObject.getString("prime");
                    if (primeSuccessCallback != null){
                        primeSuccessCallback.onPrimeReceived(prime);
                    }
                } catch (JSONException e) {
                    if (primeFailureCallback != null){
                        primeFailureCallback.onFailure(-4, "Unknown Error");
                    }
                }
                break;
            case ConfirmLinePay:
                try {
                    // All four fields are required, and status must be a numeric string, e.g. "0"
                    // becomes 0. A missing field or a non-numeric status lands in the catch and
                    // reports -4 "Unknown Error".
                    String status = resultJSONObject.getString("status");
                    String recTradeId = resultJSONObject.getString("rec_trade_id");
                    String bankTransactionId = resultJSONObject.getString("bank_transaction_id");
                    String orderNumber = resultJSONObject.getString("order_number");
                    if (resultListener != null) {
                        resultListener.onResult(TPDLinePayResult.create(Integer.parseInt(status), recTradeId, bankTransactionId, orderNumber));
                    }
                } catch (Exception e) {
                    if (resultListener != null) {
                        resultListener.onError(-4, "Unknown Error");
                    }
                }
                break;
            default:
                SDKLog.error("TPDLinePay","Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMsg, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetLinePayPrime:
                if (primeFailureCallback != null) {
                    primeFailureCallback.onFailure(errorCode, errorMsg);
                }
                break;
            case ConfirmLinePay:
                if (resultListener != null) {
                    resultListener.onError(errorCode, errorMsg);
                }
                break;
            default:
                SDKLog.error("TPDLinePay","Wrong tpdApi:"+tpdApi);
                break;
        }
    }
}
