/*
 * Shared names and limits for slope IPC: the single command, the change event, payload keys and
 * the accepted degree range.
 */
package com.fenvevia.qiangu.launcher.slope;

/**
 * 坡度 IPC 常量（launcher 桌面进程）。
 */
public final class SlopeIpc {

    /* ---------- action ---------- */
    public static final String CMD_GET_SLOPE = "getSlope";

    /* ---------- event ---------- */
    public static final String EVENT_SLOPE_CHANGED = "slopeValueChanged";

    /* ---------- data key ---------- */
    public static final String KEY_DEGREES = "degrees";
    public static final String KEY_READY = "slopeReady";
    public static final String KEY_INIT_ERROR = "slopeInitError";
    public static final String KEY_LISTENER_REGISTERED = "slopeListenerRegistered";

    public static final int SLOPE_MIN = -60;
    public static final int SLOPE_MAX = 60;

    private SlopeIpc() {
    }

    /**
     * Inclusive at both ends: -60 and 60 pass, while 61 and Integer.MIN_VALUE fail.
     */
    public static boolean isValidDegrees(int degrees) {
        return degrees >= SLOPE_MIN && degrees <= SLOPE_MAX;
    }

    public static boolean isSlopeCommand(String action) {
        // Calling equals on the constant makes a null action return false instead of throwing.
        return CMD_GET_SLOPE.equals(action);
    }
}
