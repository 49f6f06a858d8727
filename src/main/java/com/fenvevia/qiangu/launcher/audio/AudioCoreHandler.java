/*
 * Serves the two equalizer commands by driving a BYDAudioDeviceManager held in one field, created
 * by init and dropped by release. handleCommand checks readiness first. It then either reads the
 * bands back, or hands the request to applyBands, which writes the sound effect and band values
 * and reads the bands again. In both cases the bands array in the reply comes from device reads,
 * not from the request. enrichHeartbeat works even before init and only adds status fields.
 */
package com.fenvevia.qiangu.launcher.audio;

import static com.fenvevia.qiangu.launcher.audio.AudioIpc.CMD_GET_OEM_EQUALIZER;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.CMD_SET_OEM_EQUALIZER;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.KEY_BANDS;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.KEY_ENABLED;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.KEY_INIT_ERROR;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.KEY_READY;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.OEM_BAND_COUNT;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.OEM_PERCENT_FLAT;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.SOUND_EFFECT_CUSTOM;
import static com.fenvevia.qiangu.launcher.audio.AudioIpc.SOUND_EFFECT_NONE;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频命令分发器。设备由 {@link #init(Context)} 创建，{@link #release()} 释放。
 */
public final class AudioCoreHandler {
    private static final String TAG = "AudioCoreHandler";

    /**
     * Null before init and after release; applyBands and buildBandsJson use it without a null
     * check, so they must only run after handleCommand's readiness test.
     */
    private BYDAudioDeviceManager deviceManager;

    private JSONObject applyBands(JSONObject params) {
        try {
            // A null params object counts as disabled, while a missing enabled key counts as
            // enabled, so {} applies the custom effect without changing any band.
            boolean enabled = params != null && params.optBoolean(KEY_ENABLED, true);
            JSONArray arr = params != null ? params.optJSONArray(KEY_BANDS) : null;
            if (!enabled) {
                // Disabling switches the effect off and resets every band from 1 to OEM_BAND_COUNT
                // to the flat value 15, ignoring any bands sent.
                deviceManager.setSoundEffect(SOUND_EFFECT_NONE);
                for (int b = 1; b <= OEM_BAND_COUNT; b++) {
                    deviceManager.setEqualizerBand(b, OEM_PERCENT_FLAT);
                }
                JSONObject disabledResult = buildBandsJson();
                disabledResult.put(KEY_ENABLED, false);
                return disabledResult;
            }
            deviceManager.setSoundEffect(SOUND_EFFECT_CUSTOM);
            if (arr != null) {
                // Entries beyond the band count are ignored, and a short array leaves the
                // remaining bands untouched. For example, [40, 0, 20] sets band 1 to 30 and band 2
                // to 1 after the device manager clamps them, and band 3 to 20. Bands 4 and 5 keep
                // their values.
                int bands = Math.min(OEM_BAND_COUNT, arr.length());
                for (int i = 0; i < bands; i++) {
                    // A missing or non-numeric entry falls back to the flat value 15.
                    int val = arr.optInt(i, OEM_PERCENT_FLAT);
                    // JSON index i maps to device band i + 1 because bands are numbered from 1;
                    // the setters' boolean results are not checked, so failures show only in the
                    // values read back.
                    deviceManager.setEqualizerBand(i + 1, val);
                }
            }
            JSONObject result = buildBandsJson();
            result.put(KEY_ENABLED, true);
            return result;
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked through sneakyThrow, so applyBands needs no
            // throws clause.
            throw sneakyThrow(e);
        }
    }

    private JSONObject buildBandsJson() {
        try {
            JSONObject data = new JSONObject();
            JSONArray arr = new JSONArray();
            for (int b = 1; b <= OEM_BAND_COUNT; b++) {
                // Each entry is the device's current value, or -1 when the read fails, so the
                // array always has OEM_BAND_COUNT entries.
                arr.put(deviceManager.getEqualizerBand(b));
            }
            data.put(KEY_BANDS, arr);
            return data;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** 在 heartbeat 上附带音频就绪状态与初始化错误。 */
    public void enrichHeartbeat(JSONObject heartbeat) throws JSONException {
        // Readiness is written on every heartbeat; it is false when init was never called.
        heartbeat.put(KEY_READY, isReady());
        if (deviceManager != null && deviceManager.getInitError() != null) {
            heartbeat.put(KEY_INIT_ERROR, deviceManager.getInitError());
        }
    }

    public JSONObject handleCommand(String action, JSONObject params) {
        // Both a missing manager and a failed SDK init end here; the message appends the recorded
        // init error when a manager exists.
        if (deviceManager == null || !deviceManager.isReady()) {
            String detail = deviceManager != null ? ": " + deviceManager.getInitError() : "";
            throw new IllegalStateException("音频 SDK 未就绪" + detail);
        }
        if (CMD_GET_OEM_EQUALIZER.equals(action)) {
            return buildBandsJson();
        }
        if (CMD_SET_OEM_EQUALIZER.equals(action)) {
            return applyBands(params);
        }
        // Any other action, including null, is rejected; AudioIpc.isAudioCommand matches exactly
        // the two accepted names.
        throw new IllegalArgumentException("未知音频命令: " + action);
    }

    public void init(Context context) {
        // Releasing first drops any previous manager, so calling init twice leaves only the newest
        // one in the field.
        release();
        // The constructor catches its own failures, so a failed SDK still leaves a manager stored
        // here, and readiness is only logged below.
        deviceManager = new BYDAudioDeviceManager(context);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "音频 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            Log.i(TAG, "音频 SDK 已初始化");
        }
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    /** 原样抛出受检异常，不做包装。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
