/*
 * Wraps the vehicle audio device obtained once in the constructor. device and initError are final,
 * so readiness is fixed for the object's life and a new manager is needed to retry. Each device
 * call looks its method up by name through reflection and clamps band and gain arguments into
 * range. Any failure becomes -1 or false with a log line instead of an exception.
 */
package com.fenvevia.qiangu.launcher.audio;

import android.content.Context;
import android.hardware.bydauto.audio.BYDAutoAudioDevice;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * BYD 音频设备封装。
 *
 * <p>构造时初始化 {@link BYDAutoAudioDevice}；不可用时保存 {@link #initError}，调用方以
 * {@link #isReady()} 判断。设备方法均通过反射调用。
 */
public class BYDAudioDeviceManager {

    private static final String TAG = "BYDAudioDeviceMgr";

    private final BYDAutoAudioDevice device;

    private final String initError;

    /**
     * Catches Throwable, so even an Error from getInstance becomes an initError of the form
     * ClassName: message; a null instance gets its own error text.
     */
    public BYDAudioDeviceManager(Context context) {
        BYDAutoAudioDevice d = null;
        String err = null;
        try {
            d = BYDAutoAudioDevice.getInstance(context);
            if (d == null) {
                err = "getInstance 返回 null";
            } else {
                Log.i(TAG, "AudioDevice ok");
            }
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        this.device = d;
        this.initError = err;
    }

    /**
     * Any non-negative code counts as success: 0 and 3 pass, -1 fails.
     */
    private static boolean isSuccess(int code) {
        return code == 0 || code > 0;
    }

    /**
     * Returns -1 when there is no device, the call throws, or the result is not an Integer; that
     * -1 then reaches callers as a band value.
     */
    public int getEqualizerBand(int oemBand) {
        if (device == null) {
            return -1;
        }
        try {
            Method m = ((Object) device).getClass().getMethod("getEqualizer", int.class);
            // Out-of-range bands are clamped to 1..OEM_BAND_COUNT, so band 0 reads band 1 and band
            // 9 reads band 5.
            Object val = m.invoke(device, Math.max(1, Math.min(AudioIpc.OEM_BAND_COUNT, oemBand)));
            return val instanceof Integer ? (Integer) val : -1;
        } catch (Throwable t) {
            Log.w(TAG, "getEqualizer failed: " + t.getMessage());
            return -1;
        }
    }

    public String getInitError() {
        return initError;
    }

    public boolean isReady() {
        return device != null && initError == null;
    }

    public void release() {}

    public boolean setEqualizerBand(int oemBand, int oemPercent) {
        if (device == null) {
            return false;
        }
        int band = Math.max(1, Math.min(AudioIpc.OEM_BAND_COUNT, oemBand));
        // Gain is clamped to OEM_PERCENT_MIN..OEM_PERCENT_MAX; setEqualizerBand(7, 45) calls
        // setEqualizer(5, 30), and a gain of 0 is sent as 1.
        int percent = Math.max(AudioIpc.OEM_PERCENT_MIN, Math.min(AudioIpc.OEM_PERCENT_MAX, oemPercent));
        try {
            Method m = ((Object) device).getClass().getMethod("setEqualizer", int.class, int.class);
            Object val = m.invoke(device, band, percent);
            // A non-Integer result is given a negative code, so isSuccess reports failure while
            // the code is still logged.
            int code = val instanceof Integer ? (Integer) val : -2147482648;
            Log.d(TAG, "setEqualizer(" + band + "," + percent + ") code=" + code);
            return isSuccess(code);
        } catch (Throwable t) {
            Log.w(TAG, "setEqualizer failed: " + t.getMessage());
            return false;
        }
    }

    public boolean setSoundEffect(int soundEffect) {
        if (device == null) {
            return false;
        }
        try {
            Method m = ((Object) device).getClass().getMethod("setSoundEffect", int.class);
            // The effect code is passed through unclamped, unlike band and gain values.
            Object val = m.invoke(device, soundEffect);
            int code = val instanceof Integer ? (Integer) val : -2147482648;
            Log.d(TAG, "setSoundEffect(" + soundEffect + ") code=" + code);
            return isSuccess(code);
        } catch (Throwable t) {
            Log.w(TAG, "setSoundEffect failed: " + t.getMessage());
            return false;
        }
    }
}
