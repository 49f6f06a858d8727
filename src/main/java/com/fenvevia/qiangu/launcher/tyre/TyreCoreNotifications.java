/*
 * Turns pressure and wheel temperature change callbacks into IPC events sent through a Broadcaster
 * that the caller supplies. wirePush installs forwarders on a handler, and each callback builds a
 * two-field JSON payload and passes it on.
 */
package com.fenvevia.qiangu.launcher.tyre;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 胎压/轮温回调转发到 IPC 推送。
 */
public final class TyreCoreNotifications {

    private TyreCoreNotifications() {
        // no instances
    }

    /** 推送 IPC 事件。 */
    public interface Broadcaster {
        /**
         * Receives the event name and a freshly built payload on each call.
         */
        void broadcast(String event, JSONObject payload);
    }

    public static void broadcastWheelTemp(Broadcaster broadcaster, int area, int value) {
        sendWheelTempEvent(broadcaster, area, value);
    }

    public static void broadcastTyrePressure(Broadcaster broadcaster, int area, int value) {
        sendPressureEvent(broadcaster, area, value);
    }

    private static void sendPressureEvent(Broadcaster broadcaster, int area, int value) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(TyreIpc.KEY_AREA, area);
            payload.put(TyreIpc.KEY_VALUE, value);
            broadcaster.broadcast(TyreIpc.EVENT_TYRE_PRESSURE_CHANGED, payload);
        } catch (JSONException ignored) {
            // static string keys are valid
        }
    }

    private static void sendWheelTempEvent(Broadcaster broadcaster, int area, int value) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(TyreIpc.KEY_TEMP_AREA, area);
            payload.put(TyreIpc.KEY_TEMP_VALUE, value);
            // Wheel temperature changes use the same event name as pressure changes; receivers
            // tell them apart by the tempArea and tempValue keys instead of area and value.
            broadcaster.broadcast(TyreIpc.EVENT_TYRE_PRESSURE_CHANGED, payload);
        } catch (JSONException ignored) {
            // static string keys are valid
        }
    }

    public static void wirePush(TyreCoreHandler handler, Broadcaster broadcaster) {
        // Each listener gets its own forwarder, and both share the same broadcaster. The handler
        // stores them, so a later init still uses them.
        handler.setPressureChangeListener(new TyreEventForwarder(broadcaster));
        handler.setWheelTempChangeListener(new TyreEventForwarder(broadcaster));
    }
}
