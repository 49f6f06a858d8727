/*
 * Holds the single command name, the change event name and the JSON keys shared by the handler's
 * heartbeat, the IPC replies and the snapshot files.
 */
package com.fenvevia.qiangu.launcher.journey;

/**
 * 行程统计 IPC 的命令、事件与 JSON 键。
 */
public final class JourneyStatsIpc {

    private JourneyStatsIpc() {
    }

    /**
     * True only for the exact string `getJourneyStats`; null gives false because the call runs on
     * the constant.
     */
    public static boolean isJourneyStatsCommand(String cmd) {
        return CMD_GET.equals(cmd);
    }

    /** 命令：同步读取行程快照 */
    public static final String CMD_GET = "getJourneyStats";

    /** 行程变化事件名 */
    public static final String EVENT_JOURNEY_STATS_CHANGED = "journeyStatsChanged";

    // --- IPC JSON 键（与 journey_stats.json 一致；camelCase）---
    public static final String KEY_READY = "journeyStatsReady";
    /**
     * The two listener keys appear only in heartbeats when the manager is ready, never in snapshot
     * files.
     */
    public static final String KEY_INSTRUMENT_LISTENER = "journeyStatsInstrumentListener";
    public static final String KEY_STATISTIC_LISTENER = "journeyStatsStatisticListener";
    /**
     * This key and the eight keys after it are the data fields that `copyFields` and `toJson`
     * handle.
     */
    public static final String KEY_JOURNEY_MILEAGE_KM = "journeyMileageKm";
    public static final String KEY_JOURNEY_TIME_HOURS = "journeyTimeHours";
    public static final String KEY_FUEL_PHM = "fuelPhm";
    public static final String KEY_ELEC_PHM = "elecPhm";
    public static final String KEY_ELEC_PERCENT = "elecPercent";
    public static final String KEY_FUEL_PERCENT = "fuelPercent";
    public static final String KEY_ELEC_RANGE_KM = "elecRangeKm";
    public static final String KEY_FUEL_RANGE_KM = "fuelRangeKm";
    public static final String KEY_DIRECTION = "direction";
}
