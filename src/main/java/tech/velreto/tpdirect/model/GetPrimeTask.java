/*
 * Sends card data for a prime request and reports the reply to a TPDTaskListener. The constructor
 * merges device info from PrimeRequestHelper with app, device and card fields into one JSON body.
 * sendRequest executes the task, and doInBackground posts the body and parses the reply. The card
 * fields are the caller's own StringBuffer objects, placed in the body by reference, so
 * clearCardData empties both the body's card values and the caller's buffers. This happens once
 * the reply has been read or an exception occurs. onPostExecute checks a pin failure first, then
 * treats HTTP 200 with status 0 as success.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.dto.TPDResultDto;
import tech.velreto.tpdirect.utils.SDKLog;

public class GetPrimeTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private int connectTimeout = 4000;

    private int readTimeout = 30000;
    private WeakReference contextRef;
    private String url;
    private final String origin;
    private TPDTaskListener listener;
    private TPDAPIHelper.TPDAPI api;

    private JSONObject primeParams;
    /**
     * These are the caller's buffers, not copies, so clearing them here also empties them for the
     * caller.
     */
    private StringBuffer cardNumber;
    private StringBuffer cardYear;
    private StringBuffer cardMonth;
    /**
     * A new buffer whose text is copied from the year and month when the constructor runs.
     */
    private StringBuffer cardDueDate;
    private StringBuffer cardCcv;

    /**
     * Assumes cardNumber, cardYear and cardMonth are non-null; only cardCcv is checked, because it
     * may be absent.
     */
    private void clearCardData() {
        // clear card info
        cardNumber.delete(0, cardNumber.length());
        cardYear.delete(0, cardYear.length());
        cardMonth.delete(0, cardMonth.length());
        cardDueDate.delete(0, cardDueDate.length());
        if (cardCcv != null)
            cardCcv.delete(0, cardCcv.length());
    }

    public GetPrimeTask(Context context, String url, int appId, String appKey, String appName, String identifier, StringBuffer cardNumber, StringBuffer cardYear, StringBuffer cardMonth, StringBuffer cardCcv, String deviceId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        this.contextRef = new WeakReference(context);
        this.url = url;
        this.listener = listener;
        this.api = api;
        this.origin = appKey;

        this.cardNumber = cardNumber;
        this.cardYear = cardYear;
        this.cardMonth = cardMonth;
        // Example: year "25" and month "07" give "202507", a four-digit year followed by the
        // month.
        this.cardDueDate = new StringBuffer().append("20").append(cardYear).append(cardMonth);
        this.cardCcv = cardCcv;


        // The device info object is the base, so a later put with the same key replaces its value.
        primeParams = PrimeRequestHelper.buildDeviceInfo();

        primeParams.put("appid", appId);
        primeParams.put("appkey", appKey);
        primeParams.put("appname", appName);
        primeParams.put("identifier", identifier);
        primeParams.put("devicetype", 2);
        primeParams.put("sdkversion", 26);
        primeParams.put("osversion", "Android " + Build.VERSION.RELEASE);
        primeParams.put("devicemodel", Build.MODEL);
        primeParams.put("geoloc", "UNKNOWN");

        // add card info here directly.
        primeParams.put("cardnumber", cardNumber);
        // The buffer objects themselves are stored, so the body is serialised from whatever they
        // hold when doInBackground writes it.
        primeParams.put("cardduedate", cardDueDate);
        // A null or empty CCV leaves the cardccv key out of the body entirely.
        if (cardCcv != null && cardCcv.length() > 0)
            primeParams.put("cardccv", cardCcv);

        primeParams.put("tappay_sdk_version", "3.1.0");
        primeParams.put("device_id", deviceId);
    }

    /**
     * Call once per instance; a second execute on the same AsyncTask throws IllegalStateException.
     */
    public void sendRequest() {
        execute(primeParams);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... requestData) {
        HttpURLConnection httpConn = null;
        StringBuilder response = new StringBuilder("");
        JSONObject serverResponse = new JSONObject();
        try {
            // Initial respcode
            int httpStatus = Integer.MAX_VALUE;
            // Integer.MAX_VALUE never equals 200, so an exit before a status is read maps to -3.
            serverResponse.put("respcode", httpStatus);

            // Get context
            Context context = (Context)contextRef.get();
            // A null result leads onPostExecute into its catch and the -4 callback.
            if (context == null)
                return null;

            // Send request to server
            URL obj = new URL(url);
            // The cast to HttpURLConnection accepts both http and https URLs.
            httpConn = (HttpURLConnection) obj.openConnection();
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            httpConn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            httpConn.setRequestProperty("origin", origin);
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            PrimeRequestHelper.prepare(context, httpConn);

            // The pin check precedes getOutputStream, so no card data is sent when it fails.
            TPDResultDto resultDto = PrimeRequestHelper.verifyCertificatePin(context, httpConn);
            if (!resultDto.isSuccess()) {
                serverResponse.put("result_code", resultDto.getCode());
                serverResponse.put("message", resultDto.getMessage());
                return serverResponse;
            }

            OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());
            SDKLog.debug(this.getClass().getSimpleName(), "x-api-key=[hidden]");
            SDKLog.debug(this.getClass().getSimpleName(), "request url="+url);
            // The body holds card fields, so the log prints a placeholder instead of the request.
            SDKLog.debug(this.getClass().getSimpleName(), "request="+"[ Not showing request params here for avoiding toString method.]");
            wr.write(requestData[0].toString());
            wr.flush();
            wr.close();
            httpStatus = httpConn.getResponseCode();
            String respMsg = httpConn.getResponseMessage();
            // Error statuses make getInputStream throw, so the catch clears the card data and the
            // listener sees -3.
            BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }

            br.close();

            // Done only after the body has been written and the reply read, since clearing earlier
            // would send empty card fields.
            clearCardData();

            SDKLog.debug(this.getClass().getSimpleName(), "response="+response.toString());
            serverResponse = new JSONObject(response.toString());
            // Replaces any server-sent respcode with the real HTTP status.
            serverResponse.put("respcode", httpStatus);
            return serverResponse;
        } catch (Exception e) {
            // Clears the card data on the failure path too, since the normal-path clear is skipped
            // when an exception is thrown.
            clearCardData();
            SDKLog.error(this.getClass().getSimpleName(), "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
        }

        return serverResponse;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // Read before the listener check, so a null result throws and reaches the catch.
            int status = jsonObject.getInt("respcode");

            if (listener == null)
                return;

            // Tested first, because a pin failure also carries the sentinel respcode.
            if (jsonObject.has("result_code")) {
                listener.onFailure(jsonObject.getInt("result_code"), jsonObject.getString("message"), api);
                return;
            } else if (status == HttpsURLConnection.HTTP_OK) {
                // With HTTP 200, status 0 means success and other values go to onFailure with msg;
                // missing keys become -4.
                int msgStatus = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                if (msgStatus == 0) {
                    listener.onSuccess(jsonObject, api);
                } else {
                    listener.onFailure(msgStatus, msg, api);
                }
            } else { // server exception handling
                // Any non-200 status, including the sentinel, becomes -3.
                listener.onFailure(-3, "Internet Unavailable", api);
            }
        } catch (Exception ex) {
            // unknown error occurred
            listener.onFailure(-4, "Unknown Error", api);
        }
    }
}
