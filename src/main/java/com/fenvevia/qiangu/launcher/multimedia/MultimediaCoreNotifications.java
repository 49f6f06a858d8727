/*
 * Pushes playback snapshots. wirePush gives the handler an AvhStateListenerAdapter built from the
 * handler, the number 3 and the broadcaster. notifyPlaybackChanged rebuilds a snapshot and
 * broadcasts it only if it passes three filters.
 */
package com.fenvevia.qiangu.launcher.multimedia;

import app.rentalor.AvhStateListenerAdapter;

import org.json.JSONObject;

/**
 * 多媒体推送：订阅 {@link MultimediaCoreHandler} 并广播播放变化。
 * 不推送视频/视觉类媒体或 MediaInfo 为空的事件。
 */
public final class MultimediaCoreNotifications {

    public interface Broadcaster {
        void broadcast(String eventName, JSONObject data);
    }

    private MultimediaCoreNotifications() {
    }

    public static void wirePush(MultimediaCoreHandler handler, Broadcaster broadcaster) {
        handler.setPlaybackChangeListener(
                new AvhStateListenerAdapter(handler, 3, broadcaster));
    }

    public static void notifyPlaybackChanged(MultimediaCoreHandler handler, Broadcaster broadcaster) {
        sendPlaybackChanged(handler, broadcaster);
    }

    private static void sendPlaybackChanged(MultimediaCoreHandler handler, Broadcaster broadcaster) {
        // Any exception, including one thrown by the broadcaster, is swallowed, so a failed push
        // is silent.
        try {
            JSONObject payload = handler.buildSnapshotJson();
            // Drops snapshots where the manager is not ready, where mediaInfoNull is true or
            // missing (default true), and where mediaType is in the excluded list.
            if (!payload.optBoolean(MultimediaIpc.KEY_OK, false)) {
                return;
            }
            if (payload.optBoolean(MultimediaIpc.KEY_MEDIA_INFO_NULL, true)) {
                return;
            }
            int mediaType = payload.optInt(MultimediaIpc.KEY_MEDIA_TYPE, -1);
            if (isVideoOrVisualType(mediaType)) {
                return;
            }
            broadcaster.broadcast(MultimediaIpc.EVENT_PLAYBACK_CHANGED, payload);
        } catch (Exception ignored) {
        }
    }

    private static boolean isVideoOrVisualType(int type) {
        return type == 3
                || type == 4
                || type == 5
                || type == 9
                || type == 11
                || type == 13
                || type == 15;
    }
}
