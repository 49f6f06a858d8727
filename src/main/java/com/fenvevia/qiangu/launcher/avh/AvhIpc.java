/*
 * Holds the command, event and payload key strings shared by the handler and the notifications.
 * Also holds the contract version, reported as avhApiVersion when a manager exists.
 */
package com.fenvevia.qiangu.launcher.avh;

/**
 * AVH 自动驻车模块 JSON-IPC 常量。
 *
 * <p>命令 / 事件 / 载荷键名集中于此。
 */
public final class AvhIpc {

    // ── 命令（会话通道）────────────────────────────────────────────────
    public static final String CMD_GET_STATE = "getAvhState";
    // ── 事件（push 回传）────────────────────────────────────────────────
    /** AVH 状态变化。 */
    public static final String EVENT_STATE_CHANGED   = "avhStateChanged";
    public static final String EVENT_MODULE_INIT     = "vehicleModuleInit";

    // ── 载荷键名 ──────────────────────────────────────────────────────
    public static final String KEY_STATE        = "state";
    /**
     * high is the raw getAVHState reading and feature is the raw value read by reflection. Each is
     * -1 when it cannot be read, and state holds the merged result.
     */
    public static final String KEY_HIGH         = "high";
    public static final String KEY_FEATURE      = "feature";
    /**
     * fromCallback is true only in pushes triggered by the ADAS listener callback. On-demand
     * snapshots and polled pushes carry false.
     */
    public static final String KEY_FROM_CALLBACK= "fromCallback";
    public static final String KEY_API_VERSION  = "avhApiVersion";
    public static final String KEY_READY        = "avhReady";
    public static final String KEY_LISTENER     = "avhListener";
    public static final String KEY_REGISTER     = "avhRegister";
    public static final String KEY_INIT_ERROR   = "avhInitError";

    // ── 载荷键名 ──────────────────────────────────────────────────────
    public static final String KEY_HANDLER          = "avhHandler";
    public static final String KEY_INIT_LOG         = "vehicleInitLog";
    public static final String KEY_INIT_LINE        = "vehicleInitLine";
    public static final String KEY_MODULE_INITING   = "vehicleModuleIniting";
    public static final String KEY_MODULES_DONE     = "vehicleModulesDone";

    /** Core 契约版本。 */
    public static final int CORE_API_VERSION = 6;

    private AvhIpc() { /* 常量类 */ }

    /** {@code cmd} 是否属于 AVH 域。 */
    public static boolean isAvhCommand(String cmd) {
        // Only getAvhState counts as an AVH command, matching the single command handleCommand
        // accepts. A null cmd returns false because equals is called on the constant.
        return CMD_GET_STATE.equals(cmd);
    }
}
