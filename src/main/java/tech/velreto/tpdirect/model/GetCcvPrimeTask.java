/*
 * Requests a value over HTTPS by POSTing a JSON body in the background, then reports the server's
 * answer to a TPDTaskListener on the UI thread. Unlike a bare request, it sets the x-api-key and
 * origin headers itself before PrimeRequestHelper's prepare and certificate-pin check. The request
 * body is kept out of the debug log. responseBuffer is emptied after the read and on failure.
 * onPostExecute maps the stored JSON to onSuccess, onFailure with the server status, or -3 and -4
 * for transport and parsing failures.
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

public class GetCcvPrimeTask extends AsyncTask<JSONObject, Void, JSONObject>
{

    /**
     * Weak so the task holds no strong reference to the Context; once it is collected the request
     * is skipped.
     */
    private WeakReference contextRef;

    private String url;
    /**
     * Sent as the origin request header.
     */
    private String origin;
    private TPDAPIHelper.TPDAPI apiType;
    private TPDTaskListener listener;
    private int connectTimeout = 4000;
    /**
     * Milliseconds for connect and read respectively.
     */
    private int readTimeout = 30000;

    private StringBuffer responseBuffer;

    public GetCcvPrimeTask(Context context, String url, String origin, TPDTaskListener listener, TPDAPIHelper.TPDAPI apiType)
    {
        this.contextRef = new WeakReference(context);
        this.url = url;
        this.origin = origin;
        this.listener = listener;
        this.apiType = apiType;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... request)
    {
        StringBuilder result = new StringBuilder("");
        JSONObject resultJson = new JSONObject();
        try
        {
            // Default status kept when an exception interrupts the flow before the parsed reply is
            // assigned. It is not 200, so a timeout, for example, becomes -3 "Internet
            // Unavailable".
            resultJson.put("respcode", Integer.MAX_VALUE);
            Context context = (Context) contextRef.get();
            if (context == null) {
                // onPostExecute receives null, its getInt throws, and the catch there takes over.
                return null;
            }

            URL url = new URL(this.url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            // x-api-key is read from TPDSetup for this Context when the request is built.
            conn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            conn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            conn.setRequestProperty("origin", origin);

            // Must be set before getOutputStream opens the connection; HttpURLConnection refuses
            // configuration changes afterwards.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            PrimeRequestHelper.prepare(context, conn);
            TPDResultDto resultDto = PrimeRequestHelper.verifyCertificatePin(context, conn);
            // No body is written after a failed check; result_code and message are returned and
            // checked first in onPostExecute.
            if (!resultDto.isSuccess()) {
                resultJson.put("result_code", resultDto.getCode());
                resultJson.put("message",resultDto.getMessage());
                return resultJson;
            }
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());

            SDKLog.debug("GetCcvPrimeTask", "x-api-key=" + TPDSetup.getInstance(context).getAppKey());
            SDKLog.debug("GetCcvPrimeTask", "request url=" + this.url);
            // Only a placeholder is logged, so the body's contents stay out of the debug log.
            SDKLog.debug("GetCcvPrimeTask","request=[ Not showing request params here for avoiding toString method.]");
            // Only request[0] is sent; execute() with no argument throws here and reaches the
            // listener as -3.
            out.write(request[0].toString());
            out.flush();
            out.close();

            // For HTTP 4xx/5xx getInputStream then throws, so those replies go to the catch and
            // are reported as -3.
            int response = conn.getResponseCode();
            conn.getResponseMessage();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                result.append(inputLine);
            }
            in.close();

            // Cleared on both the normal and the exception path before the method returns.
            clearBuffer();
            SDKLog.debug("GetCcvPrimeTask", "response=" + result.toString());

            // Parsing requires a JSON object; if it fails, the sentinel object is returned
            // instead.
            resultJson = new JSONObject(result.toString());
            resultJson.put("respcode", response);

        }
        catch (Exception e)
        {
            clearBuffer();
            SDKLog.error("GetCcvPrimeTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        }
        return resultJson;
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        super.onPostExecute(result);
        try
        {
            // Also fails on a null result, which then goes to the catch below.
            int respcode = result.getInt("respcode");
            if (listener == null) {
                return;
            }
            if(result.has("result_code")) {
                listener.onFailure(result.getInt("result_code"), result.getString("message"), apiType);
                return;
            }
            // HTTP 200 then depends on the server's status; if status or msg is missing, the
            // JSONException becomes -4.
            if (respcode == 200)
            {
                int returnStatus = result.getInt("status");
                String resultMsg = result.getString("msg");

                //0: success
                if (returnStatus == 0)
                {
                    listener.onSuccess(result, apiType);
                }
                else
                {
                    listener.onFailure(returnStatus, resultMsg, apiType);
                }
            }
            else
            {
                //http error
                listener.onFailure(-3, "Internet Unavailable", apiType);
            }

        }
        catch (Exception e)
        {
            listener.onFailure(-4, "Unknown Error", apiType);
        }
    }

    /**
     * Empties the buffer in place, keeping the same object; a null buffer is skipped.
     */
    private void clearBuffer() {
        if (responseBuffer != null) {
            responseBuffer.delete(0, responseBuffer.length());
        }
    }
}
