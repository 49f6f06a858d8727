/*
 * Constant names for the multimedia commands, the playback push event, the reply and snapshot
 * keys, and the heartbeat keys, plus one predicate that recognises the command names.
 */
package com.fenvevia.qiangu.launcher.multimedia;

/**
 * 多媒体 IPC 常量：命令名、事件名、载荷 Key。
 */
public final class MultimediaIpc {

    // ===== 统一命令 =====
    public static final String CMD_GET_PLAYBACK = "getMultimediaPlayback";
    /**
     * These six names are the same set MultimediaCoreHandler routes. An unknown name there throws
     * IllegalArgumentException.
     */
    public static final String CMD_TOGGLE_PLAY = "multimediaTogglePlayPause";
    public static final String CMD_SKIP_PREV = "multimediaSkipPrevious";
    public static final String CMD_SKIP_NEXT = "multimediaSkipNext";
    public static final String CMD_OPEN_UI = "multimediaOpenUi";
    public static final String CMD_ENTER_SOURCE = "multimediaEnterSource";

    // ===== 事件 =====
    public static final String EVENT_PLAYBACK_CHANGED = "multimediaPlaybackChanged";

    // ===== 载荷 Key =====
    public static final String KEY_OK = "ok";
    public static final String KEY_RESULT = "result";
    public static final String KEY_MEDIA_TYPE = "mediaType";
    public static final String KEY_PLAY_STATE = "playState";
    public static final String KEY_PLAYING = "playing";
    /**
     * True when the device returned no MediaInfo, and then the file, artist and album keys never
     * appear.
     */
    public static final String KEY_MEDIA_INFO_NULL = "mediaInfoNull";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_ARTIST_NAME = "artistName";
    public static final String KEY_ALBUM_NAME = "albumName";
    /**
     * Read only for the enter source command, where source defaults to 0 and withUi to true.
     */
    public static final String KEY_SOURCE = "source";
    public static final String KEY_WITH_UI = "withUi";

    // ===== 快照 Key（heartbeat） =====
    public static final String KEY_READY = "multimediaReady";
    public static final String KEY_INIT_ERROR = "multimediaInitError";
    public static final String KEY_LISTENER_REGISTERED = "multimediaListenerRegistered";

    /**
     * A null command returns false because each constant is the receiver of equals.
     */
    public static boolean isMultimediaCommand(String command) {
        return CMD_GET_PLAYBACK.equals(command)
                || CMD_TOGGLE_PLAY.equals(command)
                || CMD_SKIP_PREV.equals(command)
                || CMD_SKIP_NEXT.equals(command)
                || CMD_OPEN_UI.equals(command)
                || CMD_ENTER_SOURCE.equals(command);
    }

    private MultimediaIpc() {
    }
}
