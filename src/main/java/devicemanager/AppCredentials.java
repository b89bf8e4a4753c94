/*
 * The app id and key that the device manager's requests carry in their headers, and the listener
 * type that a request hands back to its callback with the answer.
 */
package devicemanager;

public class AppCredentials {
    private final String appId;
    private final String appKey;

    AppCredentials(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    /** Whoever waits for a request's answer; HttpPostTask passes it on to its RequestCallback. */
    public interface ResponseListener {
    }
}
