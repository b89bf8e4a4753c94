/*
 * Persists the partner app id, app key and server choice in a private shared-preferences store,
 * and can also start a risk-based device id request. setup creates the single instance from the
 * given values. getInstance creates it from previously stored values, which the constructor then
 * writes back. Every getter reads the static context, so getInstance or setup must run before
 * getServerType or any instance getter.
 */
package tech.velreto.tpdirect.api;

import devicemanager.DeviceIdRequester;
import devicemanager.Environment;
import devicemanager.SdkConfig;

import callbacks.IntCallback;
import callbacks.StringCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class TPDSetup {
    private static Context context;
    private static TPDSetup instance;
    /**
     * Shared by the save methods and the device id callback, which writes into whatever editor
     * this field holds when the id arrives.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private void saveServerConfig(TPDServerType serverType, int appId, String appKey) {
        preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("TPD_SERVER_TYPE", isProduction(serverType))
                .putInt("TPD_APP_ID", appId)
                .putString("TPD_APP_KEY", appKey).apply();
    }

    /**
     * Returns early unless both rba values are non-null, so an instance rebuilt from preferences
     * that never stored them skips the risk-based setup.
     */
    private void initRba(TPDServerType serverType, String rbaAppId, String rbaAppKey) {
        if (rbaAppId == null || rbaAppKey == null) {
            return;
        }
        preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("TPD_RBA_APP_ID", rbaAppId)
                .putString("TPD_RBA_APP_KEY", rbaAppKey);
        // The same server choice saved for the app config picks the rba environment: Production
        // maps to Production, anything else to Sandbox.
        Environment environment = isProduction(serverType) ? Environment.Production : Environment.Sandbox;
        SdkConfig.init(context, rbaAppId, rbaAppKey, environment);
        // Request a device id and store it in the shared editor once it arrives
        new DeviceIdRequester()
                .withSuccessCallback(new StringCallback() {
                    @Override
                    public void onResult(String deviceId) {
                        Log.i("TPDSetup", "CDMRequestDIDSuccessCallback deviceId = " + deviceId);
                        // Stores the id under TPD_RBA_DEVICE_ID, the key that getRbaDeviceId
                        // reads.
                        editor.putString("TPD_RBA_DEVICE_ID", deviceId).apply();
                    }
                })
                .withFailureCallback(new IntCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        Log.i("TPDSetup", "CDMRequestDIDFailureCallback status = " + resultCode);
                    }
                })
                .start(context);
        // Commits the rba app id and key written above; apply writes to disk asynchronously.
        editor.apply();
    }

    private boolean isProduction(TPDServerType serverType) {
        return serverType == TPDServerType.Production;
    }

    /**
     * The context is assigned before getServerType runs, because that static method reads it. The
     * first call builds the instance from stored values, defaulting to 0, "NA" and null when
     * nothing was saved. Later calls only replace the static context.
     */
    public static TPDSetup getInstance(Context context) {
        TPDSetup.context = context;
        if (instance == null) {
            synchronized (TPDSetup.class) {
                if (instance == null) {
                    SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
                    instance = new TPDSetup(context, TPDSetup.getServerType(), preferences.getInt("TPD_APP_ID", 0),
                            preferences.getString("TPD_APP_KEY", "NA"), preferences.getString("TPD_RBA_APP_ID", null), preferences.getString("TPD_RBA_APP_KEY", null));
                }
            }
        }
        return instance;
    }

    public static TPDServerType getServerType() {
        SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        // Falls back to Sandbox when no server type was ever saved.
        boolean isProduction = preferences.getBoolean("TPD_SERVER_TYPE", false);
        return isProduction ? TPDServerType.Production : TPDServerType.Sandbox;
    }

    public static String getVersion() {
        return "3.1.0";
    }

    /**
     * Only the first call uses the context argument, and it passes no rba values. Later calls
     * overwrite just the app id, key and server type, so any stored rba data is kept.
     */
    public static void setup(Context context, int partnerId, String partnerKey, TPDServerType tpdServerType) {
        if (instance == null) {
            instance = new TPDSetup(context, tpdServerType, partnerId, partnerKey, null, null);
        } else {
            instance.saveServerConfig(tpdServerType, partnerId, partnerKey);
        }
    }

    /**
     * Reads preferences on every call, so a later setup is seen at once; returns 0 if no id was
     * stored.
     */
    public int getAppId() {
        SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        int appId = preferences.getInt("TPD_APP_ID", 0);
        return appId;
    }

    /**
     * Returns "NA" when no key has been stored.
     */
    public String getAppKey() {
        SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        String appKey = preferences.getString("TPD_APP_KEY", "NA");
        return appKey;
    }

    public String getRbaDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        // Returns null until a device id has been stored by the request's success callback.
        return preferences.getString("TPD_RBA_DEVICE_ID", null);
    }

    protected void saveCsKey(String csKey) {
        preferences = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("TPD_CS_KEY", csKey).apply();
    }

    /**
     * A null context leaves the instance unconfigured: nothing is saved and the static context
     * keeps its earlier value.
     */
    private TPDSetup(Context context, TPDServerType serverType, int appId, String appKey, String rbaAppId, String rbaAppKey) {
        if (context == null) {
            return;
        }
        TPDSetup.context = context;
        saveServerConfig(serverType, appId, appKey);
        initRba(serverType, rbaAppId, rbaAppKey);
    }
}
