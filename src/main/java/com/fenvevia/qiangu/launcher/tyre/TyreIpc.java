/*
 * Holds the command names, event name and JSON keys that both sides of the tyre IPC must agree on,
 * plus a check used to route commands.
 */
package com.fenvevia.qiangu.launcher.tyre;

/**
 * 胎压/轮温 IPC 共用的命令名、事件名与 payload 字段。
 */
public final class TyreIpc {

    private TyreIpc() {
    }

    public static final String CMD_GET_ONE = "getTyrePressure";
    public static final String CMD_GET_ALL = "getAllTyrePressure";

    public static final String EVENT_TYRE_PRESSURE_CHANGED = "tyrePressureChanged";

    public static final String KEY_AREA = "area";
    public static final String KEY_VALUE = "value";
    /**
     * Per-wheel pressure keys, used in read-all replies and in the snapshot files.
     */
    public static final String KEY_FL = "fl";
    public static final String KEY_FR = "fr";
    public static final String KEY_RL = "rl";
    public static final String KEY_RR = "rr";
    /**
     * Temperature keys, present in a read-all reply only when the wheel temperature manager is
     * ready.
     */
    public static final String KEY_T_FL = "tfl";
    public static final String KEY_T_FR = "tfr";
    public static final String KEY_T_RL = "trl";
    public static final String KEY_T_RR = "trr";
    /** 轮温主动通知 payload。 */
    public static final String KEY_TEMP_AREA = "tempArea";
    public static final String KEY_TEMP_VALUE = "tempValue";

    /**
     * Lets callers route only these two names to the handler, which otherwise treats any command
     * that is not read-all as a single read.
     */
    public static boolean isTyreCommand(String cmd) {
        return CMD_GET_ALL.equals(cmd) || CMD_GET_ONE.equals(cmd);
    }
}
