/*
 * Holds one immutable reading of air-conditioner state built from a Core reply. fromGetAcState
 * maps each reply key to one int field through read, and the hasX methods report which fields were
 * actually present. A missing key, a value that optInt cannot turn into an int, and an explicit -1
 * all become UNSET, so callers should test hasX rather than compare raw values. empty() gives a
 * snapshot whose hasAny() is false.
 */
package com.fenvevia.qiangu.launcher.ac;

import org.json.JSONObject;

/**
 * 空调状态快照：由 getAcPower / getAc* 的应答键合成；没读到的项为 {@link #UNSET}，
 * 对应的 hasX() 为 false。Core 读失败时给的 -1 也算没读到。
 */
public final class AcStateSnapshot {

    /**
     * Equals the -1 that Core returns on a failed read, so a genuine reading of -1 cannot be told
     * apart from a missing one.
     */
    public static final int UNSET = -1;

    public final int power;
    public final int temp;
    public final int passengerTemp;
    public final int wind;
    public final int compressor;
    public final int windMode;
    public final int cycle;
    public final int tempZoneMode;
    public final int frontDefrost;
    public final int rearDefrost;
    public final int ventilation;
    public final int controlMode;

    private AcStateSnapshot(int power, int temp, int passengerTemp, int wind, int compressor, int windMode, int cycle, int tempZoneMode, int frontDefrost, int rearDefrost, int ventilation, int controlMode) {
        this.power = power;
        this.temp = temp;
        this.passengerTemp = passengerTemp;
        this.wind = wind;
        this.compressor = compressor;
        this.windMode = windMode;
        this.cycle = cycle;
        this.tempZoneMode = tempZoneMode;
        this.frontDefrost = frontDefrost;
        this.rearDefrost = rearDefrost;
        this.ventilation = ventilation;
        this.controlMode = controlMode;
    }

    public static AcStateSnapshot empty() {
        return new AcStateSnapshot(UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET);
    }

    /** 从应答数据取值：state 为开关，driverTemp/passengerTemp 为主副驾温度，其余同 getAc* 的键。 */
    public static AcStateSnapshot fromGetAcState(JSONObject o) {
        // A null reply yields the all-UNSET snapshot instead of throwing, so hasAny() on the
        // result is false.
        if (o == null) return empty();
        return new AcStateSnapshot(
                read(o, "state"),
                read(o, "driverTemp"),
                read(o, "passengerTemp"),
                read(o, "windLevel"),
                read(o, "compressorMode"),
                read(o, "windMode"),
                read(o, "cycleMode"),
                read(o, "tempZoneMode"),
                read(o, "frontDefrost"),
                read(o, "rearDefrost"),
                read(o, "ventilation"),
                read(o, "controlMode"));
    }

    /**
     * has() is checked first, and optInt falls back to UNSET for non-numeric values. For example,
     * {"state":"x"} gives UNSET, and {"state":-1} also ends as UNSET.
     */
    private static int read(JSONObject o, String key) {
        if (!o.has(key)) return UNSET;
        int v = o.optInt(key, UNSET);
        return v == -1 ? UNSET : v;
    }

    public boolean hasPower() {
        return power != UNSET;
    }

    public boolean hasTemp() {
        return temp != UNSET;
    }

    public boolean hasPassengerTemp() {
        return passengerTemp != UNSET;
    }

    public boolean hasWind() {
        return wind != UNSET;
    }

    public boolean hasCompressor() {
        return compressor != UNSET;
    }

    public boolean hasWindMode() {
        return windMode != UNSET;
    }

    public boolean hasCycle() {
        return cycle != UNSET;
    }

    public boolean hasTempZoneMode() {
        return tempZoneMode != UNSET;
    }

    public boolean hasFrontDefrost() {
        return frontDefrost != UNSET;
    }

    public boolean hasRearDefrost() {
        return rearDefrost != UNSET;
    }

    public boolean hasVentilation() {
        return ventilation != UNSET;
    }

    public boolean hasControlMode() {
        return controlMode != UNSET;
    }

    /**
     * True as soon as any single field was read: a reply holding only windLevel 3 makes this true
     * even though power stays unknown.
     */
    public boolean hasAny() {
        return hasPower() || hasTemp() || hasPassengerTemp() || hasWind() || hasCompressor() || hasWindMode() || hasCycle() || hasTempZoneMode() || hasFrontDefrost() || hasRearDefrost() || hasVentilation() || hasControlMode();
    }
}
