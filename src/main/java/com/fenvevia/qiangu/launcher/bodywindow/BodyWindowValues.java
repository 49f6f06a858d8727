/*
 * Holds the window numbering, target states and percent bands used to turn IPC arguments into
 * device calls and to judge whether a reading meets a target. Command windows are numbered 0..3
 * while SDK areas start at 1, and toSdkArea converts between them. Within 0..100 the bands are
 * closed 0..2, vent 3..30, half 31..94 and open 95..100, so each percent falls in exactly one
 * band. matchesWriteTargetByPercent picks the band from a STATE_ value.
 */
package com.fenvevia.qiangu.launcher.bodywindow;

/**
 * 车窗 SDK 常量与阈值。
 */
public final class BodyWindowValues {

    public static final int WINDOW_LEFT_FRONT = 0;
    public static final int WINDOW_RIGHT_FRONT = 1;
    public static final int WINDOW_LEFT_REAR = 2;
    public static final int WINDOW_RIGHT_REAR = 3;

    /**
     * STATE_KEEP is the default for each window in setAllWindowStates; no constant uses 3.
     */
    public static final int STATE_KEEP = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSE = 2;
    public static final int STATE_HALF_OPEN = 4;
    public static final int STATE_VENT = 5;

    /**
     * These bounds set the edges of the four bands; any change must keep them from overlapping or
     * leaving gaps.
     */
    public static final int PERCENT_VENT_MAX = 30;
    public static final int PERCENT_CLOSED_MAX = 2;
    public static final int PERCENT_OPEN_MIN = 95;

    public static final int SDK_AREA_LEFT_FRONT = 1;
    public static final int SDK_AREA_RIGHT_FRONT = 2;
    public static final int SDK_AREA_LEFT_REAR = 3;
    public static final int SDK_AREA_RIGHT_REAR = 4;
    public static final int SDK_AREA_MOON_ROOF = 5;
    public static final int SDK_AREA_SUNSHADE = 6;

    private BodyWindowValues() {
    }

    public static int toSdkArea(int windowCmd) {
        switch (windowCmd) {
            case WINDOW_LEFT_FRONT:
                return SDK_AREA_LEFT_FRONT;
            case WINDOW_RIGHT_FRONT:
                return SDK_AREA_RIGHT_FRONT;
            case WINDOW_LEFT_REAR:
                return SDK_AREA_LEFT_REAR;
            case WINDOW_RIGHT_REAR:
                return SDK_AREA_RIGHT_REAR;
            default:
                // Any index outside 0..3, including the -1 used for missing args, gives -1, so
                // callers check for >= 0.
                return -1;
        }
    }

    public static boolean isVentPercent(int percent) {
        // Example: 2 is closed not vent, 30 is vent, 31 is half.
        return percent > PERCENT_CLOSED_MAX && percent <= PERCENT_VENT_MAX;
    }

    public static boolean isClosedPercent(int percent) {
        return percent >= 0 && percent <= PERCENT_CLOSED_MAX;
    }

    public static boolean isOpenPercent(int percent) {
        // No upper bound here; the 0..100 limit is applied only in matchesWriteTargetByPercent.
        return percent >= PERCENT_OPEN_MIN;
    }

    public static boolean isHalfPercent(int percent) {
        return percent > PERCENT_VENT_MAX && percent < PERCENT_OPEN_MIN;
    }

    public static boolean matchesTargetState(int readState, int targetState) {
        // A negative reading never matches, even when the target is the same negative value.
        return readState >= 0 && readState == targetState;
    }

    public static boolean matchesWriteTargetByPercent(int targetState, int percent) {
        // Out-of-range readings are rejected before the band check, so 101 with STATE_OPEN is
        // false.
        if (percent < 0 || percent > 100) {
            return false;
        }
        switch (targetState) {
            case STATE_OPEN:
                return isOpenPercent(percent);
            case STATE_CLOSE:
                return isClosedPercent(percent);
            case STATE_HALF_OPEN:
                return isHalfPercent(percent);
            case STATE_VENT:
                return isVentPercent(percent);
            // STATE_KEEP and any unknown target never match.
            default:
                return false;
        }
    }

    public static boolean isSunshadeOpenEnough(int percent) {
        // Inclusive 45..100, separate from the window bands; for example 50 passes although it
        // lies in the half band.
        return percent >= 45 && percent <= 100;
    }
}
