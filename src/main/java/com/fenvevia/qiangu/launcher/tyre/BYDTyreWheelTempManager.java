/*
 * Tracks tyre temperature in °C per wheel area through the instrument device. A listener callback
 * fills a per-area cache of valid values, and explicit reads fall back to that cache. The
 * constructor gets the device and registers itself, storing failures in final fields. Temperatures
 * are read by reflection on getWheelTemperature(int), so a missing method becomes a caught
 * exception and the MIN_VALUE marker.
 */
package com.fenvevia.qiangu.launcher.tyre;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.instrument.AbsBYDAutoInstrumentListener;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 仪表 SDK 胎温监听（onWheelTemperatureChanged），
 * 与通用 SDK 胎压共用「回调缓存 + 取值 fallback」模式。
 * <p>
 * 胎位 area：1=右前 2=右后 3=左前 4=左后。
 */
public final class BYDTyreWheelTempManager extends AbsBYDAutoInstrumentListener {
    private static final String TAG = "BYDTyreWheelTemp";

    private final BYDAutoInstrumentDevice device;
    private final String initError;
    private final boolean listenerRegistered;
    /**
     * Holds only values accepted by TyreTemperatureValues.isValidCelsius, keyed by the area number
     * as passed in.
     */
    private final ConcurrentHashMap<Integer, Integer> cachedCByArea = new ConcurrentHashMap<>();
    private volatile TempChangeListener tempChangeListener;

    /** 胎温回调接口。 */
    public interface TempChangeListener {
        void onWheelTemperatureChanged(int area, int celsius);
    }

    /** 右前（wheelArea=1） */
    public static int areaRightFront() {
        return 1;
    }

    /** 右后（wheelArea=2） */
    public static int areaRightRear() {
        return 2;
    }

    /** 左前（wheelArea=3） */
    public static int areaLeftFront() {
        return 3;
    }

    /** 左后（wheelArea=4） */
    public static int areaLeftRear() {
        return 4;
    }

    /**
     * A null or throwing getInstance sets initError; a failed registerListener leaves the manager
     * read-only with listenerRegistered false.
     */
    public BYDTyreWheelTempManager(Context context, TempChangeListener listener) {
        this.tempChangeListener = listener;
        BYDAutoInstrumentDevice dev = null;
        String err = null;
        boolean registered = false;
        try {
            dev = BYDAutoInstrumentDevice.getInstance(context);
            if (dev == null) {
                err = "getInstance 返回 null";
            } else {
                try {
                    dev.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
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

    /** true 表示 registerListener 成功，会收到 onWheelTemperatureChanged */
    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    /**
     * 取某胎位温度（℃）。反射调用 {@code getWheelTemperature(area)}，值有效时更新缓存并返回；
     * 值无效时返回最近一次缓存，无缓存则返回原值；
     * 出错返回 {@link Integer#MIN_VALUE}（约定哨兵，调用方据此跳过）。
     */
    public int getWheelTemperature(int area) {
        if (device == null) return Integer.MIN_VALUE;
        try {
            // The cache is read before the device call, so the fallback is the value held before
            // this read began.
            Integer cached = cachedCByArea.get(area);
            int v = invokeGetWheelTemperature(device, area);
            if (TyreTemperatureValues.isValidCelsius(v)) {
                cachedCByArea.put(area, v);
                return v;
            }
            // If an area has a cached value and the new reading is invalid, the cached value is
            // returned. With no cache the raw invalid value is returned, which is MIN_VALUE when
            // the reflective result was not a number.
            if (cached != null) return cached;
            return v;
        } catch (Throwable e) {
            // Any reflection failure, including a missing method or an exception thrown inside it,
            // gives MIN_VALUE.
            LogHelper.logError(e, LogHelper.concatInt("getWheelTemperature area=", area, ": "), TAG);
            return Integer.MIN_VALUE;
        }
    }


    public void onWheelTemperatureChanged(int wheelArea, int celsius) {
        // Invalid temperatures are not cached but are still forwarded to the listener.
        if (TyreTemperatureValues.isValidCelsius(celsius)) {
            cachedCByArea.put(wheelArea, celsius);
        }
        Log.i(TAG, "onWheelTemperatureChanged area=" + wheelArea + " value=" + celsius);
        TempChangeListener listener = tempChangeListener;
        if (listener != null) {
            // Exceptions from the listener are logged here so they do not escape the callback.
            try {
                listener.onWheelTemperatureChanged(wheelArea, celsius);
            } catch (Throwable e) {
                LogHelper.logError(e, new StringBuilder("tempChangeListener: "), TAG);
            }
        }
    }

    public void setTempChangeListener(TempChangeListener listener) {
        this.tempChangeListener = listener;
    }

    public void release() {
        if (device != null && listenerRegistered) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        cachedCByArea.clear();
    }

    private static int invokeGetWheelTemperature(BYDAutoInstrumentDevice dev, int area) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Looked up on the runtime class on each call; getMethod finds only public methods, so a
        // NoSuchMethodException reaches getWheelTemperature's catch.
        java.lang.reflect.Method m = dev.getClass().getMethod("getWheelTemperature", int.class);
        Object raw = m.invoke(dev, area);
        // Null or non-numeric results become MIN_VALUE, the marker the public getter documents for
        // callers to skip.
        if (raw instanceof Integer) {
            return (Integer) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        return Integer.MIN_VALUE;
    }
}
