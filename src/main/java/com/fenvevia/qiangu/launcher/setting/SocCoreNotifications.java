/*
 * Publishes the SOC snapshot as a socSettingsChanged event. pushSocSettings builds the snapshot
 * with buildSnapshotJson and broadcasts it, catching any exception, so a failed read or broadcast
 * is silent. wirePush installs a DispatchTask, built from the handler and the broadcaster, as the
 * handler's settings-changed runnable.
 */
package com.fenvevia.qiangu.launcher.setting;

import app.launcher.ui.DispatchTask;

import org.json.JSONObject;

public final class SocCoreNotifications {

    public interface Broadcaster {
        void broadcast(String event, JSONObject data);
    }

    private SocCoreNotifications() {
    }

    public static void pushSocSettings(SocCoreHandler handler, Broadcaster broadcaster) {
        sendSocSettings(handler, broadcaster);
    }

    private static void sendSocSettings(SocCoreHandler handler, Broadcaster broadcaster) {
        try {
            JSONObject data = handler.buildSnapshotJson();
            broadcaster.broadcast(SocIpc.EVENT_SOC_SETTINGS_CHANGED, data);
        } catch (Exception ignored) {
        }
    }

    public static void wirePush(SocCoreHandler handler, Broadcaster broadcaster) {
        handler.setOnSettingsChangedListener(new DispatchTask(handler, 16, broadcaster));
    }
}
