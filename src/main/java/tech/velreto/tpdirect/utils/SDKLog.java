/*
 * The SDK's log: debug and error lines under the caller's tag.
 */
package tech.velreto.tpdirect.utils;

import android.util.Log;

public class SDKLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
