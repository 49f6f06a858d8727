/*
 * Converts seat vent device levels into on/off flags, display gears and the next level of a tap
 * cycle. normalizeLevel and nextLevel treat any level they do not know as off.
 */
package com.fenvevia.qiangu.launcher.setting;

public final class SeatVentValues {

    public static final int UI_OFF = 0;
    public static final int UI_GEAR_1 = 1;
    public static final int UI_GEAR_2 = 2;

    private SeatVentValues() {
    }

    // Device levels: 1 is off, 2 and 3 are the two vent gears.
    public static boolean isValidLevel(int level) {
        return level == 1
                || level == 2
                || level == 3;
    }

    /**
     * Input outside 1 to 3 falls back to off: for example, 0 or 4 returns 1.
     */
    public static int normalizeLevel(int level) {
        if (isValidLevel(level)) {
            return level;
        }
        return 1;
    }

    /**
     * Tests the raw value, so an unnormalized 5 also counts as on.
     */
    public static boolean isOn(int level) {
        return level > 1;
    }

    /**
     * Switching on picks the first gear, level 2, not the last one used.
     */
    public static int levelForOn(boolean on) {
        return on ? 2 : 1;
    }

    /**
     * Maps level 2 to UI_GEAR_1 and level 3 to UI_GEAR_2. Level 1 and any invalid level show as
     * UI_OFF.
     */
    public static int toDisplayGear(int level) {
        if (level == 2) {
            return UI_GEAR_1;
        }
        if (level == 3) {
            return UI_GEAR_2;
        }
        return UI_OFF;
    }

    /**
     * Cycles 1 to 2, 2 to 3, and 3 back to 1. An invalid value such as 7 is first normalized to 1,
     * so the result is 2.
     */
    public static int nextLevel(int current) {
        int l = normalizeLevel(current);
        if (l == 1) {
            return 2;
        }
        if (l == 2) {
            return 3;
        }
        return 1;
    }
}
