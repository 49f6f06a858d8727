/*
 * Converts between raw switch values, the on/off boolean and the two canonical values, treating
 * everything except ON as OFF.
 */
package com.fenvevia.qiangu.launcher.charging;

/**
 * 无线充电值语义：{@link ChargingIpc#WIRELESS_CHARGING_ON} 开启、{@link ChargingIpc#WIRELESS_CHARGING_OFF} 关闭。
 */
public final class ChargingValues {

    private ChargingValues() {}

    /**
     * For example 0, 3 or Integer.MIN_VALUE all become OFF (2), which is why callers check for the
     * sentinel before normalizing.
     */
    public static int normalizeState(int state) {
        return state == ChargingIpc.WIRELESS_CHARGING_ON
                ? ChargingIpc.WIRELESS_CHARGING_ON
                : ChargingIpc.WIRELESS_CHARGING_OFF;
    }

    public static boolean isOn(int state) {
        return state == ChargingIpc.WIRELESS_CHARGING_ON;
    }

    public static int stateForOn(boolean on) {
        return on ? ChargingIpc.WIRELESS_CHARGING_ON : ChargingIpc.WIRELESS_CHARGING_OFF;
    }
}
