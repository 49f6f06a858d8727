/*
 * Turns door-state and VIN events into named topics with JSON payloads and hands them to a
 * Broadcaster. wirePush installs a new RentaDexForwarder around the broadcaster as each of the
 * handler's two listeners.
 */
package com.fenvevia.qiangu.launcher.rentadex;

import org.json.JSONException;
import org.json.JSONObject;

import app.rentadex.RentaDexForwarder;

public final class RentaDexCoreNotifications {

    private RentaDexCoreNotifications() {
    }

    public static void pushDoorState(Broadcaster broadcaster, int area, int state,
            boolean fromCallback) {
        doPushDoorState(broadcaster, area, state, fromCallback);
    }

    public static void pushAutoVin(Broadcaster broadcaster, String vin) {
        doPushAutoVin(broadcaster, vin);
    }

    /**
     * Areas 1 to 4 and 6 each map to their own topic; any other area builds the payload but
     * broadcasts nothing.
     */
    private static void doPushDoorState(Broadcaster broadcaster, int area, int state,
            boolean fromCallback) {
        try {
            JSONObject evt = new JSONObject();
            evt.put("state", state);
            evt.put("fromCallback", fromCallback);
            if (area == 1) {
                broadcaster.broadcast("leftFrontDoorChanged", evt);
            } else if (area == 2) {
                broadcaster.broadcast("rightFrontDoorChanged", evt);
            } else if (area == 3) {
                broadcaster.broadcast("leftRearDoorChanged", evt);
            } else if (area == 4) {
                broadcaster.broadcast("rightRearDoorChanged", evt);
            } else if (area == 6) {
                // Only trunk events carry the derived open flag in addition to the raw state.
                evt.put("on", RentaDexValues.isTrunkOpen(state));
                broadcaster.broadcast("trunkChanged", evt);
            }
        } catch (JSONException ignored) {
        }
    }

    private static void doPushAutoVin(Broadcaster broadcaster, String vin) {
        try {
            JSONObject evt = new JSONObject();
            evt.put("vin", vin != null ? vin : "");
            // fromCallback is fixed to true, since VIN events are not part of the handler's
            // initial snapshot.
            evt.put("fromCallback", true);
            broadcaster.broadcast("autoVinChanged", evt);
        } catch (JSONException ignored) {
        }
    }

    public static void wirePush(RentaDexCoreHandler handler, Broadcaster broadcaster) {
        // Two separate forwarder instances are created, one per listener role, both around the
        // same broadcaster.
        handler.setDoorListener(new RentaDexForwarder(broadcaster));
        handler.setAutoVinListener(new RentaDexForwarder(broadcaster));
    }

    public interface Broadcaster {
        void broadcast(String topic, JSONObject payload);
    }

}
