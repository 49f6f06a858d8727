/*
 * Stand-in for the native traffic-light SDK (com.xlsyn.light), for running the project's code
 * under Robolectric. Only the members the project calls; it has no data service behind it.
 */
package com.xlsyn.light;

import android.content.Context;
import android.provider.Settings;

/** Device helpers of the SDK. */
public final class NativeUtils {

    private NativeUtils() {
    }

    /** The device's id (its Android id), or null when it has none. */
    public static String getDeviceUid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
