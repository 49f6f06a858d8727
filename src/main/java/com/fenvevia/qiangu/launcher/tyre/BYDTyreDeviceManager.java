/*
 * Wraps the tyre device to give pressure per wheel area, caching per area the last valid value
 * from either a pushed change or an explicit read. The constructor gets the device and registers
 * itself as the listener, recording failures in final fields instead of throwing. Reads fall back
 * to the cache when the device returns an invalid value, and release() unregisters only after a
 * successful registration and then empties the cache.
 */
package com.fenvevia.qiangu.launcher.tyre;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.tyre.AbsBYDAutoTyreListener;
import android.hardware.bydauto.tyre.BYDAutoTyreDevice;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class BYDTyreDeviceManager extends AbsBYDAutoTyreListener {
    private static final String TAG = "BYDTyreDeviceManager";

    private final BYDAutoTyreDevice device;
    private final String initError;
    private final boolean listenerRegistered;
    /**
     * Keyed by wheel area and holding only values that pass TyrePressureValues.isValidKpa; a
     * ConcurrentHashMap allows puts from the callback and reads from callers without extra
     * locking.
     */
    private final ConcurrentHashMap<Integer, Integer> cachedKpaByArea = new ConcurrentHashMap<>();
    private volatile PressureChangeListener pressureChangeListener;

    public interface PressureChangeListener {
        void onTyrePressureChanged(int area, int value);
    }

    public BYDTyreDeviceManager(Context context) {
        this(context, null);
    }

    /**
     * A null instance or any exception from getInstance sets initError; a registration failure is
     * only logged and leaves listenerRegistered false.
     */
    public BYDTyreDeviceManager(Context context, PressureChangeListener listener) {
        this.pressureChangeListener = listener;
        BYDAutoTyreDevice dev = null;
        String err = null;
        boolean registered = false;
        try {
            dev = BYDAutoTyreDevice.getInstance(context);
            if (dev == null) {
                err = "getInstance 返回 null";
            } else {
                // registerListener 失败时仍可用 getTyrePressureValue 主动读取
                try {
                    dev.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok, systemState=" + safeSystemState(dev));
                } catch (Throwable t) {
                    Log.w(TAG, "registerListener failed, read-only: " + t.getMessage());
                }
            }
        } catch (Throwable e) {
            err = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e(TAG, "init", e);
        }
        this.device = dev;
        this.initError = err;
        this.listenerRegistered = registered;
    }

    public boolean isReady() {
        return device != null && initError == null;
    }

    /** true 表示 registerListener 成功，会收到 onTyrePressureValueChanged */
    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    public String getInitError() {
        return initError;
    }

    public void setPressureChangeListener(PressureChangeListener listener) {
        this.pressureChangeListener = listener;
    }

    /**
     * Unlike getTyrePressure, prefers the cache and asks the device only when the area has nothing
     * cached, and it does not store the device's answer.
     */
    private int readKpa(int area) {
        Integer cached = cachedKpaByArea.get(area);
        if (cached != null) {
            return cached;
        }
        if (device == null) return -1;
        try {
            return device.getTyrePressureValue(area);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Always asks the device first. If an area last read a valid value and the next read is
     * invalid, the older cached value is returned; with no cache the invalid raw value itself
     * comes back, and an exception gives -1.
     */
    public int getTyrePressure(int area) {
        if (device == null) return -1;
        try {
            int v = device.getTyrePressureValue(area);
            if (TyrePressureValues.isValidKpa(v)) {
                cachedKpaByArea.put(area, v);
                return v;
            }
            Integer cached = cachedKpaByArea.get(area);
            if (cached != null) {
                Log.d(TAG, "getTyrePressureValue area=" + area + " use cache=" + cached);
                return cached;
            }
            return v;
        } catch (Throwable e) {
            LogHelper.logError(e, LogHelper.concatInt("getTyrePressure area=", area, ": "), TAG);
            return -1;
        }
    }

    public int getTyreSystemState() {
        // -1 is returned both when there is no device and when the call throws.
        if (device == null) return -1;
        try {
            return device.getTyreSystemState();
        } catch (Throwable e) {
            LogHelper.logError(e, new StringBuilder("getTyreSystemState: "), TAG);
            return -1;
        }
    }

    @Override
    public void onTyrePressureValueChanged(int area, int value) {
        super.onTyrePressureValueChanged(area, value);
        // Invalid values skip the cache but are still logged and forwarded, so listeners receive
        // raw values and must filter them.
        if (TyrePressureValues.isValidKpa(value)) {
            cachedKpaByArea.put(area, value);
        }
        Log.i(TAG, "onTyrePressureValueChanged area=" + area + " value=" + value);
        PressureChangeListener listener = pressureChangeListener;
        if (listener != null) {
            // A throwing listener is logged and contained here, so its exception does not leave
            // this callback.
            try {
                listener.onTyrePressureChanged(area, value);
            } catch (Throwable e) {
                LogHelper.logError(e, new StringBuilder("pressureChangeListener: "), TAG);
            }
        }
    }

    private static int safeSystemState(BYDAutoTyreDevice dev) {
        try {
            return dev.getTyreSystemState();
        } catch (Throwable t) {
            return -1;
        }
    }

    public void release() {
        if (device != null && listenerRegistered) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        // Clearing the cache means a later read on this instance starts from fresh device values.
        cachedKpaByArea.clear();
    }
}
