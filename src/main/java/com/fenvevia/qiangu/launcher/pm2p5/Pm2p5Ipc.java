/*
 * String constants shared by the PM2.5 handler and notifier: the snapshot command, its payload
 * keys, the heartbeat keys and the push event name. isPm2p5Command recognises that single command.
 */
package com.fenvevia.qiangu.launcher.pm2p5;

/**
 * PM2.5 协议常量。
 */
public final class Pm2p5Ipc {

    private Pm2p5Ipc() {}

    /** 通用快照读取。 */
    public static final String CMD_GET_PM25 = "getPm2p5Value";

    // ---- 快照载荷键 ----
    public static final String KEY_INDOOR = "indoor";
    public static final String KEY_OUTDOOR = "outdoor";

    // ---- 心跳附加键 ----
    public static final String KEY_READY = "pm2p5Ready";
    public static final String KEY_INIT_ERROR = "pm2p5InitError";
    public static final String KEY_LISTENER_REGISTERED = "pm2p5ListenerRegistered";

    // ---- 推送事件 ----
    public static final String EVENT_PM25_CHANGED = "pm2p5ValueChanged";

    public static boolean isPm2p5Command(String cmd) {
        return CMD_GET_PM25.equals(cmd);
    }
}
