/*
 * Shared string and int constants name the light commands, push events, light types and payload or
 * snapshot keys. Two predicates classify a light type and a command name.
 */
package com.fenvevia.qiangu.launcher.light;

/**
 * 灯光能力 IPC 常量：命令名、事件名、灯类型、载荷 Key。
 */
public final class LightIpc {

    // ===== 统一命令 =====
    public static final String CMD_GET_READING_LIGHT = "getReadingLightState";
    public static final String CMD_SET_READING_LIGHT = "setReadingLightState";
    public static final String CMD_GET_HEADLIGHT     = "getHeadlightState";
    public static final String CMD_GET_DAYTIME_LIGHT = "getDaytimeLightState";
    public static final String CMD_SET_DAYTIME_LIGHT = "setDaytimeLightState";

    // ===== 事件名称（推送链路） =====
    public static final String EVENT_READING_LIGHT_CHANGED  = "readingLightChanged";
    public static final String EVENT_HEADLIGHT_CHANGED      = "headlightChanged";
    public static final String EVENT_DAYTIME_LIGHT_CHANGED  = "daytimeLightChanged";

    // ===== 灯类型 lightType =====
    public static final int READING_LIGHT_TYPE = 0;
    public static final int SIDE_LIGHT_TYPE    = 1;
    public static final int LOW_BEAM_LIGHT_TYPE  = 2;
    public static final int HIGH_BEAM_LIGHT_TYPE = 3;

    // ===== 载荷 Key（推送链路） =====
    public static final String KEY_LIGHT_TYPE = "lightType";
    public static final String KEY_ON         = "on";
    public static final String KEY_TRUSTED    = "trusted";

    // ===== 快照 Key =====
    public static final String KEY_READING_LIGHT_ON = "readingLightOn";
    public static final String KEY_READY              = "lightReady";
    public static final String KEY_INIT_ERROR         = "lightInitError";
    public static final String KEY_LISTENER_REGISTERED = "lightListenerRegistered";

    /**
     * 是否为主题使用的大灯类型（仅近光灯）。
     */
    public static boolean isThemeHeadlightType(int lightType) {
        // Only low beam (2) counts. Side light (1) and high beam (3) both return false.
        return lightType == LOW_BEAM_LIGHT_TYPE;
    }

    /**
     * 是否为灯光命令。
     */
    public static boolean isLightCommand(String command) {
        // Each constant is on the left of equals, so a null command returns false instead of
        // throwing. The headlight has a get command but no set command.
        return CMD_GET_READING_LIGHT.equals(command)
                || CMD_SET_READING_LIGHT.equals(command)
                || CMD_GET_HEADLIGHT.equals(command)
                || CMD_GET_DAYTIME_LIGHT.equals(command)
                || CMD_SET_DAYTIME_LIGHT.equals(command);
    }

    private LightIpc() {
    }
}
