/*
 * Turns wireless state changes into broadcast events. wirePush installs a listener on the handler
 * that builds a payload with the normalized state and on flag and sends it under the
 * wirelessChargingChanged event.
 */
package com.fenvevia.qiangu.launcher.charging;

import org.json.JSONObject;

/**
 * 无线充电推送。
 */
public final class ChargingCoreNotifications {

    public interface Broadcaster {
        void broadcast(String event, JSONObject payload);
    }

    private ChargingCoreNotifications() {}

    public static void pushWirelessState(Broadcaster broadcaster, int state, boolean fromCallback) {
        broadcastWirelessState(broadcaster, state, fromCallback);
    }

    private static void broadcastWirelessState(Broadcaster broadcaster, int state, boolean fromCallback) {
        // Any exception from building the JSON or from the broadcaster is swallowed, so it never
        // reaches the caller, such as the device callback path in the manager.
        try {
            JSONObject show = new JSONObject();
            int normalized = ChargingValues.normalizeState(state);
            show.put(ChargingIpc.KEY_STATE, normalized);
            show.put(ChargingIpc.KEY_ON, ChargingValues.isOn(normalized));
            broadcaster.broadcast(ChargingIpc.EVENT_WIRELESS_CHARGING_CHANGED, show);
        } catch (Exception e) {

        }
    }

    /**
     * The handler stores this listener across re-inits, so one call is enough. A second call
     * replaces the earlier broadcaster.
     */
    public static void wirePush(ChargingCoreHandler handler, Broadcaster broadcaster) {
        handler.setWirelessChargingListener(
                (state, fromCallback) -> pushWirelessState(broadcaster, state, fromCallback));
    }
}
