/*
 * Owns one BYDMultimediaDeviceManager and answers multimedia commands through it. init discards
 * any existing manager and builds a new one, handing it the playback listener stored earlier, so
 * setPlaybackChangeListener may be called before or after init. handleCommand requires a ready
 * manager and throws otherwise, whereas buildSnapshotJson and enrichHeartbeat report the not-ready
 * state inside the JSON. Command results are wrapped as a single result field, and a JSONException
 * from building replies is rethrown unchecked.
 */
package com.fenvevia.qiangu.launcher.multimedia;

import android.content.Context;
import android.hardware.bydauto.multimedia.MediaInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多媒体 IPC 处理器：承载 BYDMultimediaDeviceManager 生命周期与命令分发。
 */
public final class MultimediaCoreHandler {

    private static final String TAG = "MultimediaCoreHandler";

    /**
     * Null before init and after release, and every method checks for null before using it.
     */
    private BYDMultimediaDeviceManager deviceManager;
    private BYDMultimediaDeviceManager.PlaybackChangeListener playbackChangeListener;

    public void init(Context context) {
        // Releasing first means a repeated init never leaves the previous manager alive next to
        // the new one.
        release();
        deviceManager = new BYDMultimediaDeviceManager(context, playbackChangeListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "多媒体 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            Log.i(TAG, "多媒体 SDK 已初始化 listener=" + deviceManager.isListenerRegistered());
        }
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    public void setPlaybackChangeListener(BYDMultimediaDeviceManager.PlaybackChangeListener listener) {
        // Stored even when there is no manager yet, so the next init passes it into the
        // constructor.
        this.playbackChangeListener = listener;
        if (deviceManager != null) {
            deviceManager.setPlaybackChangeListener(listener);
        }
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public void enrichHeartbeat(JSONObject target) throws JSONException {
        // The ready flag is always written. The init error is written only when non-null, and the
        // listener flag only when the manager is ready, so a failed init adds the error but no
        // listener key.
        target.put(MultimediaIpc.KEY_READY, isReady());
        if (deviceManager != null) {
            if (deviceManager.getInitError() != null) {
                target.put(MultimediaIpc.KEY_INIT_ERROR, deviceManager.getInitError());
            }
            if (deviceManager.isReady()) {
                target.put(MultimediaIpc.KEY_LISTENER_REGISTERED,
                        deviceManager.isListenerRegistered());
            }
        }
    }

    public JSONObject handleCommand(String command, JSONObject input) {
        return routeMultimediaCommand(command, input);
    }

    private JSONObject routeMultimediaCommand(String command, JSONObject input) {
        if (deviceManager == null || !deviceManager.isReady()) {
            // With no manager the message gets the suffix handler null. A null or empty init error
            // leaves the base message with no colon.
            String err = deviceManager != null ? deviceManager.getInitError() : "handler null";
            throw new IllegalStateException("多媒体 SDK 未就绪"
                    + (err != null && !err.isEmpty() ? ": " + err : ""));
        }
        if (MultimediaIpc.CMD_GET_PLAYBACK.equals(command)) {
            return buildSnapshotJson();
        }
        if (MultimediaIpc.CMD_TOGGLE_PLAY.equals(command)) {
            return resultJson(deviceManager.togglePlayPause());
        }
        if (MultimediaIpc.CMD_SKIP_PREV.equals(command)) {
            return resultJson(deviceManager.skipPrevious());
        }
        if (MultimediaIpc.CMD_SKIP_NEXT.equals(command)) {
            return resultJson(deviceManager.skipNext());
        }
        if (MultimediaIpc.CMD_OPEN_UI.equals(command)) {
            return resultJson(deviceManager.openUi());
        }
        if (MultimediaIpc.CMD_ENTER_SOURCE.equals(command)) {
            // Missing input or a missing source key gives source 0. withUi defaults to true both
            // when input is null and when the key is absent.
            int source = input != null
                    ? input.optInt(MultimediaIpc.KEY_SOURCE, 0)
                    : 0;
            boolean withUi = input == null || input.optBoolean(MultimediaIpc.KEY_WITH_UI, true);
            return resultJson(deviceManager.enterWithSource(source, withUi));
        }
        throw new IllegalArgumentException("未知多媒体命令: " + command);
    }

    public JSONObject buildSnapshotJson() {
        JSONObject result = new JSONObject();
        try {
            // ok starts false so each early return below still reports failure. It becomes true
            // only after the manager is confirmed ready.
            result.put(MultimediaIpc.KEY_OK, false);
            if (deviceManager == null || !deviceManager.isReady()) {
                String err = deviceManager != null
                        ? deviceManager.getInitError()
                        : "handler null";
                if (err != null && !err.isEmpty()) {
                    result.put("error", err);
                } else {
                    result.put("error", "多媒体 SDK 未就绪");
                }
                return result;
            }
            int mediaType = deviceManager.getMediaType();
            int playState = deviceManager.getPlayState();
            MediaInfo mediaInfo = deviceManager.getPlayMediaInfo();

            result.put(MultimediaIpc.KEY_OK, true);
            result.put(MultimediaIpc.KEY_MEDIA_TYPE, mediaType);
            result.put(MultimediaIpc.KEY_PLAY_STATE, playState);
            // playing comes from playState alone: a state of 0 gives true, and any other value
            // gives false.
            result.put(MultimediaIpc.KEY_PLAYING, playState == 0);
            // mediaInfoNull is always written on success, and the push filter reads it to skip
            // events that have no track info.
            result.put(MultimediaIpc.KEY_MEDIA_INFO_NULL, mediaInfo == null);
            if (mediaInfo != null) {
                putTrimmed(result, MultimediaIpc.KEY_FILE_NAME, mediaInfo.fileName);
                putTrimmed(result, MultimediaIpc.KEY_ARTIST_NAME, mediaInfo.artistName);
                putTrimmed(result, MultimediaIpc.KEY_ALBUM_NAME, mediaInfo.albumName);
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
        return result;
    }

    private static JSONObject resultJson(int code) {
        try {
            JSONObject o = new JSONObject();
            o.put(MultimediaIpc.KEY_RESULT, code);
            return o;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Null, empty and whitespace-only values add no key. For example " Song " is stored as "Song",
     * while "   " is skipped.
     */
    private static void putTrimmed(JSONObject target, String key, String value) throws JSONException {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            target.put(key, trimmed);
        }
    }

    // 原样抛出受检异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared RuntimeException return is never produced. It lets callers write throw
        // rethrow(e), so the compiler treats that branch as ending there.
        throw (T) thrown;
    }
}
