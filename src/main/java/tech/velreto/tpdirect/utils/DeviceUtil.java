/*
 * The two halves of the device identifier that Securities joins: the serial number and the Android
 * id, as the device manager reads them.
 */
package tech.velreto.tpdirect.utils;

import android.content.Context;

import devicemanager.DeviceInfo;

public class DeviceUtil {
    public static String getDeviceIdPrefix(Context context) {
        return DeviceInfo.getSerial(context);
    }

    public static String getDeviceIdSuffix(Context context) {
        return DeviceInfo.getAndroidId(context);
    }
}
