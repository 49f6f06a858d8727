/*
 * Constants shared by the command handler, the push notifications and the heartbeat: the two
 * device values for the wireless switch, the command and event names, and the JSON keys.
 */
package com.fenvevia.qiangu.launcher.charging;

public final class ChargingIpc {

    /**
     * Only these two values are canonical; ChargingValues maps any other value to OFF.
     */
    public static final int WIRELESS_CHARGING_ON = 1;
    public static final int WIRELESS_CHARGING_OFF = 2;

    public static final String CMD_GET_WIRELESS_CHARGING = "getWirelessChargingState";
    public static final String CMD_SET_WIRELESS_CHARGING = "setWirelessChargingState";

    public static final String EVENT_WIRELESS_CHARGING_CHANGED = "wirelessChargingChanged";

    public static final String KEY_STATE = "state";
    public static final String KEY_ON = "on";
    public static final String KEY_READY = "wirelessChargingReady";
    public static final String KEY_INIT_ERROR = "wirelessChargingInitError";
    public static final String KEY_LISTENER_REGISTERED = "wirelessChargingListenerRegistered";

    private ChargingIpc() {}

    /**
     * Lets a dispatcher send only these two commands to the charging handler.
     */
    public static boolean isWirelessChargingCommand(String cmd) {
        return CMD_GET_WIRELESS_CHARGING.equals(cmd) || CMD_SET_WIRELESS_CHARGING.equals(cmd);
    }
}
