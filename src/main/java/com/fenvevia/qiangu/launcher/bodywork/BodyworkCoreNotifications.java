/*
 * Turns door, trunk and VIN listener events into named broadcasts with JSON parameters. wirePush
 * connects a handler's two listeners to a Broadcaster. After that, each door event picks one
 * method name from its area, each VIN change sends autoVinChanged, and only trunk events add an on
 * flag. JSON errors are swallowed, so a failed build sends nothing.
 */
package com.fenvevia.qiangu.launcher.bodywork;

import org.json.JSONException;
import org.json.JSONObject;

public final class BodyworkCoreNotifications {

    private BodyworkCoreNotifications() {
    }

    public static void notifyDoorChanged(Broadcaster broadcaster, int area, int state,
                                         boolean fromCallback) {
        try {
            JSONObject p = new JSONObject();
            p.put("state", state);
            p.put("fromCallback", fromCallback);
            // For an area outside the five known ones the params are built, but nothing is
            // broadcast.
            if (area == BodyworkDoorValues.AREA_LEFT_FRONT) {
                broadcaster.broadcast("leftFrontDoorChanged", p);
            } else if (area == BodyworkDoorValues.AREA_RIGHT_FRONT) {
                broadcaster.broadcast("rightFrontDoorChanged", p);
            } else if (area == BodyworkDoorValues.AREA_LEFT_REAR) {
                broadcaster.broadcast("leftRearDoorChanged", p);
            } else if (area == BodyworkDoorValues.AREA_RIGHT_REAR) {
                broadcaster.broadcast("rightRearDoorChanged", p);
            } else if (area == BodyworkDoorValues.AREA_TRUNK) {
                // on follows isTrunkOpen, so state 2 is sent with on=true.
                p.put("on", BodyworkDoorValues.isTrunkOpen(state));
                broadcaster.broadcast("trunkChanged", p);
            }
        } catch (JSONException ignored) {
        }
    }

    public static void notifyAutoVinChanged(Broadcaster broadcaster, String vin) {
        try {
            JSONObject p = new JSONObject();
            p.put("vin", vin != null ? vin : "");
            // VIN events always report fromCallback true, since they come only from the manager's
            // SDK callback.
            p.put("fromCallback", true);
            broadcaster.broadcast("autoVinChanged", p);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Replaces any listeners already set on the handler; because the handler stores them, this
     * wiring survives later init() calls.
     */
    public static void wirePush(BodyworkCoreHandler handler, Broadcaster broadcaster) {
        handler.setDoorListener((area, state, fromCallback) ->
                notifyDoorChanged(broadcaster, area, state, fromCallback));
        handler.setAutoVinListener(vin -> notifyAutoVinChanged(broadcaster, vin));
    }

    public interface Broadcaster {
        void broadcast(String method, JSONObject params);
    }
}
