/*
 * Routes task results for Easy Wallet. ConfirmEasyWallet outcomes go to the result listener,
 * GetEasyWalletPrime outcomes go to the prime success and failure callbacks, and any other API is
 * only logged. Each target is null-checked, so a result for an unset target is dropped.
 */
package tech.velreto.tpdirect.api;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDEasyWalletGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDEasyWalletResultListener;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * TPDEasyWallet
 */
public class TPDEasyWallet implements TPDTaskListener {

	private TPDEasyWalletResultListener resultListener;
	private TPDGetPrimeFailureCallback failureCallback;
	private TPDEasyWalletGetPrimeSuccessCallback successCallback;

	@Override
	public void onSuccess(JSONObject message, TPDAPIHelper.TPDAPI tpdApi) {
		switch (tpdApi) {
			case ConfirmEasyWallet:
				try {
					// All four keys are required, and status must also parse as an integer, so a
					// missing key or a status like "ok" reaches the catch below and is reported as
					// -4.
					String status = message.getString("status");
					String recTradeId = message.getString("rec_trade_id");
					String bankTransactionId = message.getString("bank_transaction_id");
					String orderNumber = message.getString("order_number");

					if (resultListener != null) resultListener.onResult(TPDEasyWalletResult.create(
							Integer.parseInt(status), recTradeId, bankTransactionId, orderNumber));
				} catch (Exception e) {
					if (resultListener != null) resultListener.onError(-4, "Unknown Error");
				}
				break;
			case GetEasyWalletPrime:
				try {
					// Only a missing prime key fails here, and it is reported through the failure
					// callback as -4.
					String prime = message.getString("prime");
					if (successCallback != null) successCallback.onPrimeReceived(prime);
				} catch (JSONException e) {
					if (failureCallback != null) failureCallback.onFailure(-4, "Unknown Error");
				}
				break;
			default: SDKLog.error("TPDEasyWallet", "Wrong tpdApi:" + tpdApi);
		}
	}

	@Override
	public void onFailure(int error, String message, TPDAPIHelper.TPDAPI tpdApi) {
		switch (tpdApi) {
			case ConfirmEasyWallet: if (resultListener != null) resultListener.onError(error, message); break;
			case GetEasyWalletPrime: if (failureCallback != null) failureCallback.onFailure(error, message); break;
			default: SDKLog.error("TPDEasyWallet", "Wrong tpdApi:" + tpdApi);
		}
	}
}
