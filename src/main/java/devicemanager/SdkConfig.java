/*
 * The device manager's settings, given once by init: the credentials, the environment, and the
 * server of each environment (the payment gateway's; a setting may point them elsewhere).
 */
package devicemanager;

import android.content.Context;

public class SdkConfig {
    public static String productionUrl = "https://prod.payapi.example/tpc";
    public static String sandboxUrl = "https://sandbox.payapi.example/tpc";

    private static AppCredentials credentials;
    private static Environment environment = Environment.Sandbox;

    public static void init(Context context, String appId, String appKey, Environment environment) {
        SdkConfig.credentials = new AppCredentials(appId, appKey);
        SdkConfig.environment = environment;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static AppCredentials getCredentials(Context context) {
        return credentials;
    }

    /** The server of the current environment. */
    static String getUrl() {
        return environment == Environment.Production ? productionUrl : sandboxUrl;
    }
}
