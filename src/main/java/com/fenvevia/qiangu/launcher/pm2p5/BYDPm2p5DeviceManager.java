/*
 * Wraps the PM2.5 sensor device. The constructor obtains the device and registers this object as
 * its listener through Hookup. Readings are kept in two volatile caches. refreshValues and the
 * getters read the SDK synchronously. onPM2p5ValueChanged merges an SDK read with the callback
 * arguments and forwards the cached pair to the optional ValueChangeListener. Integer.MIN_VALUE
 * marks a side with no valid reading, in the caches and in returned arrays. release unregisters
 * from the device and drops the listener.
 */
package com.fenvevia.qiangu.launcher.pm2p5;

import android.content.Context;
import android.hardware.bydauto.pm2p5.AbsBYDAutoPM2p5Listener;
import android.hardware.bydauto.pm2p5.BYDAutoPM2p5Device;
import android.util.Log;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * PM2.5 传感器管理器。
 * getInstance → getPM2p5Value() 同步读取并缓存。
 */
public class BYDPm2p5DeviceManager extends AbsBYDAutoPM2p5Listener {
    private static final String TAG = "BYDPm2p5DeviceMgr";

    public interface ValueChangeListener {
        void onPm2p5Changed(int indoor, int outdoor);
    }

    private volatile ValueChangeListener valueChangeListener;
    private final BYDAutoPM2p5Device device;
    /**
     * When false, no callbacks arrive, so values come only from explicit reads, and release skips
     * unregistering.
     */
    private final boolean listenerRegistered;
    private final String initError;

    /**
     * These stay MIN_VALUE until the first valid reading. Later failed or out-of-range reads never
     * overwrite a valid cached value.
     */
    private volatile int cachedIndoor = Integer.MIN_VALUE;
    private volatile int cachedOutdoor = Integer.MIN_VALUE;

    public BYDPm2p5DeviceManager(Context context) {
        this(context, null);
    }

    public BYDPm2p5DeviceManager(Context context, ValueChangeListener listener) {
        this.valueChangeListener = listener;

        Hookup<BYDAutoPM2p5Device> hookup = new Hookup<>(TAG,
                () -> BYDAutoPM2p5Device.getInstance(context), dev -> dev.registerListener(this));
        this.device = hookup.device;
        this.initError = hookup.error;
        this.listenerRegistered = hookup.registered;
    }

    /**
     * Gets an SDK device and registers a listener on it, never throwing (also used by
     * BYDMultimediaDeviceManager): a failed getInstance is kept in error and leaves device null; a
     * failed registerListener only leaves registered false.
     */
    public static final class Hookup<D> {
        public final D device;
        public final String error;
        public final boolean registered;

        /**
         * getInstance runs first. register is tried only on a non-null device, and its failure is
         * caught separately, so the device is kept and error stays null.
         */
        public Hookup(String tag, Supplier<D> getInstance, Consumer<D> register) {
            String error = null;
            D dev = null;
            boolean reg = false;
            try {
                dev = getInstance.get();
                if (dev == null) {
                    error = "getInstance 返回 null";
                } else {
                    try {
                        register.accept(dev);
                        reg = true;
                        Log.i(tag, "registerListener ok");
                    } catch (Throwable t) {
                        Log.w(tag, "registerListener failed, read-only: " + t.getMessage());
                    }
                }
            } catch (Throwable t) {
                error = t.getClass().getSimpleName() + ": " + t.getMessage();
                Log.e(tag, "init", t);
            }
            this.device = dev;
            this.error = error;
            this.registered = reg;
        }
    }

    public boolean isReady() {
        return device != null && initError == null;
    }

    public String getInitError() { return initError; }
    public boolean isListenerRegistered() { return listenerRegistered; }

    /** 手动刷新 PM2.5 值（同步调用 SDK 接口）；返回 [indoor, outdoor] 缓存值 */
    public int[] refreshValues() {
        // Without a device, both sides come back MIN_VALUE and the caches are left untouched.
        if (device == null) return new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
        int[] fresh = readSdkValues();
        // Example: with cache {35, 60} and an SDK read of {40, 2500}, outdoor sanitizes to
        // MIN_VALUE, so the caches become {40, 60} and that pair is returned.
        if (fresh[0] != Integer.MIN_VALUE) cachedIndoor = fresh[0];
        if (fresh[1] != Integer.MIN_VALUE) cachedOutdoor = fresh[1];
        return new int[] { cachedIndoor, cachedOutdoor };
    }

    /** 同步读取 SDK 的 [indoor, outdoor]，读失败或超范围的一侧为 MIN_VALUE（不看缓存）。 */
    private int[] readSdkValues() {
        int indoor = Integer.MIN_VALUE;
        int outdoor = Integer.MIN_VALUE;
        if (device == null) return new int[] { indoor, outdoor };
        try {
            int[] v = device.getPM2p5Value();
            // A null or short array leaves the missing side MIN_VALUE. If getPM2p5Value throws,
            // both sides stay MIN_VALUE.
            indoor = v != null && v.length > 0 ? sanitize(v[0]) : Integer.MIN_VALUE;
            outdoor = v != null && v.length > 1 ? sanitize(v[1]) : Integer.MIN_VALUE;
        } catch (Throwable t) {
            Log.w(TAG, "getPM2p5Value: " + t.getMessage());
        }
        return new int[] { indoor, outdoor };
    }

    /**
     * Each getter returns its cached value if set; otherwise it does a synchronous refresh, which
     * may still yield MIN_VALUE.
     */
    public int getIndoor() { return cachedIndoor != Integer.MIN_VALUE ? cachedIndoor : refreshValues()[0]; }
    public int getOutdoor() { return cachedOutdoor != Integer.MIN_VALUE ? cachedOutdoor : refreshValues()[1]; }

    @Override
    public void onPM2p5ValueChanged(int indoor, int outdoor) {
        // The SDK is read first. A side the SDK cannot read now takes the callback argument, even
        // when an older value is cached.
        int[] fresh = readSdkValues();
        // 仅当 SDK 这次读不到该侧的值时才采用回调参数
        int newIndoor = fresh[0] != Integer.MIN_VALUE ? fresh[0] : sanitize(indoor);
        int newOutdoor = fresh[1] != Integer.MIN_VALUE ? fresh[1] : sanitize(outdoor);
        if (newIndoor != Integer.MIN_VALUE) cachedIndoor = newIndoor;
        if (newOutdoor != Integer.MIN_VALUE) cachedOutdoor = newOutdoor;
        // The volatile field is read once into a local, so a concurrent release cannot null it
        // between the check and the call.
        ValueChangeListener listener = valueChangeListener;
        if (listener != null) {
            // The cached pair is forwarded. A side that neither the SDK nor the callback gave
            // validly keeps its older value, or MIN_VALUE if it never had one.
            listener.onPm2p5Changed(cachedIndoor, cachedOutdoor);
        }
    }

    public void release() {
        if (device != null && listenerRegistered) {
            // Unregister failures are swallowed, so release never throws.
            try { device.unregisterListener(this); } catch (Throwable ignored) {}
        }
        valueChangeListener = null;
    }

    public void setValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    private static int sanitize(int raw) {
        // Accepts 0 to 2000 inclusive. For example, -1 and 2001 both become MIN_VALUE.
        return (raw < 0 || raw > 2000) ? Integer.MIN_VALUE : raw;
    }
}
