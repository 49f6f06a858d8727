/*
 * Defines the method names and JSON keys shared by the IPC caller and BodyWindowCoreHandler, which
 * compares the incoming method against the CMD_ constants and writes arguments and responses under
 * the KEY_ constants. isBodyWindowCommand lets a router decide whether to pass a method to the
 * handler. Its list and the handler's branches both cover all fifteen commands; a name added to
 * only one side is either never routed or rejected as unknown.
 */
package com.fenvevia.qiangu.launcher.bodywindow;

/**
 * 车窗 IPC 命令名与响应键。
 */
public final class BodyWindowIpc {

    public static final String CMD_GET_ONE_WINDOW_STATE = "getOneWindowState";
    public static final String CMD_GET_ALL_WINDOWS_STATE = "getAllWindowsState";
    public static final String CMD_GET_MOON_ROOF_PERCENT = "getMoonRoofOpenPercent";
    public static final String CMD_GET_SUNSHADE_PERCENT = "getSunshadeOpenPercent";

    public static final String CMD_SET_ALL_WINDOWS_OPEN = "setAllWindowsOpen";
    public static final String CMD_SET_ALL_WINDOWS_HALF_OPEN = "setAllWindowsHalfOpen";
    public static final String CMD_SET_ALL_WINDOWS_VENT = "setAllWindowsVent";
    public static final String CMD_SET_ALL_WINDOWS_VENTILATE = "setAllWindowsVentilate";
    public static final String CMD_SET_ONE_WINDOW = "setOneWindowState";
    public static final String CMD_SET_ALL_WINDOW_STATES = "setAllWindowStates";

    public static final String CMD_SET_MOON_ROOF_VENT = "setMoonRoofVent";
    public static final String CMD_SET_MOON_ROOF_OPEN = "setMoonRoofOpen";
    public static final String CMD_SET_MOON_ROOF_CLOSE = "setMoonRoofClose";
    public static final String CMD_SET_SUNSHADE_OPEN = "setSunshadeOpen";
    public static final String CMD_SET_SUNSHADE_CLOSE = "setSunshadeClose";

    /**
     * These two keys are written into heartbeat objects by enrichHeartbeat rather than into
     * command responses.
     */
    public static final String KEY_READY = "bodyWindowReady";
    public static final String KEY_INIT_ERROR = "bodyWindowInitError";
    /**
     * ok holds the outcome of a write, and detail holds the failure text when ok is false.
     */
    public static final String KEY_OK = "ok";
    public static final String KEY_STATE = "state";
    public static final String KEY_PERCENT = "percent";
    /**
     * Argument key holding a command index 0..3, not an SDK area.
     */
    public static final String KEY_WINDOW = "window";
    /**
     * The four state keys serve both as setAllWindowStates arguments and as getAllWindowsState
     * output.
     */
    public static final String KEY_LEFT_STATE = "leftState";
    public static final String KEY_RIGHT_STATE = "rightState";
    public static final String KEY_LEFT_REAR_STATE = "leftRearState";
    public static final String KEY_RIGHT_REAR_STATE = "rightRearState";
    public static final String KEY_LEFT_PERCENT = "leftPercent";
    public static final String KEY_RIGHT_PERCENT = "rightPercent";
    public static final String KEY_LEFT_REAR_PERCENT = "leftRearPercent";
    public static final String KEY_RIGHT_REAR_PERCENT = "rightRearPercent";
    /**
     * Present, and then always true, only in a setSunshadeClose response.
     */
    public static final String KEY_CLOSED_MOON_ROOF_FIRST = "closedMoonRoofFirst";
    public static final String KEY_DETAIL = "detail";

    /**
     * Private so the class stays a holder of constants and one static check.
     */
    private BodyWindowIpc() {
    }

    /**
     * A null method returns false, because every equals call is made on a constant.
     */
    public static boolean isBodyWindowCommand(String method) {
        return CMD_GET_ONE_WINDOW_STATE.equals(method)
                || CMD_GET_ALL_WINDOWS_STATE.equals(method)
                || CMD_GET_MOON_ROOF_PERCENT.equals(method)
                || CMD_GET_SUNSHADE_PERCENT.equals(method)
                || CMD_SET_ALL_WINDOWS_OPEN.equals(method)
                || CMD_SET_ALL_WINDOWS_HALF_OPEN.equals(method)
                || CMD_SET_ALL_WINDOWS_VENT.equals(method)
                || CMD_SET_ALL_WINDOWS_VENTILATE.equals(method)
                || CMD_SET_ONE_WINDOW.equals(method)
                || CMD_SET_ALL_WINDOW_STATES.equals(method)
                || CMD_SET_MOON_ROOF_VENT.equals(method)
                || CMD_SET_MOON_ROOF_OPEN.equals(method)
                || CMD_SET_MOON_ROOF_CLOSE.equals(method)
                || CMD_SET_SUNSHADE_OPEN.equals(method)
                || CMD_SET_SUNSHADE_CLOSE.equals(method);
    }
}
