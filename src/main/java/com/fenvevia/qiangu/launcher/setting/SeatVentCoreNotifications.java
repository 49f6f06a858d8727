/*
 * Turns seat vent, seat heat, energy feedback and driving recorder changes into named JSON events
 * and hands them to a Broadcaster. wirePush puts a SeatVentNotificationListener into each of a
 * SeatVentCoreHandler's four listener slots. When the handler reports a change, the listener calls
 * the matching public push method, which delegates to a private send method that builds the
 * payload and calls broadcast. JSON errors are caught and dropped, so a failed build sends nothing
 * and no exception reaches the caller.
 */
package com.fenvevia.qiangu.launcher.setting;

import org.json.JSONException;
import org.json.JSONObject;

public final class SeatVentCoreNotifications {

    /**
     * Sink for outgoing events: the first argument is the event name and the second is the
     * payload.
     */
    public interface Broadcaster {
        void broadcast(String event, JSONObject data);
    }

    private SeatVentCoreNotifications() {
    }

    public static void pushSeatVentChanged(Broadcaster broadcaster, int area, int gear, boolean fromCallback) {
        sendSeatVentChanged(broadcaster, area, gear, fromCallback);
    }

    public static void pushSeatHeatChanged(Broadcaster broadcaster, int area, int gear, boolean fromCallback) {
        sendSeatHeatChanged(broadcaster, area, gear, fromCallback);
    }

    public static void pushEnergyFeedbackChanged(Broadcaster broadcaster, int rawLevel, boolean fromCallback,
            boolean fromWriteIntent) {
        sendEnergyFeedbackChanged(broadcaster, rawLevel, fromCallback, fromWriteIntent);
    }

    public static void pushDrivingRecorderChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        sendDrivingRecorderChanged(broadcaster, on, fromCallback);
    }

    private static void sendSeatVentChanged(Broadcaster broadcaster, int area, int gear, boolean fromCallback) {
        try {
            JSONObject data = new JSONObject();
            data.put("area", area);
            data.put("level", gear);
            // on is derived from the raw gear through SeatVentValues.isOn, so a gear of 2 or 3 is
            // reported as on and 1 as off.
            data.put("on", SeatVentValues.isOn(gear));
            data.put("fromCallback", fromCallback);
            // Any area other than 1 is reported as the right seat, so area 2 and area 0 both give
            // rightSeatVentChanged. These literals equal the SettingIpc event constants but are
            // written out here, so the two must be kept in step by hand.
            String event = area == 1 ? "leftSeatVentChanged" : "rightSeatVentChanged";
            broadcaster.broadcast(event, data);
        } catch (JSONException ignored) {
        }
    }

    private static void sendSeatHeatChanged(Broadcaster broadcaster, int area, int gear, boolean fromCallback) {
        try {
            JSONObject data = new JSONObject();
            data.put("area", area);
            data.put("level", gear);
            data.put("on", SeatHeatValues.isOn(gear));
            data.put("fromCallback", fromCallback);
            // Heat uses the same area rule as vent: only area 1 is left, and everything else is
            // right.
            String event = area == 1 ? "leftSeatHeatChanged" : "rightSeatHeatChanged";
            broadcaster.broadcast(event, data);
        } catch (JSONException ignored) {
        }
    }

    private static void sendEnergyFeedbackChanged(Broadcaster broadcaster, int rawLevel, boolean fromCallback,
            boolean fromWriteIntent) {
        // Integer.MIN_VALUE marks a level that could not be read, and nothing is broadcast for it.
        if (rawLevel == Integer.MIN_VALUE) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // The same raw level goes under three keys, value, energyFeedbackLevel and level, so
            // readers that look for any one of them find it.
            data.put("value", rawLevel);
            data.put("energyFeedbackLevel", rawLevel);
            data.put("level", rawLevel);
            // The origin picks the test: a value the app asked to write is checked with the
            // write-value rule, and one read from the device is checked with the device-raw rule.
            data.put("on", fromWriteIntent
                    ? EnergyFeedbackValues.isStrongFromWriteValue(rawLevel)
                    : EnergyFeedbackValues.isStrongDeviceRaw(rawLevel));
            data.put("fromCallback", fromCallback);
            data.put("fromWriteIntent", fromWriteIntent);
            broadcaster.broadcast("energyFeedbackChanged", data);
        } catch (JSONException ignored) {
        }
    }

    private static void sendDrivingRecorderChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        try {
            JSONObject data = new JSONObject();
            data.put("on", on);
            data.put("fromCallback", fromCallback);
            broadcaster.broadcast("drivingRecorderChanged", data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Each of the four slots gets its own listener instance, and all of them share the one
     * broadcaster.
     */
    public static void wirePush(SeatVentCoreHandler handler, Broadcaster broadcaster) {
        handler.setSeatVentListener(new SeatVentNotificationListener(broadcaster));
        handler.setSeatHeatListener(new SeatVentNotificationListener(broadcaster));
        handler.setEnergyFeedbackListener(new SeatVentNotificationListener(broadcaster));
        handler.setDrivingRecorderListener(new SeatVentNotificationListener(broadcaster));
    }
}
