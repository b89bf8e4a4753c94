/*
 * Posts a caller-supplied JSON body for a prime request over HTTPS on a background thread and
 * turns the reply into a TPDTaskListener callback. The package-private constructor only stores
 * settings, so the body must be passed as the first argument to execute. doInBackground returns
 * the server JSON with respcode set to the HTTP status, a result_code and message pair when the
 * certificate pin check fails, or null once the context has been collected. onPostExecute maps
 * these to onSuccess or onFailure.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.dto.TPDResultDto;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

public class GetJkoPayPrimeTask extends AsyncTask<JSONObject, Void, JSONObject> {

    private int connectTimeout = 4000;

    private int readTimeout = 30000;
    /**
     * Weak so the task does not keep the context alive; a collected context ends the request
     * before any connection is made.
     */
    private WeakReference contextRef;
    private String url;
    private String origin;
    private TPDTaskListener listener;
    private TPDAPIHelper.TPDAPI api;

    GetJkoPayPrimeTask(String url, String origin, TPDTaskListener listener, TPDAPIHelper.TPDAPI api, Context context) {
        this.contextRef = new WeakReference(context);
        this.url = url;
        this.origin = origin;
        this.listener = listener;
        this.api = api;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... requestData) {
        // Typed as HttpsURLConnection, so an http URL fails the cast inside the try and ends as -3
        // through the sentinel respcode.
        HttpsURLConnection httpConn = null;
        // Declared outside the try so the finally block can close them when an exception skips the
        // explicit close calls.
        OutputStreamWriter wr = null;
        BufferedReader br = null;
        StringBuilder response = new StringBuilder("");
        JSONObject serverResponse = new JSONObject();
        try {
            // Initial respcode
            int respCode = Integer.MAX_VALUE;
            // Integer.MAX_VALUE can never equal 200, so leaving before a real status is read maps
            // to -3.
            serverResponse.put("respcode", respCode);

            // Get context
            Context context = (Context)contextRef.get();
            // A null result makes onPostExecute throw on getInt and fall into its catch, which
            // reports -4.
            if (context == null)
                return null;

            // Send request to server
            URL obj = new URL(url);
            httpConn = (HttpsURLConnection) obj.openConnection();
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            httpConn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            httpConn.setRequestProperty("origin", origin);
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);

            PrimeRequestHelper.prepare(context, httpConn);

            // Checked before getOutputStream, so a failed pin sends nothing and its code and
            // message come back as result_code and message.
            TPDResultDto resultDto = PrimeRequestHelper.verifyCertificatePin(context, httpConn);
            if (!resultDto.isSuccess()) {
                serverResponse.put("result_code", resultDto.getCode());
                serverResponse.put("message", resultDto.getMessage());
                return serverResponse;
            }

            wr = new OutputStreamWriter(httpConn.getOutputStream());
            SDKLog.debug(this.getClass().getSimpleName(), "x-api-key=[hidden]");
            SDKLog.debug(this.getClass().getSimpleName(), "request url="+url);
            // Calling execute with no arguments makes requestData[0] throw here; the catch turns
            // that into the sentinel result.
            SDKLog.debug(this.getClass().getSimpleName(), "request="+requestData[0].toString());
            wr.write(requestData[0].toString());
            wr.flush();
            wr.close();
            respCode = httpConn.getResponseCode();
            // getInputStream throws for error statuses, so those replies reach the listener as -3
            // rather than with the server's body.
            br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }

            br.close();
            SDKLog.debug(this.getClass().getSimpleName(), "response="+response.toString());
            serverResponse = new JSONObject(response.toString());
            // Put after parsing so the HTTP status overrides any respcode the server sent.
            serverResponse.put("respcode", respCode);
            return serverResponse;
        } catch (Exception e) {
            SDKLog.error(this.getClass().getSimpleName(), "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        } finally {
            TPDUtil.closeQuietly(wr);
            TPDUtil.closeQuietly(br);
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return serverResponse;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // Read before the listener null check, so a null result always reaches the catch.
            int respCode = jsonObject.getInt("respcode");

            if (listener == null)
                return;

            // result_code is tested before respcode because a pin failure also carries the
            // sentinel status.
            if (jsonObject.has("result_code")) {
                listener.onFailure(jsonObject.getInt("result_code"), jsonObject.getString("message"), api);
                return;
            } else if (respCode == HttpsURLConnection.HTTP_OK) {
                // With HTTP 200, status 0 means success and any other status is passed on with the
                // server's msg; missing keys become -4.
                int status = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                if (status == 0) {
                    listener.onSuccess(jsonObject, api);
                } else {
                    listener.onFailure(status, msg, api);
                }
            } else { // server exception handling
                // Covers every non-200 status, including the sentinel from a failed connection or
                // a thrown exception.
                listener.onFailure(-3, "Internet Unavailable", api);
            }
        } catch (Exception ex) {
            // unknown error occurred
            listener.onFailure(-4, "Unknown Error", api);
        }
    }
}
