/*
 * Result callback for HttpPostTask. Success receives the parsed response JSON, an error receives a
 * code and a message, and both also carry the listener.
 */
package network.request;

import org.json.JSONObject;

import devicemanager.AppCredentials.ResponseListener;

public interface RequestCallback {
    void onSuccess(JSONObject responce, ResponseListener responseListener);
    void onError(int errorCode, String errorMessage, ResponseListener responseListener);
}
