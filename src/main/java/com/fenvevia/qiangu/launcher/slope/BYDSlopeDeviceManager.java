/*
 * Wraps the sensor device to supply a road slope in degrees, from values passed to
 * onSlopeValueChanged and from on-demand reflective getSlope() calls. The constructor gets the
 * device, checks for getSlope and registers itself as the listener, and records each outcome in
 * final fields instead of throwing. Both paths cache only values inside SlopeIpc's [-60, 60]
 * range, and only pushed values reach the optional SlopeChangeListener.
 */
package com.fenvevia.qiangu.launcher.slope;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.sensor.AbsBYDAutoSensorListener;
import android.hardware.bydauto.sensor.BYDAutoSensorDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BYDSlopeDeviceManager extends AbsBYDAutoSensorListener {
    private static final String TAG = "BYDSlopeDeviceMgr";

    private final BYDAutoSensorDevice device;
    private final String initError;
    private final boolean listenerRegistered;
    private final boolean getSlopeAvailable;
    /**
     * Integer.MIN_VALUE marks "never read"; it lies outside [-60, 60], so no valid reading can be
     * mistaken for it.
     */
    private volatile int cachedDegrees = Integer.MIN_VALUE;
    private volatile SlopeChangeListener slopeChangeListener;

    public interface SlopeChangeListener {
        void onSlopeChanged(int degrees);
    }


    public BYDSlopeDeviceManager(Context context) {
        this(context, null);
    }

    /**
     * Every failure is caught. A null instance or any throwable during setup goes into initError,
     * while a failed registerListener only leaves listenerRegistered false, so reads still work
     * through getSlope(). Results are collected in locals so each final field is assigned once at
     * the end.
     */
    public BYDSlopeDeviceManager(Context context, SlopeChangeListener slopeChangeListener) {
        this.slopeChangeListener = slopeChangeListener;

        BYDAutoSensorDevice dev = null;
        String err = null;
        boolean registered = false;
        boolean getSlopeOk = false;

        try {
            dev = BYDAutoSensorDevice.getInstance(context);
            if (dev == null) {
                err = "getInstance 返回 null";
            } else {
                // getSlope() may be absent from the runtime SDK, so it is checked by reflection;
                // if it is missing, this is logged but not treated as an init error.
                getSlopeOk = findGetSlopeMethod(dev.getClass()) != null;
                if (!getSlopeOk) {
                    Log.w(TAG, "runtime SDK 无 getSlope()");
                }
                try {
                    dev.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok hasGetSlope=" + getSlopeOk);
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
        this.getSlopeAvailable = getSlopeOk;
    }

    private static Method findGetSlopeMethod(Class<?> cls) {
        try {
            return cls.getMethod("getSlope");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    public boolean isReady() {
        // Both checks matter: an exception thrown after getInstance succeeded leaves device set
        // but initError non-null.
        return device != null && initError == null;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    public boolean isGetSlopeAvailable() {
        return getSlopeAvailable;
    }

    public String getInitError() {
        return initError;
    }

    public void setSlopeChangeListener(SlopeChangeListener listener) {
        this.slopeChangeListener = listener;
    }

    /**
     * 当前缓存的度数；未更新过时主动 {@link #refreshSlope()}。
     */
    public int getSlopeDegrees() {
        if (cachedDegrees != Integer.MIN_VALUE) {
            return cachedDegrees;
        }
        return refreshSlope();
    }

    /**
     * 主动调用 getSlope()。
     *
     * @return SDK 返回且在 [-60,60] 内的度数；失败返回缓存值（可能为 MIN_VALUE）
     */
    public int refreshSlope() {
        // Looks the method up again on every call instead of using the constructor's check. Any
        // failure or out-of-range value returns the current cache; with 5 cached, a getSlope()
        // result of 75 returns 5.
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        try {
            Method method = findGetSlopeMethod(device.getClass());
            if (method == null) {
                Log.w(TAG, "getSlope method missing");
                return cachedDegrees;
            }
            Object raw = method.invoke(device);
            int degrees = toInt(raw);
            Log.i(TAG, "getSlope raw=" + degrees);
            if (SlopeIpc.isValidDegrees(degrees)) {
                cachedDegrees = degrees;
                return degrees;
            }
            Log.w(TAG, "getSlope out of range, keep cache=" + cachedDegrees);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the log shows the exception getSlope itself threw.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.w(TAG, "getSlope invoke: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } catch (Throwable e) {
            LogHelper.logError(e, new StringBuilder("getSlope: "), TAG);
        }
        return cachedDegrees;
    }

    /**
     * A null or non-numeric result maps to MIN_VALUE, which isValidDegrees rejects, so the cache
     * stays unchanged.
     */
    private static int toInt(Object raw) {
        if (raw instanceof Integer) {
            return (Integer) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        return Integer.MIN_VALUE;
    }

    public void onSlopeValueChanged(int degrees) {
        Log.i(TAG, "onSlopeValueChanged degrees=" + degrees);
        // Out-of-range values are dropped without touching the cache or the listener.
        if (!SlopeIpc.isValidDegrees(degrees)) {
            return;
        }
        cachedDegrees = degrees;
        // Reads the volatile field once, so a concurrent setSlopeChangeListener(null) cannot clear
        // it between the null check and the call.
        SlopeChangeListener l = slopeChangeListener;
        if (l != null) {
            l.onSlopeChanged(degrees);
        }
    }

    public void release() {
        if (device != null && listenerRegistered) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        slopeChangeListener = null;
    }
}
