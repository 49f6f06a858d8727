/*
 * Connects slope changes to a broadcast: wirePush installs a handler listener that sends each
 * received degrees value as a slopeValueChanged event carrying a degrees field.
 */
package com.fenvevia.qiangu.launcher.slope;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 坡度变化推送。
 */
public final class SlopeCoreNotifications {
    private SlopeCoreNotifications() {
    }

    public static void wirePush(SlopeCoreHandler slopeHandler, Broadcaster broadcaster) {
        // Replaces any listener set on the handler earlier.
        slopeHandler.setSlopeChangeListener(degrees -> broadcastSlopeDegrees(broadcaster, degrees));
    }

    private static void broadcastSlopeDegrees(Broadcaster broadcaster, int degrees) {
        try {
            JSONObject notify = new JSONObject();
            notify.put(SlopeIpc.KEY_DEGREES, degrees);
            broadcaster.broadcast(SlopeIpc.EVENT_SLOPE_CHANGED, notify);
        } catch (JSONException e) {
        }
    }

    public interface Broadcaster {
        void broadcast(String eventName, JSONObject data);
    }
}
