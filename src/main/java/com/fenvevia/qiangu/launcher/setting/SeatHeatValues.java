/*
 * Maps seat-heat levels between the device encoding (1 off, 2 and 3 gears) and UI gears (0 to 2),
 * and computes the next level when cycling.
 */
package com.fenvevia.qiangu.launcher.setting;

/**
 * 座椅加热档位：SDK 1=关，2=一档，3=二档。
 * UI：0=关，1=一档，2=二档。
 */
public final class SeatHeatValues {

    public static final int UI_OFF = 0;
    public static final int UI_GEAR_1 = 1;
    public static final int UI_GEAR_2 = 2;

    private SeatHeatValues() {}

    public static int normalizeLevel(int raw) {
        // Anything outside 1 to 3 falls back to 1, which is off. For example, 0 or 7 become 1.
        if (isValidLevel(raw)) return raw;
        return 1;
    }

    public static boolean isValidLevel(int level) {
        return level == 1 || level == 2 || level == 3;
    }

    /** SDK 档位 2/3 → UI 1/2，其余 → 关 */
    public static int toDisplayGear(int sdkLevel) {
        if (sdkLevel == 2) return UI_GEAR_1;
        if (sdkLevel == 3) return UI_GEAR_2;
        return UI_OFF;
    }

    public static boolean isOn(int sdkLevel) {
        // Any value above 1 counts as on, including out-of-range values such as 5. Zero and
        // negatives count as off.
        return sdkLevel > 1;
    }

    public static int levelForOn(boolean on) {
        return on ? 2 : 1;
    }

    /** 循环切换：1→2→3→1。 */
    public static int nextLevel(int sdkLevel) {
        // Invalid input is treated as off first, so nextLevel(9) returns 2.
        int l = normalizeLevel(sdkLevel);
        if (l == 1) return 2;
        if (l == 2) return 3;
        return 1;
    }
}
