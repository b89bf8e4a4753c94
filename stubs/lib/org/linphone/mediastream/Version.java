/*
 * Stand-in for org.linphone.mediastream.Version (the Linphone media library can't be had here):
 * the device's CPU ABIs, from android.os.Build.
 */
package org.linphone.mediastream;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Version {
    private Version() {
    }

    public static List<String> getCpuAbis() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null ? new ArrayList<>(Arrays.asList(abis)) : new ArrayList<>();
    }
}
