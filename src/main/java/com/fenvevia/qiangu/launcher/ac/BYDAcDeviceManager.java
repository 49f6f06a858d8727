/*
 * Wraps the vehicle air-conditioning SDK device. The constructor calls tryBind, which fetches the
 * device and registers one listener, and every read and write method then forwards to that device
 * through requireDevice. SDK callbacks flow through the listener into the supplied Callback:
 * temperature events are split by area code into four methods, and the power state becomes a
 * boolean. release unregisters the listener and clears the device, after which the forwarding
 * methods throw IllegalStateException until tryBind succeeds again. Bind failures are kept as text
 * in initError rather than thrown.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;
import android.hardware.bydauto.ac.AbsBYDAutoAcListener;
import android.hardware.bydauto.ac.BYDAutoAcDevice;
import android.util.Log;

/**
 * 空调 SDK 的唯一入口：绑定 {@link BYDAutoAcDevice}，读写空调状态并把 SDK 回调转给 {@link Callback}。
 * 写操作返回 SDK 结果码，0 = 成功。
 */
public final class BYDAcDeviceManager {

    private static final String TAG = "BYDAcDeviceManager";

    /**
     * These area codes are passed to the SDK temperature reads and used to route
     * onTemperatureChanged. The defrost and setTemperature methods take the caller's area value as
     * given instead.
     */
    private static final int AREA_MAIN = 1;
    private static final int AREA_PASSENGER = 2;
    private static final int AREA_INTERIOR = 3;
    private static final int AREA_OUTDOOR = 4;

    public interface Callback {
        void onPowerChanged(boolean on);
        void onTemperatureControlModeChanged(int mode);
        void onCompressorModeChanged(int mode);
        void onControlModeChanged(int mode);
        void onWindModeChanged(int mode);
        void onWindLevelChanged(int level);
        void onVentilationStateChanged(int state);
        void onCycleModeChanged(int mode);
        void onDefrostStateChanged(int area, int value);
        void onInteriorTemperatureChanged(int value);
        void onOutdoorTemperatureChanged(int value);
        void onMainTemperatureChanged(int value);
        void onPassengerTemperatureChanged(int value);
    }

    private final Context context;
    private final Callback callback;
    /**
     * Volatile because tryBind and release write it under the lock while the forwarding methods
     * read it without one. When it is non-null, the listener is registered.
     */
    private volatile BYDAutoAcDevice device;
    /**
     * Empty after a successful bind; otherwise it holds the last bind failure text.
     */
    private volatile String initError = "";

    private final AbsBYDAutoAcListener listener = new AbsBYDAutoAcListener() {
        @Override
        public void onAcStateChanged(int state) {
            // Only state 1 counts as on; any other value, including unexpected codes, is reported
            // as off.
            callback.onPowerChanged(state == 1);
        }

        @Override
        public void onControlModeChanged(int mode) {
            callback.onControlModeChanged(mode);
        }

        @Override
        public void onCompressorModeChanged(int mode) {
            callback.onCompressorModeChanged(mode);
        }

        @Override
        public void onTemperatureControlModeChanged(int mode) {
            callback.onTemperatureControlModeChanged(mode);
        }

        @Override
        public void onWindLevelChanged(int level) {
            callback.onWindLevelChanged(level);
        }

        @Override
        public void onVentilationStateChanged(int state) {
            callback.onVentilationStateChanged(state);
        }

        @Override
        public void onCycleModeChanged(int mode) {
            callback.onCycleModeChanged(mode);
        }

        @Override
        public void onTemperatureChanged(int area, int value) {
            // Areas outside 1 to 4 are dropped, so the Callback never hears about them.
            switch (area) {
                case AREA_MAIN: callback.onMainTemperatureChanged(value); break;
                case AREA_PASSENGER: callback.onPassengerTemperatureChanged(value); break;
                case AREA_INTERIOR: callback.onInteriorTemperatureChanged(value); break;
                case AREA_OUTDOOR: callback.onOutdoorTemperatureChanged(value); break;
                default: break;
            }
        }

        @Override
        public void onDefrostStateChanged(int area, int state) {
            callback.onDefrostStateChanged(area, state);
        }
    };

    public BYDAcDeviceManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // Binding is tried once here. If it fails the object still exists, so callers check
        // isReady and may call tryBind again later.
        tryBind();
    }

    /** 取 SDK 设备并注册回调；已就绪时直接返回 true。 */
    public synchronized boolean tryBind() {
        // Repeat calls return early and do not register the listener a second time.
        if (device != null) return true;
        try {
            BYDAutoAcDevice d = BYDAutoAcDevice.getInstance(context);
            if (d == null) {
                initError = "BYDAutoAcDevice=null";
                return false;
            }
            // The listener is registered before the device field is published, so isReady turns
            // true only once callbacks are wired.
            d.registerListener(listener);
            device = d;
            initError = "";
            return true;
        } catch (Throwable t) {
            initError = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.w(TAG, "bind failed: " + initError);
            return false;
        }
    }

    public boolean isReady() {
        return device != null;
    }

    public String getInitError() {
        return initError;
    }

    public synchronized void release() {
        // The field is cleared before unregistering, so concurrent calls fail with
        // IllegalStateException instead of reaching the device being released. Errors from
        // unregisterListener are ignored.
        BYDAutoAcDevice d = device;
        device = null;
        if (d != null) {
            try {
                d.unregisterListener(listener);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The volatile field is read once, so the null check and the returned reference agree even if
     * release runs in between.
     */
    private BYDAutoAcDevice requireDevice() {
        BYDAutoAcDevice d = device;
        if (d == null) throw new IllegalStateException("空调 SDK 未绑定");
        return d;
    }

    // —— 读 ——

    public int getAcState() { return requireDevice().getAcState(); }
    public int getControlMode() { return requireDevice().getControlMode(); }
    public int getCompressorMode() { return requireDevice().getCompressorMode(); }
    public int getTemperatureControlMode() { return requireDevice().getTemperatureControlMode(); }
    public int getWindMode() { return requireDevice().getWindMode(); }
    public int getWindLevel() { return requireDevice().getWindLevel(); }
    public int getVentilationState() { return requireDevice().getVentilationState(); }
    public int getCycleMode() { return requireDevice().getCycleMode(); }
    /**
     * The four temperature reads share one SDK call and differ only in the area constant they
     * pass.
     */
    public int getInteriorTemperature() { return requireDevice().getTemperature(AREA_INTERIOR); }
    public int getOutdoorTemperature() { return requireDevice().getTemperature(AREA_OUTDOOR); }
    public int getMainTemperature() { return requireDevice().getTemperature(AREA_MAIN); }
    public int getPassengerTemperature() { return requireDevice().getTemperature(AREA_PASSENGER); }
    /**
     * Unlike the temperature reads, the area here is the caller's raw value, not one of the
     * constants.
     */
    public int readDefrostState(int area) { return requireDevice().getDefrostState(area); }

    // —— 写 ——

    public int startAc() { return requireDevice().startAc(); }
    /**
     * Like startAc, every write returns the SDK result code unchanged, and all of them throw
     * IllegalStateException when unbound rather than returning a code.
     */
    public int stopAc() { return requireDevice().stopAc(); }
    public int setControlMode(int mode) { return requireDevice().setControlMode(mode); }
    public int setCompressorMode(int mode) { return requireDevice().setCompressorMode(mode); }
    public int setTemperatureControlMode(int mode) { return requireDevice().setTemperatureControlMode(mode); }
    public int setWindLevel(int level) { return requireDevice().setWindLevel(level); }
    public int setVentilationState(int state) { return requireDevice().setVentilationState(state); }
    public int setCycleMode(int mode) { return requireDevice().setCycleMode(mode); }
    /**
     * The area is passed through raw, so callers supply an SDK area code such as 1, the value of
     * AREA_MAIN.
     */
    public int setTemperature(int area, int temp) { return requireDevice().setTemperature(area, temp); }
    public int setDefrostState(int area, int state) { return requireDevice().setDefrostState(area, state); }
}
