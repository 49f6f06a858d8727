/*
 * Holds three status key strings and the fixed set of command names that are treated as AC
 * commands.
 */
package com.fenvevia.qiangu.launcher.ac;

/** AC IPC command names and status keys. */
public final class AcIpc {
    public static final String KEY_READY = "acReady";
    public static final String KEY_INIT_ERROR = "acInitError";
    public static final String KEY_BIND_ATTEMPTS = "acBindAttempts";

    private AcIpc() {}

    /**
     * Exact, case-sensitive match against the fixed getter and setter names. Null and any other
     * string return false, so a new command must be listed here to be recognised.
     */
    public static boolean isAcCommand(String cmd) {
        if (cmd == null) return false;
        switch (cmd) {
            case "getAcPower":
            case "getAcState":
            case "getAcPassengerTemp":
            case "getAcOutdoorTemp":
            case "getAcInteriorTemp":
            case "getAcWindLevel":
            case "getAcCycleMode":
            case "getAcControlMode":
            case "getAcWindMode":
            case "getAcMainTemp":
            case "getAcTemperatureControlMode":
            case "getAcCompressorMode":
            case "getAcFrontDefrost":
            case "getAcVentilation":
            case "getAcRearDefrost":
            case "startAc":
            case "stopAc":
            case "setAcControlMode":
            case "setAcTemperatureControlMode":
            case "setAcTemperature":
            case "setAcWindLevel":
            case "setAcCycleMode":
            case "setAcCompressorMode":
            case "setAcVentilationState":
            case "setAcDefrostState":
            case "setAcRearDefrostState":
                return true;
            default:
                return false;
        }
    }
}
