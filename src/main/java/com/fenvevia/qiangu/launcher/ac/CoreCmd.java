/*
 * Maps command names to the numeric ids sent to Core, and back again. An id is 1000 plus the
 * name's index in NAMES, so the order of that array is the wire format: inserting or removing an
 * entry shifts every id after it. The air-conditioner switch is the one shared id. startAc and
 * stopAc both map to 1004, resolveArg supplies the on/off code, and nameOf(id, arg) uses that code
 * to recover the name.
 */
package com.fenvevia.qiangu.launcher.ac;

import org.json.JSONObject;

/**
 * 命令名与链路上命令号的对照表：请求以 domain=命令号、action=参数码 发往 Core。
 * 命令号 = 1000 + 表中下标；1004 为空调开关，参数码 1 开、0 关。
 */
public final class CoreCmd {

    private static final int BASE = 1000;
    /**
     * Equals BASE plus the index of startAc in NAMES, which is 4.
     */
    private static final int AC_SWITCH = 1004;

    /**
     * The null entries keep indices 1 and 2 unused. idOf can never match them, and nameOf returns
     * null for 1001 and 1002.
     */
    private static final String[] NAMES = {
            "heartbeat",
            null,
            null,
            "getAcPower",
            "startAc",
            "getAcState",
            "getAcPassengerTemp",
            "getAcOutdoorTemp",
            "getAcInteriorTemp",
            "getAcWindLevel",
            "getAcCycleMode",
            "getAcControlMode",
            "getAcWindMode",
            "getAcMainTemp",
            "getAcTemperatureControlMode",
            "getAcCompressorMode",
            "getAcFrontDefrost",
            "getAcVentilation",
            "getAcRearDefrost",
            "setAcControlMode",
            "setAcTemperatureControlMode",
            "setAcTemperature",
            "setAcWindLevel",
            "setAcCycleMode",
            "setAcCompressorMode",
            "setAcVentilationState",
            "setAcDefrostState",
            "setAcRearDefrostState",
            "setOemEqualizer",
            "getOemEqualizer",
            "getAvhState",
            "getBatteryProbe",
            "getOneWindowState",
            "getAllWindowsState",
            "getMoonRoofOpenPercent",
            "getSunshadeOpenPercent",
            "setAllWindowsOpen",
            "setAllWindowsHalfOpen",
            "setAllWindowsVent",
            "setAllWindowsVentilate",
            "setOneWindowState",
            "setAllWindowStates",
            "setMoonRoofVent",
            "setMoonRoofOpen",
            "setMoonRoofClose",
            "setSunshadeOpen",
            "setSunshadeClose",
            "getLeftFrontDoorState",
            "getRightFrontDoorState",
            "getLeftRearDoorState",
            "getRightRearDoorState",
            "getTrunkState",
            "getAutoVIN",
            "openTrunk",
            "closeTrunk",
            "getWirelessChargingState",
            "setWirelessChargingState",
            "getCurrentGear",
            "getParkBrakeSwitch",
            "getJourneyStats",
            "getReadingLightState",
            "setReadingLightState",
            "getHeadlightState",
            "getDaytimeLightState",
            "setDaytimeLightState",
            "getMultimediaPlayback",
            "multimediaTogglePlayPause",
            "multimediaSkipPrevious",
            "multimediaSkipNext",
            "multimediaOpenUi",
            "multimediaEnterSource",
            "setPadRotation",
            "getLeftSeatVentState",
            "getRightSeatVentState",
            "setLeftSeatVentState",
            "setRightSeatVentState",
            "getLeftSeatHeatState",
            "getRightSeatHeatState",
            "setLeftSeatHeatState",
            "setRightSeatHeatState",
            "getEnergyFeedback",
            "setEnergyFeedback",
            "getDrivingRecorderState",
            "getDrivingRecorderSwitchState",
            "getSocSettings",
            "setSocSaveMode",
            "setSocTarget",
            "getSlope",
            "getTyrePressure",
            "getAllTyrePressure",
            "getEngineSnapshot",
            "bootAssistGrant",
            "bootAssistLaunch",
            "bootAssistA11y",
            "getPm2p5Value",
            "setInstrumentCast",
    };

    private CoreCmd() {}

    /** 命令名对应的命令号；未知命令返回 0。 */
    public static int idOf(String name) {
        if (name == null) return 0;
        // stopAc has no slot of its own, so it is checked before the table scan and returns 1004.
        if ("stopAc".equals(name)) return AC_SWITCH;
        // Linear scan where the first match wins; for example, getAcState at index 5 gives 1005.
        for (int i = 0; i < NAMES.length; i++) {
            if (name.equals(NAMES[i])) return BASE + i;
        }
        return 0;
    }

    /** 命令号对应的命令名；1004 记为 startAc（开关由参数码决定），未知返回 null。 */
    public static String nameOf(int id) {
        int i = id - BASE;
        // Ids below 1000 or past the end of the table give null; 999 gives null.
        return i >= 0 && i < NAMES.length ? NAMES[i] : null;
    }

    /** 命令号与参数码还原命令名：1004 按参数码分 startAc / stopAc。 */
    public static String nameOf(int id, int arg) {
        // Any argument other than 1 reads as stopAc, so the 0 sent with most commands also means
        // off here.
        if (id == AC_SWITCH) return arg == 1 ? "startAc" : "stopAc";
        return nameOf(id);
    }

    /** 随命令号一起发出的参数码：空调开关为 1/0，其余为 0（参数走 params）。 */
    public static int resolveArg(String name, JSONObject params) {
        // params is not consulted; only the name decides the code.
        if ("startAc".equals(name)) return 1;
        return 0;
    }
}
