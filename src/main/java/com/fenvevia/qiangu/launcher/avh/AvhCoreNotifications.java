/*
 * Turns device-manager state callbacks into avhStateChanged pushes. wirePush installs a listener
 * on the handler. Each callback builds a fresh snapshot, overwrites its state and fromCallback
 * keys with the callback's values, and passes the result to the Broadcaster.
 */
package com.fenvevia.qiangu.launcher.avh;

import org.json.JSONObject;

/**
 * AVH 专用：状态监听回调 → {@code avhStateChanged} 推送。
 */
public final class AvhCoreNotifications {

    private AvhCoreNotifications() { }

    public static void onStateChanged(AvhCoreHandler handler, Broadcaster broadcaster,
                                      int state, boolean fromCallback) {
        broadcastState(handler, broadcaster, state, fromCallback);
    }

    private static void broadcastState(AvhCoreHandler h, Broadcaster broadcaster,
                                       int state, boolean fromCallback) {
        try {
            JSONObject snap = h.buildSnapshotJson();
            // The snapshot rereads the device, then state is replaced with the dispatched value.
            // The event therefore reports the value that triggered it, even if the fresh read
            // merged to something else.
            snap.put(AvhIpc.KEY_STATE, state);
            snap.put(AvhIpc.KEY_FROM_CALLBACK, fromCallback);
            broadcaster.broadcast(AvhIpc.EVENT_STATE_CHANGED, snap);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 把 AVH 状态变化接到宿主的 {@link Broadcaster}。
     */
    public static void wirePush(AvhCoreHandler h, Broadcaster broadcaster) {
        h.setStateListener((state, fromCallback) -> onStateChanged(h, broadcaster, state, fromCallback));
    }

    public interface Broadcaster {
        void broadcast(String event, JSONObject payload);
    }
}
