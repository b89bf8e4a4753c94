/*
 * Posts a JSON body of device and SDK details over HTTPS on a background thread and reports the
 * outcome through RequestCallback. The constructor builds the body once, and send runs the task
 * with it. doInBackground retries the request; onPostExecute then passes the resulting JSON,
 * tagged with a respcode field, to handleResponse, which maps it to onSuccess or onError. Each
 * request carries credential headers and a security-code header, which is an HMAC over the exact
 * body text written.
 */
package network.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import devicemanager.AppCredentials.ResponseListener;
import devicemanager.Environment;
import devicemanager.SdkConfig;
import devicemanager.DeviceInfo;

public class HttpPostTask extends AsyncTask<JSONObject, Void, JSONObject> {
	
	private JSONObject jo;
	private String url;
	private RequestCallback callback;
	/**
	 * Held weakly so the pending task does not keep the context alive. If the context has been
	 * collected, doInBackground returns null.
	 */
	private WeakReference<Context> contextRef;
    private ResponseListener listener;
    private String origin="";
	/**
	 * retryCount is overwritten by the constructor. retryDelay is the first sleep in milliseconds,
	 * and both timeouts are passed to the connection in milliseconds.
	 */
	private int retryCount=3, retryDelay=100, connTimeout=4000, readTimeout=30000;

	/**
	 * unusedValue is neither stored nor read. A JSONException thrown while building the body
	 * propagates to the caller.
	 */
	public HttpPostTask(Context context, String url,
						String unusedValue, String origin,
                        String c1,String additionalData,
                        RequestCallback callback, ResponseListener respListener, int retryCount) throws JSONException {
		this.contextRef = new WeakReference<>(context);
		this.url = url;
		this.callback = callback;
		this.listener = respListener;
		this.origin = origin;
		this.retryCount = retryCount;
		jo = new JSONObject();
        jo.put("c1", c1);
		jo.put("language", DeviceInfo.getLanguage());
		jo.put("isRoot", (DeviceInfo.isRooted()?1:0));
		jo.put("osVersion", "Android " + Build.VERSION.RELEASE);
		jo.put("sdkVersion", "A1.0.0");
		jo.put("model", Build.MODEL);
		jo.put("identifier",additionalData);
		jo.put("imei",DeviceInfo.getImei(context));
		JSONObject extra = new JSONObject();
		extra.put("android_id", DeviceInfo.getAndroidId(context));
		extra.put("product", Build.PRODUCT);
		extra.put("device", Build.DEVICE);
		extra.put("brand", Build.BRAND);
		extra.put("serial", DeviceInfo.getSerial(context));
		extra.put("manufacturer", Build.MANUFACTURER);
		extra.put("user_platform","android");
		extra.put("server_type", SdkConfig.getEnvironment().equals(Environment.Sandbox)
				? "sandbox" : "production");
		jo.put("extra",extra);
        Log.d("requestJO",String.valueOf(jo));
}

	// Base64 HMAC-SHA256 of the body, keyed with a fixed prefix plus the package name
	private String enctypt(String p, String m) {
		byte[] b = null;
		StringBuilder k = new StringBuilder("YOUR_HMAC_KEY_PREFIX");
		k.append(p);
		SecretKeySpec sk = new SecretKeySpec(k.toString().getBytes(), "HmacSHA256");
		// m.getBytes() uses the platform default charset, so the signed bytes match what the
		// default-charset OutputStreamWriter in openConnection2 sends.
		b = hmacSha256(m.getBytes(), sk);
		b = Base64.encode(b, Base64.NO_WRAP);
		return new String(b);
	}

	private String readResponse(HttpURLConnection conn) throws IOException {
		BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
		StringBuilder sb=new StringBuilder("");
		String line="";
		// readLine strips line breaks, so a multi-line body is joined without them before it is
		// parsed as JSON.
		while ((line=reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}

	private HttpURLConnection openConnection2(String _url, JSONObject postData, Context context) throws IOException {
		URL url=new URL(_url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("app-id", String.valueOf(SdkConfig.getCredentials(context).getAppId()));
		conn.setRequestProperty("app-key", SdkConfig.getCredentials(context).getAppKey());
		conn.setRequestProperty("x-api-key", SdkConfig.getCredentials(context).getAppKey());
		conn.setRequestProperty("h2", context.getPackageName());
		conn.setRequestProperty("sdk-version","A1.0.0");
		conn.setRequestProperty("Content-Language",Locale.getDefault().getLanguage());
		conn.setRequestProperty("origin",origin);
		// Signed over postData.toString(), the same string written below, so the signature covers
		// the body exactly as sent.
		conn.setRequestProperty("security-code",enctypt(context.getPackageName(),postData.toString()));
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Runs after the headers are set and before getOutputStream, which begins sending the
		// request.
		SslConnectionHelper.configure(context, conn);
		OutputStreamWriter writer=new OutputStreamWriter(conn.getOutputStream());
		writer.write(postData.toString());
		writer.flush();
		writer.close();
		return conn;
	}

	/**
	 * Returns null if either input is null or if any step of Mac setup or hashing throws.
	 */
	private byte[] hmacSha256(byte[] data, SecretKeySpec signKey) {
		if(data == null) return null;
		if(signKey == null) return null;
		byte[] ba = null;
		try {
			Mac mac = Mac.getInstance(signKey.getAlgorithm());
			mac.init(signKey);
			byte[] rawHmac = mac.doFinal(data);
			ba = rawHmac;
		} catch (Exception e) {
		}
		return ba;
	}

@Override
	protected JSONObject doInBackground(JSONObject... params) {
	Context context = contextRef.get();
	if (context == null) return null;
	JSONObject browserId = null;
		JSONObject requestJO = new JSONObject();
		try {
			// Fallback result. Its respcode of MAX_VALUE is not 200, so handleResponse reports
			// "Internet Unavailable" when every attempt fails.
			int code = Integer.MAX_VALUE;
			requestJO.put("respcode", code);
		} catch (Exception error) {
			return requestJO;
		}
	// Retries with a doubling delay; an interrupted wait ends the retries
	int delay=retryDelay;
	// With three attempts and the default delay, the waits after failures are 100, 200 and 400 ms,
	// including one after the last attempt.
	for (int i=0;i<retryCount;i++) {
		HttpURLConnection conn = null;
		try {
	    	conn = openConnection2(url, params[0],context);
	    	int code = conn.getResponseCode();
	    	if (code == HttpURLConnection.HTTP_OK) {
	    		String userId=readResponse(conn);
	    		browserId = new JSONObject(userId);
		        // respcode is added into the server's own JSON so handleResponse can tell a real
		        // response from the fallback.
		        browserId.put("respcode", code);
		        break;
	    	} else {
	    		// Any status other than 200 is thrown so that it follows the same wait-and-retry
	    		// path as an I/O failure.
	    		throw new Exception();
	    	}
		} catch (Exception error) {
		    try {
		    Thread.sleep(delay);
		    delay *= 2;
		    } catch (Exception th) {
		    	break;
		    }
		} finally {
			try { 
				// Each attempt's connection is closed, whether it succeeded or failed.
				if (conn !=null)
					conn.disconnect(); 
			} catch (Exception ex) {
			}
		}
	}
	if (browserId == null) {
		return requestJO;
	}
	return browserId;
}

    public void send(){
        // AsyncTask runs an instance only once, so each send needs a new task.
        this.execute(jo);
    }

	protected void onPostExecute(JSONObject response) {
		super.onPostExecute(response);
		handleResponse(response);
	}
    protected void handleResponse(JSONObject response){
		try {
			// A null response, or a missing status or message field, lands in the catch and is
			// reported as code -4.
			if(callback==null)return;
			int respCode = response.getInt("respcode");
			if (respCode == 200) {
				// On HTTP 200 the body's status decides the outcome. A status of 1 means success;
				// any other value is passed on as the error code together with the server's
				// message.
				int status = response.getInt("status");
				String message = response.getString("message");
				if (status == 1) { //Success
					callback.onSuccess(response,listener);
				} else {
					callback.onError(status,message,listener);
				}

			} else {
				//No internet
				callback.onError(-3,"Internet Unavailable",listener);
			}
		} catch (Exception e) {
			//Unknown Error
			callback.onError(-4,"Unknown Error",listener);
		}
	}
}
