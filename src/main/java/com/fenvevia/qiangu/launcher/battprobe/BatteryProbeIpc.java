/*
 * Shared string constants for the battery probe: the single command name, an event name, the part
 * selectors, and the JSON keys the reader writes and callers read. Both the reader and the handler
 * match on these exact values.
 */
package com.fenvevia.qiangu.launcher.battprobe;

/** 电池探针 IPC 命令与键名。 */
public final class BatteryProbeIpc {

    private BatteryProbeIpc() {}

    public static final String CMD_GET = "getBatteryProbe";
    public static final String EVENT_CHANGED = "batteryProbeChanged";

    public static final String KEY_READY = "batteryProbeReady";
    /** 读单项时的分项标识 */
    public static final String KEY_PART = "part";
    /** 动力电池分项 */
    public static final String PART_SOC = "soc";
    /** 电芯分项 */
    public static final String PART_CELL = "cell";
    /** 温度分项 */
    public static final String PART_TEMP = "temp";
    /** 小电池分项 */
    public static final String PART_V12 = "v12";

    /**
     * Result keys written by the reader parts; mergePart strips sources and logZh from each part,
     * so only the merged values reach the caller.
     */
    public static final String KEY_SOC_PERCENT = "socPercent";
    public static final String KEY_SOH_PERCENT = "sohPercent";
    public static final String KEY_CELL_MAX_V = "cellMaxV";
    public static final String KEY_CELL_MIN_V = "cellMinV";
    public static final String KEY_CELL_DELTA_V = "cellDeltaV";
    public static final String KEY_AVG_TEMP_C = "avgTempC";
    public static final String KEY_MIN_TEMP_C = "minTempC";
    public static final String KEY_MAX_TEMP_C = "maxTempC";
    public static final String KEY_VOLTAGE_12V = "voltage12v";
    public static final String KEY_KEY_BATTERY_LEVEL = "keyBatteryLevel";
    public static final String KEY_SOURCES = "sources";
    public static final String KEY_LOG_ZH = "logZh";

    /**
     * Matches only the exact, case-sensitive CMD_GET; null gives false.
     */
    public static boolean isBatteryProbeCommand(String action) {
        return CMD_GET.equals(action);
    }
}
