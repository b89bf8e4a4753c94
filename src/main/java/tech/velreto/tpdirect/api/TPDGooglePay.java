/*
 * Runs a Google Pay card payment in three steps. isReadyToPay2 asks the Wallet API whether the
 * device can pay and creates the PaymentsClient. requestPayment builds a PaymentDataRequest from
 * the merchant, consumer and transaction data and opens the payment sheet. requestPrime sends the
 * token from the returned PaymentData to the payment server. requestPayment uses the client
 * created in isReadyToPay2, so that call must come first. The server's answer arrives through the
 * TPDTaskListener methods, which hand it to the callbacks stored by requestPrime.
 */
package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.exception.TPDGooglePayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

public class TPDGooglePay implements TPDTaskListener{
    private TPDMerchant merchant;
    private TPDConsumer consumer;

    private Activity activity;
    private Context context;
    private TPDSetup setup;

    /**
     * Holds the token taken from the last PaymentData passed to requestPrime.
     */
    private String primeToken;
    private TPDGooglePayGetPrimeSuccessCallback primeSuccessCallback;
    private TPDGetPrimeFailureCallback primeFailureCallback;

    /**
     * Assigned only in isReadyToPay2 and used by requestPayment.
     */
    private PaymentsClient paymentsClient;
    /**
     * Stays at the test environment unless the constructor sees the Production server type.
     */
    private int environment = WalletConstants.ENVIRONMENT_TEST;

    /**
     * Assembles the request as JSON. It holds a CARD method whose tokenization goes to the gateway
     * named by a string resource, plus the transaction totals, the merchant name and the contact
     * fields driven by the consumer. The JSON is then parsed with PaymentDataRequest.fromJson.
     * Throws TPDGooglePayException when the merchant has no auth methods.
     */
    private PaymentDataRequest buildPaymentDataRequest(TransactionInfo transactionInfo) throws JSONException, TPDGooglePayException {
        final JSONObject params = new JSONObject();
        params.put("gateway", context.getString(R.string.a));
        params.put("gatewayMerchantId", "YOUR_GATEWAY_MERCHANT_ID");

        JSONObject tokenizationSpecification = new JSONObject();
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.put("parameters", params);

        JSONObject cardPaymentMethod = getCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", tokenizationSpecification);

        JSONObject paymentDataRequest = getBaseRequest();
        paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod));

        //Transaction info
        JSONObject transactionInfoJson = new JSONObject();
        transactionInfoJson.put("totalPrice", transactionInfo.getTotalPrice());
        // The int status is sent as its string name; toPriceStatusString does the mapping.
        transactionInfoJson.put("totalPriceStatus", toPriceStatusString(transactionInfo.getTotalPriceStatus()));
        transactionInfoJson.put("currencyCode", transactionInfo.getCurrencyCode());

        paymentDataRequest.put("transactionInfo", transactionInfoJson);
        paymentDataRequest.put("merchantInfo", new JSONObject().put("merchantName", merchant.getName()));

        // emailRequired follows consumer.getPremium(). A shipping address is requested only when
        // getVerified() is true, and the phone number inside it follows getActive().
        paymentDataRequest.put("emailRequired", consumer.getPremium());

        //If we need phone number and address information
        if (consumer.getVerified()) {
            paymentDataRequest.put("shippingAddressRequired", true);

            JSONObject shippingAddressParameters = new JSONObject();
            shippingAddressParameters.put("phoneNumberRequired", consumer.getActive());
            paymentDataRequest.put("shippingAddressParameters", shippingAddressParameters);
        }


        return PaymentDataRequest.fromJson(paymentDataRequest.toString());
    }

    /**
     * Object constructor.
     * @param activity activity object for sending request
     * @param merchant merchant information list
     * @param consumer consumer information list
     */
    public TPDGooglePay(Activity activity, TPDMerchant merchant, TPDConsumer consumer){
        // Each null argument logs and returns before any field is set, which leaves the object
        // with no merchant, consumer, activity or context.
        if (activity == null){
            Log.e("TPDGooglePay", "Incomplete parameters for TPDGooglePay constructor.");
            return;
        }
        if (merchant == null) {
            Log.e("TPDGooglePay", "Incomplete parameters for TPDGooglePay constructor.");
            return;
        }
        if (consumer == null) {
            Log.e("TPDGooglePay", "Incomplete parameters for TPDGooglePay constructor.");
            return;
        }

        this.merchant = merchant;
        this.consumer = consumer;
        // The environment is fixed here from TPDSetup.getServerType(); changing the server type
        // later does not affect this object.
        environment = TPDSetup.getServerType().equals(TPDServerType.Production)?WalletConstants.ENVIRONMENT_PRODUCTION:WalletConstants.ENVIRONMENT_TEST;
        this.activity = activity;
        // The application context is used for resources and server calls, while the activity is
        // kept for the Wallet client and for resolving the payment sheet.
        this.context = activity.getApplicationContext();
        this.setup = TPDSetup.getInstance(context);
    }

    /**
     * 2 maps to "ESTIMATED" and 1 to "NOT_CURRENTLY_KNOWN"; any other value, including one out of
     * range, maps to "FINAL".
     */
    private String toPriceStatusString(final int totalPriceStatus) {
        switch (totalPriceStatus) {
            case 2:
                return "ESTIMATED";
            case 1:
                return "NOT_CURRENTLY_KNOWN";
            default:
                return "FINAL";
        }
    }

    /**
     * Turns card types into network names by getValue(): 1 JCB, 2 VISA, 3 MASTERCARD, 4 AMEX;
     * other values are dropped. The set removes duplicates, so values {2, 2, 4} give {"VISA",
     * "AMEX"}, in no fixed order. The array must not be null, because its length is read directly.
     */
    private HashSet getAllowedCardNetworks(TPDCard.CardType[] cardTypes) {
        HashSet result = new HashSet();
        for (int i = 0; i < cardTypes.length; i++) {
            switch (cardTypes[i].getValue()) {
                case 1:
                    result.add("JCB");
                    break;
                case 2:
                    result.add("VISA");
                    break;
                case 3:
                    result.add("MASTERCARD");
                    break;
                case 4:
                    result.add("AMEX");
                    break;
                default:
                    break;
            }

        }
        return result;
    }

    /**
     * Keeps the caller's order and any duplicates, adding one getValue() per method.
     */
    private JSONArray getAllowedAuthMethods(TPDCard.AuthMethod[] authMethods) {
        JSONArray result = new JSONArray();

        for(TPDCard.AuthMethod authMethod : authMethods){
            result.put(authMethod.getValue());
        }

        return result;
    }


    /**
     * Every request built here, for readiness or for payment, starts from this version header.
     */
    private JSONObject getBaseRequest() throws JSONException {
        return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
    }

    /**
     * Builds the CARD method shared by the readiness and payment requests. Null or empty auth
     * methods throw TPDGooglePayException; isReadyToPay2 reports it to its listener, while
     * requestPayment only logs it. The network list can be empty when no card type maps to a known
     * name.
     */
    private JSONObject getCardPaymentMethod() throws JSONException, TPDGooglePayException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        // limit to only cards accepted by your gateway
        JSONArray allowedCardNetworks = new JSONArray();
        HashSet allow = getAllowedCardNetworks(merchant.getCardTypes());
        for (Object i : allow) {
            allowedCardNetworks.put((String)i);
        }
        // Auth method
        JSONArray allowedAuthMethods;

        if (merchant.getAuthMethods() == null || merchant.getAuthMethods().length <= 0) {
            throw new TPDGooglePayException("Auth methods cannot be null or empty.");
        }

        allowedAuthMethods = getAllowedAuthMethods(merchant.getAuthMethods());

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", allowedAuthMethods);
        parameters.put("allowedCardNetworks", allowedCardNetworks);
        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    /**
     * "prime" and "card_info" are required, and a missing one sends -4 "Unknown Error" to the
     * failure callback. "merchant_reference_info" is optional, so optJSONObject may pass null to
     * fromJson. Results for any other API are only logged.
     */
    @Override
    public void onSuccess(JSONObject resultJSONObject, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetGooglePayPrime:
                try {
                    String prime = resultJSONObject.getString("prime");
                    TPDCardInfoDto cardInfo = TPDCardInfoDto.fromJson(resultJSONObject.getJSONObject("card_info"));
                    TPDMerchantReferenceInfoDto merchantReferenceInfo=TPDMerchantReferenceInfoDto.fromJson(resultJSONObject.optJSONObject("merchant_reference_info"));
                    if (primeSuccessCallback != null){
                        primeSuccessCallback.onPrimeReceived(prime, cardInfo, merchantReferenceInfo);
                    }
                } catch (JSONException e) {
                    if (primeFailureCallback != null){
                        primeFailureCallback.onFailure(-4, "Unknown Error");
                    }
                }
                break;
            default:
                SDKLog.error("TPDGooglePay","Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    /**
     * Forwards the server's code and message unchanged to the failure callback for prime requests.
     */
    @Override
    public void onFailure(int errorCode, String errorMsg, TPDAPIHelper.TPDAPI tpdApi) {
        switch (tpdApi) {
            case GetGooglePayPrime:
                if (primeFailureCallback != null){
                    primeFailureCallback.onFailure(errorCode, errorMsg);
                }
                break;
            default:
                SDKLog.error("TPDGooglePay","Wrong tpdApi:"+tpdApi);
                break;
        }
    }

    /**
     * 3. Send the payment token from paymentData to the payment server for a prime.
     * @param paymentData PaymentData from onActivityResult().
     */
    public void requestPrime(PaymentData paymentData, TPDGooglePayGetPrimeSuccessCallback successCallback, TPDGetPrimeFailureCallback failureCallback) {
        // Stores the callbacks before any check, because the server replies later through
        // onSuccess or onFailure. A null PaymentData fails at once with 88009. Otherwise the token
        // at paymentMethodData.tokenizationData.token in the PaymentData JSON is sent with the app
        // id and key from TPDSetup, with this object as the listener.
        try {
            primeSuccessCallback = successCallback;
            primeFailureCallback = failureCallback;
            //"Check for PaymentData"
            if (paymentData == null) {
                if (failureCallback != null){
                    failureCallback.onFailure(88009, "Can not obtain payment data.");
                }
                return;
            }

            //2. "Retrieve the PaymentMethodToken"
            //This string from Google
            final String paymentInformation = paymentData.toJson();
            final JSONObject paymentMethodData = new JSONObject(paymentInformation).getJSONObject("paymentMethodData");
            final JSONObject tokenizationData = paymentMethodData.getJSONObject("tokenizationData");
            primeToken = tokenizationData.getString("token");

            //3. Send the PaymentMethodToken to the payment server
            TPDAPIHelper.sendGooglePayPrime(context,
                    TPDSetup.getInstance(context).getAppId(),
                    TPDSetup.getInstance(context).getAppKey(),
                    primeToken,
                    this
            );
        } catch (Exception e) {
            if (failureCallback != null){
                failureCallback.onFailure(-4, "Unknown Error");
            }
        }
    }



    /**
     * 0. Check if Google Pay is available to pay.<br>
     * @param tpdGooglePayListener Listener for expected result of network supports.
     */
    public void isReadyToPay2(final TPDGooglePayListener tpdGooglePayListener){
        // Without a listener, nothing is checked. The readiness request carries the same CARD
        // method as a payment request, and a TPDGooglePayException from building it reports false
        // with its message. The PaymentsClient created here is bound to the activity and kept for
        // requestPayment.
        if (tpdGooglePayListener == null){
            Log.w("TPDGooglePay","Need to add TPDGooglePayListener for checking Networks");
            return;
        }
        try {
            //1. Declare which payment method your app supports.
            JSONObject googlePaymentRequest = getBaseRequest();
            JSONArray allowedPaymentMethods = new JSONArray().put(getCardPaymentMethod());
            googlePaymentRequest.put("allowedPaymentMethods", allowedPaymentMethods);

            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(googlePaymentRequest.toString());
            // A null request returns without calling the listener.
            if (request == null){
                return;
            }

            paymentsClient = Wallet.getPaymentsClient(activity, new Wallet.WalletOptions.Builder()
                    .setEnvironment(environment)
                    .build());

            // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
            // OnCompleteListener to be triggered when the result of the call is known.
            Task<Boolean> task = paymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // The answer arrives asynchronously. A completed task reports its boolean,
                        // and an ApiException reports false with the name of its status code.
                        boolean result = task.getResult(ApiException.class);
                        if (result) {
                            tpdGooglePayListener.onResult(true,"");
                        } else {
                            tpdGooglePayListener.onResult(false,"");
                        }
                    } catch (ApiException exception) {
                        tpdGooglePayListener.onResult(false, CommonStatusCodes.getStatusCodeString(exception.getStatusCode()));
                    }
                }
            });
        } catch (TPDGooglePayException e) {
            tpdGooglePayListener.onResult(false,e.getMessage());
        } catch (Exception e) {
            tpdGooglePayListener.onResult(false, e.getMessage());
        }
    }

    /**
     * 1. Build PaymentDataRequest and launch GoogleApi.<br>
     * Mind that you should use different requestCodes for other Google services.
     * @param activityResultRequestCode Request code for result handling.
     */
    public void requestPayment(TransactionInfo transactionInfo, int activityResultRequestCode) {
        // Hands the loadPaymentData task to AutoResolveHelper, which shows the sheet and returns
        // the result to the activity's onActivityResult under activityResultRequestCode; the
        // PaymentData from there goes to requestPrime. Use a request code that other Google
        // services in the app do not use.
        try {
            //Creating paymentDataRequest based on provided parameters
            PaymentDataRequest request = buildPaymentDataRequest(transactionInfo);

            if (request != null) {
                //"since loadPaymentData may show the UI asking the user to select a payment method, we use"
                //"AutoResolveHelper to wait for the user interacting with it. Once completed,"
                //"onActivityResult will be called with the result."
                AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), activity, activityResultRequestCode);
            }
        } catch (TPDGooglePayException e) {
            Log.e("TPDGooglePay",e.getMessage());
        } catch (Exception e) {
        }
    }
}
