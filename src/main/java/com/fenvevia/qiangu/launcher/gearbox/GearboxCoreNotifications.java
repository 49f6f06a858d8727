/*
 * Connects gearbox change callbacks to an event broadcaster. wirePush installs a StateListener on
 * the handler that wraps each change in JSON and passes it to Broadcaster under the GearboxIpc
 * event names. Because the handler keeps the listener, wirePush works whether it is called before
 * or after init.
 */
package com.fenvevia.qiangu.launcher.gearbox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将 BYD SDK 档位回调绑定到广播。
 */
public final class GearboxCoreNotifications {

    private GearboxCoreNotifications() {
    }

    public interface Broadcaster {
        void broadcast(String eventName, JSONObject data);
    }

    /**
     * Replaces any listener already on the handler, so calling this twice leaves only the latest
     * broadcaster receiving events.
     */
    public static void wirePush(GearboxCoreHandler handler, Broadcaster broadcaster) {
        handler.setStateListener(new BYDGearboxDeviceManager.StateListener() {
            @Override
            public void onGearChanged(int gear, boolean fromCallback) {
                // If put throws JSONException, that change is dropped and nothing propagates into
                // the SDK callback.
                try {
                    JSONObject data = new JSONObject();
                    data.put(GearboxIpc.KEY_GEAR, gear);
                    data.put(GearboxIpc.KEY_FROM_CALLBACK, fromCallback);
                    broadcaster.broadcast(GearboxIpc.EVENT_GEAR_CHANGED, data);
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onParkBrakeChanged(int state, boolean fromCallback) {
                try {
                    JSONObject data = new JSONObject();
                    data.put(GearboxIpc.KEY_PARK_BRAKE, state);
                    data.put(GearboxIpc.KEY_FROM_CALLBACK, fromCallback);
                    broadcaster.broadcast(GearboxIpc.EVENT_PARK_BRAKE_CHANGED, data);
                } catch (JSONException ignored) {
                }
            }
        });
    }
}
