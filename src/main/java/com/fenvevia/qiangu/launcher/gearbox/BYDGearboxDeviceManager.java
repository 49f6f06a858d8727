/*
 * Wraps the BYD gearbox device to read the gear, the park brake switch and the EPB state, and
 * forwards SDK change callbacks to one StateListener. The constructor never throws: it fetches the
 * device, registers itself as listener, and records the outcome in three final fields. Every read
 * returns -1 when there is no device or the SDK call throws. release drops the listener and
 * unregisters from the SDK only if registration had succeeded.
 */
package com.fenvevia.qiangu.launcher.gearbox;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.gearbox.AbsBYDAutoGearboxListener;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.util.Log;

/**
 * 比亚迪 Gearbox SDK 封装：自动档位、驻车制动开关。
 */
public final class BYDGearboxDeviceManager extends AbsBYDAutoGearboxListener {

    private static final String TAG = "BYDGearboxDeviceMgr";

    /**
     * Callbacks from this class always pass fromCallback = true; polled values elsewhere are
     * marked false.
     */
    public interface StateListener {
        void onGearChanged(int gear, boolean fromCallback);

        void onParkBrakeChanged(int state, boolean fromCallback);
    }

    private final BYDAutoGearboxDevice device;
    private final boolean listenerRegistered;
    private final String initError;
    /**
     * Volatile so that a listener set on one thread is seen by whichever thread delivers SDK
     * callbacks, without locking.
     */
    private volatile StateListener stateListener;

    public BYDGearboxDeviceManager(Context context) {
        BYDAutoGearboxDevice instance = null;
        String error = null;
        boolean registered = false;
        try {
            instance = BYDAutoGearboxDevice.getInstance(context);
            if (instance == null) {
                error = "getInstance 返回 null";
            } else {
                try {
                    instance.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable t) {
                    Log.w(TAG, "registerListener failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            // Produces messages such as "IllegalStateException: <message>", which
            // GearboxCoreHandler appends to its not-ready errors.
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        device = instance;
        initError = error;
        listenerRegistered = registered;
    }

    /**
     * Ready only when a device exists and no init error was recorded; listener registration does
     * not affect it.
     */
    public boolean isReady() {
        return device != null && initError == null;
    }

    public String getInitError() {
        return initError;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public int getCurrentGear() {
        if (device == null) return -1;
        try {
            return device.getGearboxAutoModeType();
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentGear", t);
            return -1;
        }
    }

    public int getParkBrakeSwitch() {
        if (device == null) return -1;
        try {
            return device.getParkBrakeSwitch();
        } catch (Throwable t) {
            Log.w(TAG, "getParkBrakeSwitch", t);
            return -1;
        }
    }

    /** 通过反射调用 getEPBState；不可用或结果非 Integer 时返回 -1。 */
    public int getEpbState() {
        if (device == null) return -1;
        try {
            // Looked up by reflection, so a device class without getEPBState ends in the catch and
            // yields -1 instead of failing to link.
            Object result = device.getClass().getMethod("getEPBState").invoke(device);
            if (result instanceof Integer) {
                return (Integer) result;
            }
        } catch (Throwable t) {
            LogHelper.logWithMessage(t, new StringBuilder("getEPBState unavailable: "), TAG);
        }
        return -1;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    @Override
    public void onGearboxAutoModeTypeChanged(int autoModeType) {
        // Reading the field once into a local means a concurrent release that nulls it cannot
        // cause a NullPointerException between the check and the call.
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onGearChanged(autoModeType, true);
        }
    }

    @Override
    public void onParkBrakeSwitchChanged(int state) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onParkBrakeChanged(state, true);
        }
    }

    public void release() {
        stateListener = null;
        // Unregisters only when registerListener succeeded in the constructor.
        if (device != null && listenerRegistered) {
            try {
                device.unregisterListener(this);
            } catch (Throwable t) {
                Log.w(TAG, "unregisterListener", t);
            }
        }
    }
}
