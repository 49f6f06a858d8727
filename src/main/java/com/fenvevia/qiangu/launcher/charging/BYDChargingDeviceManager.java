/*
 * Wraps the vehicle charging device and never throws from its constructor. The constructor gets
 * the device instance and registers this object as its callback listener, and records any failure
 * as a readable error. Reads and writes of the wireless charging switch and the SoC save switch
 * call device methods by name through reflection. Each successful result is normalized and stored
 * in one of two volatile caches, where Integer.MIN_VALUE means unknown. Device callbacks update
 * the same caches and pass the normalized value to the optional listener with fromCallback true.
 * release unregisters the listener and puts the caches and listeners back to their unset state.
 */
package com.fenvevia.qiangu.launcher.charging;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.charging.AbsBYDAutoChargingListener;
import android.hardware.bydauto.charging.BYDAutoChargingDevice;
import android.util.Log;

import java.lang.reflect.Method;

import app.util.LauncherUtils;

import com.fenvevia.qiangu.launcher.setting.SocValues;

/**
 * Extending the SDK listener base lets this same object be passed to registerListener in the
 * constructor and to unregisterListener in release.
 */
public class BYDChargingDeviceManager extends AbsBYDAutoChargingListener {
    private static final String TAG = "BYDChargingDeviceMgr";

    private final BYDAutoChargingDevice device;
    /**
     * This can be false while the manager is still ready: a failed registration only logs, so no
     * callbacks arrive and the caches change only through reads and writes.
     */
    private final boolean listenerRegistered;
    private final String initError;

    private volatile WirelessChargingListener wirelessChargingListener;
    private volatile SocSaveModeListener socSaveModeListener;
    /**
     * Holds only ON (1), OFF (2) or the MIN_VALUE sentinel, because every write goes through
     * cacheWirelessChargingState or the reset in release.
     */
    private volatile int cachedWirelessChargingState = Integer.MIN_VALUE;
    private volatile int cachedSocSaveMode = Integer.MIN_VALUE;

    public interface WirelessChargingListener {
        void onWirelessChargingChanged(int state, boolean fromCallback);
    }

    public interface SocSaveModeListener {
        void onSocSaveModeChanged(int mode, boolean fromCallback);
    }

    public BYDChargingDeviceManager(Context context) {
        BYDAutoChargingDevice d = null;
        boolean registered = false;
        String error = null;
        try {
            d = BYDAutoChargingDevice.getInstance(context);
            if (d == null) {
                // A null instance counts as an init failure, so isReady returns false and every
                // getter and setter takes its device == null early exit.
                error = "getInstance 返回 null";
            } else {
                try {
                    d.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable t) {
                    // The error is left null here on purpose, so the device is still usable for
                    // polling without callbacks.
                    Log.w(TAG, "registerListener failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        this.device = d;
        this.listenerRegistered = registered;
        this.initError = error;
    }

    public boolean isReady() {
        return device != null && initError == null;
    }

    public String getInitError() {
        return initError;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    public void setWirelessChargingListener(WirelessChargingListener listener) {
        this.wirelessChargingListener = listener;
    }

    public void setSocSaveModeListener(SocSaveModeListener listener) {
        this.socSaveModeListener = listener;
    }

    /**
     * Serves the cached value first and only asks the device while the cache still holds the
     * sentinel.
     */
    public int getWirelessChargingState() {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        if (cachedWirelessChargingState != Integer.MIN_VALUE) {
            return cachedWirelessChargingState;
        }
        return refreshWirelessChargingState();
    }

    /**
     * Always asks the device and overwrites the cache. For example, a raw 0 from the device
     * becomes OFF (2). A non-Integer result or any failure leaves the cache untouched.
     */
    public int refreshWirelessChargingState() {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        try {
            Method m = device.getClass().getMethod("getWirelessChargingSwitchState");
            Object out = m.invoke(device);
            if (out instanceof Integer) {
                int state = ChargingValues.normalizeState((Integer) out);
                cacheWirelessChargingState(state);
                return state;
            }
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("getWirelessChargingSwitchState failed: "), TAG);
        }
        // The fallback is the last known value, which is still MIN_VALUE if no read, write or
        // callback has ever succeeded.
        return cachedWirelessChargingState;
    }

    public int getSocSaveMode() {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        if (cachedSocSaveMode != Integer.MIN_VALUE) {
            return cachedSocSaveMode;
        }
        return refreshSocSaveMode();
    }

    /**
     * Follows the same pattern as the wireless refresh, but also logs a non-Integer result before
     * falling back to the cache.
     */
    public int refreshSocSaveMode() {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        try {
            Method m = device.getClass().getMethod("getSocSaveSwitch");
            Object out = m.invoke(device);
            if (out instanceof Integer) {
                int mode = SocValues.normalizeMode((Integer) out);
                cachedSocSaveMode = mode;
                Log.i(TAG, "getSocSaveSwitch ok mode=" + mode);
                return mode;
            }
            Log.w(TAG, "getSocSaveSwitch returned non-integer: " + out);
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("getSocSaveSwitch failed: "), TAG);
        }
        return cachedSocSaveMode;
    }

    /**
     * The input is normalized before it is sent, so for example 5 is written as OFF (2). The cache
     * changes only after invoke returns without throwing, so a failed write returns false and
     * keeps the old value.
     */
    public boolean setWirelessChargingState(int state) {
        if (device == null) {
            return false;
        }
        int normalized = ChargingValues.normalizeState(state);
        LauncherUtils.logValue("setWirelessCharging state=", normalized, TAG);
        try {
            Method m = device.getClass().getMethod("setWirelessChargingSwitchState", int.class);
            m.invoke(device, normalized);
            cacheWirelessChargingState(normalized);
            return true;
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("setWirelessChargingSwitchState failed: "), TAG);
        }
        return false;
    }

    public boolean setSocSaveMode(int mode) {
        if (device == null) {
            return false;
        }
        int normalized = SocValues.normalizeMode(mode);
        LauncherUtils.logValue("setSocSaveMode mode=", normalized, TAG);
        try {
            Method m = device.getClass().getMethod("setSocSaveSwitch", int.class);
            m.invoke(device, normalized);
            // The cache is updated only on success, matching the wireless setter.
            cachedSocSaveMode = normalized;
            return true;
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("setSocSaveSwitch failed: "), TAG);
        }
        return false;
    }

    /**
     * Normalizing here as well lets the callback pass raw device values straight in.
     */
    private void cacheWirelessChargingState(int state) {
        cachedWirelessChargingState = ChargingValues.normalizeState(state);
    }

    @Override
    public void onWirelessChargingSwitchStateChanged(int state) {
        cacheWirelessChargingState(state);
        // Copying the volatile field to a local means a concurrent set to null between the check
        // and the call cannot cause a NullPointerException.
        WirelessChargingListener listener = wirelessChargingListener;
        if (listener != null) {
            listener.onWirelessChargingChanged(ChargingValues.normalizeState(state), true);
        }
    }

    @Override
    public void onSocSaveSwitchChanged(int mode) {
        int normalized = SocValues.normalizeMode(mode);
        cachedSocSaveMode = normalized;
        SocSaveModeListener listener = socSaveModeListener;
        if (listener != null) {
            listener.onSocSaveModeChanged(normalized, true);
        }
    }

    /**
     * Unregister errors are ignored so cleanup always finishes. The device reference stays, so
     * later getters would query the device again rather than return stale values.
     */
    public void release() {
        if (device != null) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        wirelessChargingListener = null;
        socSaveModeListener = null;
        cachedWirelessChargingState = Integer.MIN_VALUE;
        cachedSocSaveMode = Integer.MIN_VALUE;
    }
}
