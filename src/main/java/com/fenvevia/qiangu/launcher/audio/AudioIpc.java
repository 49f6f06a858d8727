/*
 * Collects the constants shared by the handler and the device manager. These are the band count,
 * the per-band gain range 1 to 30 with 15 as flat, the two sound-effect codes, and the command and
 * JSON key names of the equalizer protocol.
 */
package com.fenvevia.qiangu.launcher.audio;

/** 音频 IPC 协议常量。 */
public final class AudioIpc {
    private AudioIpc() {}

    /** 车机 OEM 均衡段数。 */
    public static final int OEM_BAND_COUNT = 5;

    /** 车机单段均衡增益下限。 */
    public static final int OEM_PERCENT_MIN = 1;

    /** 车机单段均衡增益中位。 */
    public static final int OEM_PERCENT_FLAT = 15;

    /** 车机单段均衡增益上限。 */
    public static final int OEM_PERCENT_MAX = 30;

    /** 关闭车机内置音效。 */
    public static final int SOUND_EFFECT_NONE = 1;

    /** 车机内置音效：自定义均衡。 */
    public static final int SOUND_EFFECT_CUSTOM = 11;

    public static final String CMD_SET_OEM_EQUALIZER = "setOemEqualizer";
    public static final String CMD_GET_OEM_EQUALIZER = "getOemEqualizer";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_BANDS = "bands";
    /**
     * These two keys are heartbeat fields written by enrichHeartbeat, not parts of a command
     * reply.
     */
    public static final String KEY_READY = "audioReady";
    public static final String KEY_INIT_ERROR = "audioInitError";

    /**
     * Matches exactly the two actions handleCommand accepts; a null action gives false because
     * equals is called on the constants.
     */
    public static boolean isAudioCommand(String action) {
        return CMD_SET_OEM_EQUALIZER.equals(action) || CMD_GET_OEM_EQUALIZER.equals(action);
    }
}
