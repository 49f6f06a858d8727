/*
 * Checks whether the app holds the three vendor air-conditioning permissions. There is one helper
 * per permission, plus missing(), which returns the ungranted ones in the order of ALL. A null
 * context counts as not granted, so missing(null) returns all three.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** 车控空调权限（厂商运行时权限）的检查。 */
public final class BydPermissionHelper {

    public static final String AC_COMMON = "android.permission.BYDAUTO_AC_COMMON";
    public static final String AC_GET = "android.permission.BYDAUTO_AC_GET";
    public static final String AC_SET = "android.permission.BYDAUTO_AC_SET";

    /** 全部需要的车控权限。 */
    public static final String[] ALL = {AC_COMMON, AC_GET, AC_SET};

    private BydPermissionHelper() {}

    public static boolean hasAcCommon(Context context) {
        return granted(context, AC_COMMON);
    }

    public static boolean hasAcRead(Context context) {
        return granted(context, AC_GET);
    }

    public static boolean hasAcWrite(Context context) {
        return granted(context, AC_SET);
    }

    /** 尚未授予的权限。 */
    public static String[] missing(Context context) {
        List<String> out = new ArrayList<>();
        for (String p : ALL) {
            if (!granted(context, p)) out.add(p);
        }
        return out.toArray(new String[0]);
    }

    private static boolean granted(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
