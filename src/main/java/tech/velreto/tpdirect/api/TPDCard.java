/*
 * Card payment entry point that keeps card number, expiry and ccv in StringBuffers and asks
 * TPDAPIHelper.requestPrime for a prime, with itself as the task listener. It passes the outcome
 * on to the registered success and failure callbacks. A card is built either from caller buffers,
 * which it shares by reference, or through create from a TPDForm, in which case submit copies the
 * form's fields in before requesting. Results for a callback that was never set are dropped.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDCardGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.model.TPDStatus;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * TPDCard
 */
public final class TPDCard implements TPDTaskListener {
	
	private Context context;
	private TPDSetup setup;
	private TPDGetPrimeFailureCallback failureCallback;
	private TPDCardGetPrimeSuccessCallback successCallback;
	private String token;

	private TPDForm form;

	private StringBuffer cardNumberBuffer;
	private StringBuffer dueMonthBuffer;
	private StringBuffer dueYearBuffer;
	private StringBuffer ccvBuffer;

	/**
	 * 建构子
	 * @param context
	 * @param cardNumber 卡号
	 * @param dueMonth 到期月
	 * @param dueYear 到期年
	 * @param ccv 卡片背面ccv
	 */
	public TPDCard(Context context, StringBuffer cardNumber, StringBuffer dueMonth, StringBuffer dueYear, StringBuffer ccv) {
		// With a null context the constructor returns before setting anything, so the buffers and
		// setup stay null.
		if (context == null) return;
		this.context = context;

		// Null arguments become empty buffers, while non-null ones are kept by reference, so
		// clearing inside the helper also empties the caller's objects.
		this.cardNumberBuffer = (cardNumber == null) ?  new StringBuffer("") : cardNumber;
		this.dueMonthBuffer = (dueMonth == null) ?  new StringBuffer("") : dueMonth;
		this.dueYearBuffer = (dueYear == null) ?  new StringBuffer("") : dueYear;
		this.ccvBuffer = (ccv == null) ?  new StringBuffer("") : ccv;

		this.setup = TPDSetup.getInstance(this.context);
	}

	private void setForm(TPDForm form) { this.form = form; }

	/**
	 * Returns null for a null form; otherwise the four buffers start empty and submit fills them
	 * later.
	 */
	public static TPDCard create(TPDForm form) {
		if (form == null) return null;

		TPDCard card = new TPDCard(form.getContext(), new StringBuffer(""), new StringBuffer(""), new StringBuffer(""), new StringBuffer(""));
		card.setForm(form);

		return card;
	}

	@Override
	public void onSuccess(JSONObject message, TPDAPIHelper.TPDAPI tpdApi) {
		switch (tpdApi) {
			case GetPrime:
				try {
					// card_identifier, card.prime and cardinfo are required, and a missing one
					// throws JSONException, reported as -4. merchant_reference_info is optional:
					// optJSONObject passes null to fromJson when it is absent.
					String cardIdentifier = message.getString("card_identifier");
					JSONObject cardJson = message.getJSONObject("card");
					String prime = cardJson.getString("prime");
					JSONObject cardInfoJson = message.getJSONObject("cardinfo");
					TPDCardInfoDto cardInfo = TPDCardInfoDto.fromJson(cardInfoJson);
					JSONObject merchantReferenceInfoJson = message.optJSONObject("merchant_reference_info");
					TPDMerchantReferenceInfoDto merchantReferenceInfo = TPDMerchantReferenceInfoDto.fromJson(merchantReferenceInfoJson);
					if (successCallback != null) successCallback.onPrimeReceived(prime, cardInfo, cardIdentifier, merchantReferenceInfo);
				} catch (JSONException e) {
					if (failureCallback != null) failureCallback.onFailure(-4, "Unknown Error");
				}
				break;
			default: SDKLog.error("TPDCard", "Wrong tpdApi:" + tpdApi);
		}
	}

	@Override
	public void onFailure(int error, String message, TPDAPIHelper.TPDAPI tpdApi) {
		switch (tpdApi) {
			case GetPrime: if (failureCallback != null) failureCallback.onFailure(error, message); break;
			default: SDKLog.error("TPDCard", "Wrong tpdApi:" + tpdApi);
		}
	}

	public void getPrime(String token) {
		this.token = token;
		// The setup's getRbaDeviceId value fills requestPrime's serverType parameter.
		TPDAPIHelper.requestPrime(context, setup.getAppId(), setup.getAppKey(), cardNumberBuffer, dueYearBuffer, dueMonthBuffer,
				ccvBuffer, setup.getRbaDeviceId(), this);
	}

	public void submit() {
		if (form == null) {
			if (failureCallback != null) failureCallback.onFailure(88007,
					"Input form not set");
			return;
		}

		TPDStatus status = TPDStatus.getInstance();
		// Validity is read from the shared TPDStatus instance; the form fields are not checked
		// here.
		if (!status.isAllValid()) {
			if (failureCallback != null) failureCallback.onFailure(-4,
					"Invalid card data");
			return;
		}

		// The buffers are emptied before appending so that earlier contents, such as data left by
		// a previous successful submit, cannot prefix the new values.
		this.cardNumberBuffer.delete(0, this.cardNumberBuffer.length());
		this.dueYearBuffer.delete(0, this.dueYearBuffer.length());
		this.dueMonthBuffer.delete(0, this.dueMonthBuffer.length());
		this.ccvBuffer.delete(0, this.ccvBuffer.length());
		this.cardNumberBuffer.append(form.getTotalCardNumber());
		this.dueYearBuffer.append(form.getDueYear());
		this.dueMonthBuffer.append(form.getDueMonth());
		this.ccvBuffer.append(form.getCCV());

		getPrime("UNKNOWN");
	}

	/**
	 * Both setters return this, so they can be chained after create.
	 */
	public TPDCard setFailureCallback(TPDGetPrimeFailureCallback callback) {
		failureCallback = callback;
		return this;
	}

	public TPDCard setSuccessCallback(TPDCardGetPrimeSuccessCallback callback) {
		successCallback = callback;
		return this;
	}

	public enum CardType {
		Unknown(0),
		Visa(2),
		MasterCard(3),
		/**
		 * getValue returns the explicit code, not the ordinal: JCB is declared fourth, so its
		 * ordinal is 3, but getValue() gives 1.
		 */
		JCB(1),
		AmericanExpress(4),
		UnionPay(5);

		private int value;

		CardType(int value) { this.value = value; }

		public int getValue() { return this.value; }
	}

	public enum AuthMethod {
		/**
		 * getValue gives the upper-case string form, e.g. PanOnly yields "PAN_ONLY".
		 */
		PanOnly("PAN_ONLY"),
		Cryptogram3DS("CRYPTOGRAM_3DS");

		private String value;

		AuthMethod(String value) { this.value = value; }

		public String getValue() { return this.value; }
	}
}
