/*
 * Wraps two vehicle SDK devices behind one object: a light device that reports low-beam and
 * daytime-running-light state and accepts daytime-light commands, and a setting device used only
 * to switch the interior reading light. The constructor obtains both devices independently,
 * registers this object as the light device's event listener and primes the low-beam cache, so
 * either device may be missing while the other still works. Vendor methods are called by
 * reflection, with fallbacks between alternative method names, and results go into volatile caches
 * that SDK callbacks and setter calls update. Changes are forwarded to one optional listener per
 * light, whose fromEvent flag separates SDK events from local actions, and release() unregisters
 * and resets every cache.
 */
package com.fenvevia.qiangu.launcher.light;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.light.AbsBYDAutoLightListener;
import android.hardware.bydauto.light.BYDAutoLightDevice;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.util.Log;

import java.lang.reflect.Method;

import app.util.LauncherUtils;

/**
 * 灯光设备：阅读灯（BYDAutoSettingDevice）、日间行车灯（BYDAutoLightDevice）、近光灯状态（BYDAutoLightDevice 事件）。
 */
public class BYDLightDeviceManager extends AbsBYDAutoLightListener {

    private static final String TAG = "BYDLightDeviceMgr";

    /** Setting turnOffInsideLight(1)=阅读灯关，(2)=开 */
    private static final int INSIDE_LIGHT_OFF = 1;
    private static final int INSIDE_LIGHT_ON = 2;

    private final BYDAutoSettingDevice settingDevice;
    private final BYDAutoLightDevice device;
    /**
     * False when registerListener threw; polling and commands still work in that case, but no SDK
     * events arrive.
     */
    private final boolean listenerRegistered;
    /**
     * Set only when obtaining the light device threw or returned null; a registration failure or a
     * missing setting device leaves it null.
     */
    private final String initError;

    /**
     * Volatile so writes from the setters and release() are visible to whichever thread delivers
     * SDK callbacks.
     */
    private volatile ReadingLightListener readingLightListener;
    private volatile DaytimeLightListener daytimeLightListener;
    private volatile HeadlightListener headlightListener;

    /**
     * The reading light is never read back from the device: this cache only reflects the last
     * successful setReadingLightOn, and readingStateTrusted stays false until one succeeds, so
     * callers can tell "off" from "unknown".
     */
    private volatile boolean cachedReadingOn;
    private volatile boolean readingStateTrusted;
    /**
     * Integer.MIN_VALUE marks the daytime state as unknown and prompts a device read; any other
     * value is the last raw SDK state (1 on, 2 off per DaytimeLightValues).
     */
    private volatile int cachedDaytimeState = Integer.MIN_VALUE;
    private volatile boolean cachedLowBeamOn;

    public interface ReadingLightListener {
        void onReadingLightChanged(boolean on, boolean fromEvent);
    }

    public interface DaytimeLightListener {
        void onDaytimeLightChanged(boolean on, boolean fromEvent);
    }

    public interface HeadlightListener {
        void onHeadlightChanged(boolean on, boolean fromEvent);
    }

    /**
     * A failure to get the light device is recorded in initError but does not stop the setting
     * device lookup; the headlight cache is primed last because it needs the device field
     * assigned.
     */
    public BYDLightDeviceManager(Context context) {
        String error = null;
        BYDAutoLightDevice dev = null;
        boolean registered = false;
        try {
            dev = BYDAutoLightDevice.getInstance(context);
            if (dev != null) {
                try {
                    dev.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable e) {
                    Log.w(TAG, "registerListener failed: " + e.getMessage());
                }
            } else {
                error = "getInstance 返回 null";
            }
        } catch (Throwable e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e(TAG, "init", e);
        }
        this.device = dev;

        BYDAutoSettingDevice settingDev = null;
        try {
            settingDev = BYDAutoSettingDevice.getInstance(context);
        } catch (Throwable e) {
            LogHelper.logException(e, new StringBuilder("SettingDevice for inside light: "), TAG);
        }
        this.settingDevice = settingDev;
        this.initError = error;
        this.listenerRegistered = registered;
        refreshHeadlightCacheFromDevice();
    }

    public String getInitError() {
        return initError;
    }

    /**
     * True when at least one of the two devices is usable; with only the setting device present
     * this returns true while isLightDeviceReady() is false.
     */
    public boolean isReady() {
        return (device != null && initError == null) || settingDevice != null;
    }

    public boolean isLightDeviceReady() {
        return device != null && initError == null;
    }

    public boolean isReadingLightReady() {
        return settingDevice != null;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    public boolean isReadingLightOn() {
        return cachedReadingOn;
    }

    public boolean isReadingStateTrusted() {
        return readingStateTrusted;
    }

    /**
     * Returns the cached value only; unlike the daytime and headlight refresh methods it never
     * queries the device.
     */
    public boolean refreshReadingLightOn() {
        return cachedReadingOn;
    }

    /**
     * Answers from the cached raw state when known; otherwise reads the device without storing the
     * result, so repeated calls keep querying until refreshDaytimeLightOn or an event fills the
     * cache.
     */
    public boolean isDaytimeLightOn() {
        if (cachedDaytimeState != Integer.MIN_VALUE) {
            return DaytimeLightValues.isOn(cachedDaytimeState);
        }
        return DaytimeLightValues.isOn(readDaytimeLightState());
    }

    /**
     * Queries the device on every call and keeps the previous cached value if getLightStatus
     * throws.
     */
    public boolean isHeadlightOn() {
        return refreshHeadlightOn();
    }

    /**
     * Maps the cached flag to 1 or 0; no device status is read.
     */
    public int readReadingLightStatus() {
        return cachedReadingOn ? 1 : 0;
    }

    /**
     * Unlike isDaytimeLightOn, stores a successfully read raw state, and reports false when
     * neither the cache nor the device gives a value.
     */
    public boolean refreshDaytimeLightOn() {
        if (cachedDaytimeState != Integer.MIN_VALUE) {
            return DaytimeLightValues.isOn(cachedDaytimeState);
        }
        int raw = readDaytimeLightState();
        if (raw != Integer.MIN_VALUE) {
            cachedDaytimeState = raw;
            return DaytimeLightValues.isOn(raw);
        }
        return false;
    }

    public boolean refreshHeadlightOn() {
        refreshHeadlightCacheFromDevice();
        return cachedLowBeamOn;
    }

    public void setReadingLightListener(ReadingLightListener listener) {
        this.readingLightListener = listener;
    }

    public void setDaytimeLightListener(DaytimeLightListener listener) {
        this.daytimeLightListener = listener;
    }

    public void setHeadlightListener(HeadlightListener listener) {
        this.headlightListener = listener;
    }

    /**
     * Only the int-argument form is tried here; closing additionally falls back to a no-argument
     * call.
     */
    public boolean openReadingLight() {
        if (reflectTurnOffInsideLight(INSIDE_LIGHT_ON)) {
            Log.i(TAG, "reading light open turnOffInsideLight(" + INSIDE_LIGHT_ON + ") ok");
            return true;
        }
        Log.w(TAG, "reading light open failed");
        return false;
    }

    public boolean closeReadingLight() {
        if (reflectTurnOffInsideLight(INSIDE_LIGHT_OFF)) {
            Log.i(TAG, "reading light close turnOffInsideLight(" + INSIDE_LIGHT_OFF + ") ok");
            return true;
        }
        // Tried only after the int-argument call is missing, throws or returns a negative result.
        if (reflectTurnOffInsideLightNoArg()) {
            Log.i(TAG, "reading light close turnOffInsideLight() ok");
            return true;
        }
        Log.w(TAG, "reading light close failed");
        return false;
    }

    /**
     * On success the cache becomes trusted and the reading listener is told with fromEvent=false;
     * on failure the cache and trust flag keep their previous values.
     */
    public boolean setReadingLightOn(boolean on) {
        boolean ok = on ? openReadingLight() : closeReadingLight();
        if (ok) {
            cachedReadingOn = on;
            readingStateTrusted = true;
            notifyReadingLight(on, false);
        }
        return ok;
    }

    /**
     * Tries two getter names in turn; if neither exists or returns an Integer, the cached state is
     * returned, and Integer.MIN_VALUE means no value is known or the light device is absent.
     */
    public int readDaytimeLightState() {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        Integer state = reflectGetDaytimeLightState("getDayTimeLightState");
        if (state == null) {
            state = reflectGetDaytimeLightState("getDayRunningLightState");
        }
        if (state != null) {
            return state;
        }
        if (cachedDaytimeState != Integer.MIN_VALUE) {
            return cachedDaytimeState;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Three strategies in order, stopping at the first success: the two setter names by
     * reflection, then a raw postEvent. For on=true the state is 1, and if setDayTimeLightState
     * accepts it the cache becomes 1 without calling the daytime listener.
     */
    public boolean setDaytimeLightOn(boolean on) {
        if (device == null) {
            return false;
        }
        int value = DaytimeLightValues.toState(on);
        if (reflectSetDaytimeLightState("setDayTimeLightState", value)) {
            cachedDaytimeState = value;
            LauncherUtils.logInfoIndexed("daytime setDayTimeLightState ok state=", value, TAG);
            return true;
        }
        if (reflectSetDaytimeLightState("setDayRunningLightState", value)) {
            cachedDaytimeState = value;
            LauncherUtils.logInfoIndexed("daytime setDayRunningLightState ok state=", value, TAG);
            return true;
        }
        if (tryPostDaytimeEvent(value)) {
            cachedDaytimeState = value;
            LauncherUtils.logInfoIndexed("daytime postEvent ok state=", value, TAG);
            return true;
        }
        Log.w(TAG, "daytime set failed on=" + on);
        return false;
    }

    @Override
    public void onLightOn(int lightType) {
        super.onLightOn(lightType);
        // Only types accepted by LightIpc.isThemeHeadlightType touch the low-beam cache, and the
        // cache is updated before notifyHeadlight reads it.
        if (LightIpc.isThemeHeadlightType(lightType)) {
            cachedLowBeamOn = true;
            Log.i(TAG, "onLightOn low beam");
            notifyHeadlight(true);
        }
    }

    @Override
    public void onLightOff(int lightType) {
        super.onLightOff(lightType);
        if (LightIpc.isThemeHeadlightType(lightType)) {
            cachedLowBeamOn = false;
            Log.i(TAG, "onLightOff low beam");
            notifyHeadlight(true);
        }
    }

    public void onTurnLightStateChanged(int theStatus) {}

    public void onTurnLightFlashStateChanged(int theStatus) {}

    /**
     * Stores the raw SDK status as is, so a later isDaytimeLightOn answers from it without a
     * device call.
     */
    public void onDayTimeLightChanged(int theStatus) {
        cachedDaytimeState = theStatus;
        notifyDaytimeLight(DaytimeLightValues.isOn(theStatus), true);
    }

    /**
     * Unregister failures are swallowed so listeners and caches are cleared either way; restoring
     * the daytime sentinel makes the next daytime query read the device.
     */
    public void release() {
        if (device != null) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        readingLightListener = null;
        daytimeLightListener = null;
        headlightListener = null;
        cachedReadingOn = false;
        readingStateTrusted = false;
        cachedDaytimeState = Integer.MIN_VALUE;
        cachedLowBeamOn = false;
    }

    private void notifyReadingLight(boolean on, boolean fromEvent) {
        // Reads the volatile field once, so a concurrent set to null between the check and the
        // call cannot cause a NullPointerException.
        ReadingLightListener listener = readingLightListener;
        if (listener != null) {
            listener.onReadingLightChanged(on, fromEvent);
        }
    }

    private void notifyDaytimeLight(boolean on, boolean fromEvent) {
        DaytimeLightListener listener = daytimeLightListener;
        if (listener != null) {
            listener.onDaytimeLightChanged(on, fromEvent);
        }
    }

    /**
     * Sends the cached low-beam value rather than taking it as a parameter, so callers must update
     * cachedLowBeamOn first.
     */
    private void notifyHeadlight(boolean cameFromEvent) {
        HeadlightListener listener = headlightListener;
        if (listener != null) {
            listener.onHeadlightChanged(cachedLowBeamOn, cameFromEvent);
        }
    }

    /**
     * Leaves the cache unchanged when the device is missing or the call throws.
     */
    private void refreshHeadlightCacheFromDevice() {
        if (device == null) {
            return;
        }
        try {
            // 2：近光灯
            int status = device.getLightStatus(2);
            cachedLowBeamOn = isLightStatusOn(status);
        } catch (Throwable e) {
            LogHelper.logUnavailable(e, new StringBuilder("getLightStatus(low) failed: "), TAG);
        }
    }

    private static boolean isLightStatusOn(int status) {
        return status == 1 || status == 1;
    }

    /**
     * Returns null when the method is missing, throws or returns a non-Integer, letting
     * readDaytimeLightState try the next name.
     */
    private Integer reflectGetDaytimeLightState(String methodName) {
        try {
            Method method = device.getClass().getMethod(methodName);
            Object value = method.invoke(device);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable e) {
            LogHelper.logUnavailable(e, new StringBuilder().append(methodName).append(" unavailable: "), TAG);
        }
        return null;
    }

    /**
     * An Integer result counts as success unless isCommandFailed matches it; a void method makes
     * invoke return null, which is treated as success.
     */
    private boolean reflectSetDaytimeLightState(String methodName, int value) {
        try {
            Method method = device.getClass().getMethod(methodName, int.class);
            Object result = method.invoke(device, value);
            if (result instanceof Integer) {
                int ret = (Integer) result;
                Log.d(TAG, methodName + "(" + value + ") ret=" + ret);
                return !isCommandFailed(ret);
            }
            Log.d(TAG, methodName + "(" + value + ") ok (void)");
            return true;
        } catch (Throwable e) {
            LogHelper.logUnavailable(e, new StringBuilder().append(methodName).append(" unavailable: "), TAG);
            return false;
        }
    }

    private static boolean isCommandFailed(int ret) {
        return ret == -2147482648;
    }

    /**
     * Posts the raw state as an event on the device's own type and passes postEvent's boolean
     * result straight through.
     */
    private boolean tryPostDaytimeEvent(int value) {
        try {
            return device.postEvent(device.getType(), 0, value, null);
        } catch (Throwable e) {
            LogHelper.logException(e, new StringBuilder("daytime postEvent failed: "), TAG);
        }
        return false;
    }

    /**
     * Any non-negative Integer result or a void method counts as success; a missing setting
     * device, a missing method or an exception gives false.
     */
    private boolean reflectTurnOffInsideLight(int state) {
        if (settingDevice == null) {
            return false;
        }
        try {
            Method method = settingDevice.getClass().getMethod("turnOffInsideLight", int.class);
            Object result = method.invoke(settingDevice, state);
            if (result instanceof Integer) {
                int ret = (Integer) result;
                Log.d(TAG, "turnOffInsideLight(" + state + ") ret=" + ret);
                return ret >= 0;
            }
            Log.d(TAG, "turnOffInsideLight(" + state + ") ok (void)");
            return true;
        } catch (Throwable e) {
            LogHelper.logUnavailable(e, LogHelper.buildIndexedMessage(
                    "turnOffInsideLight(", state, ") unavailable: "), TAG);
        }
        return false;
    }

    private boolean reflectTurnOffInsideLightNoArg() {
        if (settingDevice == null) {
            return false;
        }
        try {
            Method method = settingDevice.getClass().getMethod("turnOffInsideLight");
            Object result = method.invoke(settingDevice);
            if (result instanceof Integer) {
                int ret = (Integer) result;
                Log.d(TAG, "turnOffInsideLight() ret=" + ret);
                return ret >= 0;
            }
            return true;
        } catch (Throwable e) {
            LogHelper.logUnavailable(e, new StringBuilder("turnOffInsideLight() unavailable: "), TAG);
        }
        return false;
    }
}
