/*
 * Turns light on/off changes into broadcast events. wirePush puts a separate LightEventForwarder
 * on each of the handler's three light listener slots. Each public notify method builds a small
 * JSON payload and passes it, with an event name from LightIpc, to the supplied Broadcaster. The
 * reading light payload carries four keys, while the headlight and daytime payloads carry only on
 * and fromCallback. JSON errors are swallowed, so a failed build drops that event with no log
 * line.
 */
package com.fenvevia.qiangu.launcher.light;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送监听：订阅 LightCoreHandler 的灯光状态变更并广播。
 */
public final class LightCoreNotifications {

    private static final String TAG = "LightCorePush";

    private LightCoreNotifications() {
    }

    /**
     * 广播阅读灯状态变更。
     */
    public static void notifyReadingLightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        sendReadingLightChanged(broadcaster, on, fromCallback);
    }

    /**
     * 广播大灯状态变更。
     */
    public static void notifyHeadlightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        sendHeadlightChanged(broadcaster, on, fromCallback);
    }

    /**
     * 广播日间灯状态变更。
     */
    public static void notifyDaytimeLightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        sendDaytimeLightChanged(broadcaster, on, fromCallback);
    }

    /**
     * 广播阅读灯状态变更。
     * <p>发送 {"on":bool,"trusted":true,"lightType":READING_LIGHT_TYPE,"fromCallback":bool}</p>
     */
    private static void sendReadingLightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(LightIpc.KEY_ON, on);
            // Only the reading light event carries trusted, always set to true, and lightType,
            // fixed at READING_LIGHT_TYPE (0). Receivers of the headlight and daytime events get
            // neither key.
            payload.put(LightIpc.KEY_TRUSTED, true);
            payload.put(LightIpc.KEY_LIGHT_TYPE, LightIpc.READING_LIGHT_TYPE);
            // The fromCallback key is a literal here and in the other two senders, not a LightIpc
            // constant, so renaming it means changing all three places.
            payload.put("fromCallback", fromCallback);
            broadcaster.broadcast(LightIpc.EVENT_READING_LIGHT_CHANGED, payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * 广播大灯状态变更。
     * <p>发送 {"on":bool,"fromCallback":bool}</p>
     */
    private static void sendHeadlightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(LightIpc.KEY_ON, on);
            payload.put("fromCallback", fromCallback);
            broadcaster.broadcast(LightIpc.EVENT_HEADLIGHT_CHANGED, payload);
        } catch (JSONException ignored) {
        }
    }

    /**
     * 广播日间灯状态变更。
     * <p>发送 {"on":bool,"fromCallback":bool}</p>
     */
    private static void sendDaytimeLightChanged(Broadcaster broadcaster, boolean on, boolean fromCallback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(LightIpc.KEY_ON, on);
            payload.put("fromCallback", fromCallback);
            broadcaster.broadcast(LightIpc.EVENT_DAYTIME_LIGHT_CHANGED, payload);
        } catch (JSONException ignored) {
        }
    }

    // ===== 公共 API =====

    /**
     * 将 Handler 的灯光状态变更监听器与广播对接。
     */
    public static void wirePush(LightCoreHandler handler, Broadcaster broadcaster) {
        // Each light gets its own LightEventForwarder instance, and all three share the one broadcaster.
        handler.setReadingLightListener(new LightEventForwarder(broadcaster));
        handler.setHeadlightListener(new LightEventForwarder(broadcaster));
        handler.setDaytimeLightListener(new LightEventForwarder(broadcaster));
        Log.i(TAG, "light push wired");
    }

    /**
     * Callers supply the transport. Each notify call invokes broadcast directly on the caller's
     * thread, with a new JSONObject for each event.
     */
    public interface Broadcaster {
        void broadcast(String event, JSONObject payload);
    }
}
