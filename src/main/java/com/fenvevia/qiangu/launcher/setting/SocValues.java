/*
 * Keeps SOC save modes to smart or forced, and SOC targets within 25 to 70 inclusive, with 50 as
 * the default.
 */
package com.fenvevia.qiangu.launcher.setting;

public final class SocValues {

    public static final int MODE_SMART = 1;
    public static final int MODE_FORCED = 2;

    public static final int TARGET_MIN = 25;
    public static final int TARGET_MAX = 70;
    public static final int TARGET_DEFAULT = 50;

    private SocValues() {
    }

    public static boolean isForcedMode(int mode) {
        return mode == MODE_FORCED;
    }

    /**
     * Any value other than MODE_FORCED, including 0 and negative values, becomes MODE_SMART.
     */
    public static int normalizeMode(int mode) {
        return mode == MODE_FORCED ? MODE_FORCED : MODE_SMART;
    }

    public static boolean isValidTarget(int target) {
        return target >= TARGET_MIN && target <= TARGET_MAX;
    }

    /**
     * Clamps to the inclusive bounds: 80 gives 70, 10 gives 25, and 50 stays 50.
     */
    public static int clampTarget(int target) {
        return Math.max(TARGET_MIN, Math.min(TARGET_MAX, target));
    }
}
