/*
 * Asks the server for the device's risk-based id: posts the device's details (HttpPostTask) and
 * hands the id to the success callback, or the error code to the failure callback.
 */
package devicemanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.IntCallback;
import callbacks.StringCallback;
import network.request.HashUtils;
import network.request.HttpPostTask;
import network.request.RequestCallback;

public class DeviceIdRequester implements RequestCallback {
    private StringCallback successCallback;
    private IntCallback failureCallback;

    public DeviceIdRequester withSuccessCallback(StringCallback callback) {
        successCallback = callback;
        return this;
    }

    public DeviceIdRequester withFailureCallback(IntCallback callback) {
        failureCallback = callback;
        return this;
    }

    public void start(Context context) {
        AppCredentials credentials = SdkConfig.getCredentials(context);
        try {
            new HttpPostTask(context, SdkConfig.getUrl() + "/device/request-id", null, credentials.getAppKey(),
                    credentials.getAppId(), HashUtils.deviceHash(context), this, null, 3).send();
        } catch (JSONException e) {
            onError(-4, "Unknown Error", null);
        }
    }

    @Override
    public void onSuccess(JSONObject response, AppCredentials.ResponseListener listener) {
        if (successCallback != null) {
            successCallback.onResult(response.optString("device_id"));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage, AppCredentials.ResponseListener listener) {
        if (failureCallback != null) {
            failureCallback.onResult(errorCode);
        }
    }
}
