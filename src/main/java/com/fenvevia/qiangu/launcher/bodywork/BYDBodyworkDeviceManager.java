/*
 * Wraps the vehicle bodywork SDK device to give door, trunk, window and VIN access, and keeps
 * working when the SDK is missing or only partly matches. The constructor resolves the device once
 * and registers this object as its listener. Every later call checks for a null device and catches
 * any Throwable, so a failure becomes -1, false, Integer.MIN_VALUE or a cached value instead of an
 * exception. Trunk commands walk a fixed chain of reflective calls and stop at the first one that
 * reports 0. SDK callbacks refresh a volatile VIN cache and pass filtered door events to
 * caller-set listeners, which release() clears.
 */
package com.fenvevia.qiangu.launcher.bodywork;

import android.content.Context;
import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.util.Log;

public class BYDBodyworkDeviceManager extends AbsBYDAutoBodyworkListener {

    private static final String TAG = "BYDBodyworkDeviceMgr";

    /**
     * Null when getInstance returned null or threw; every public method checks it before touching
     * the SDK.
     */
    private final BYDAutoBodyworkDevice device;
    /**
     * Set only when the device could not be obtained; a failed listener registration leaves it
     * null, so isReady() can be true while no callbacks arrive.
     */
    private final String initError;
    private final boolean listenerRegistered;
    private final android.content.Context appContext;
    /**
     * Last non-blank VIN seen from the SDK getter or the change callback; volatile so a write from
     * either path is visible to readers on other threads.
     */
    private volatile String cachedAutoVin;
    /**
     * Both listeners are copied into a local before use, so a concurrent release() that nulls them
     * cannot cause a null dereference mid-call.
     */
    private volatile DoorListener doorListener;
    private volatile AutoVinListener autoVinListener;

    public BYDBodyworkDeviceManager(android.content.Context context) {
        BYDAutoBodyworkDevice resolved = null;
        String error = null;
        boolean registered = false;
        try {
            // Failures of getInstance and of registerListener are both caught as Throwable, so a
            // missing SDK class or method yields a constructed but not-ready manager instead of a
            // crash.
            resolved = BYDAutoBodyworkDevice.getInstance(context);
            if (resolved == null) {
                error = "getInstance 返回 null";
            } else {
                try {
                    resolved.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable t) {
                    Log.w(TAG, "registerListener failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        // The application context is kept for the later setting-device and device-manager lookups,
        // so no short-lived context is held.
        this.appContext = context.getApplicationContext();
        this.device = resolved;
        this.initError = error;
        this.listenerRegistered = registered;
    }

    /**
     * Ready only means a device was obtained; it says nothing about whether the listener is
     * registered.
     */
    public boolean isReady() {
        return device != null && initError == null;
    }

    public String getInitError() {
        return initError;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    /** 依次尝试各种开后备箱方式，任一成功即返回 0，全部失败返回 -1。 */
    public int openTrunk() {
        if (device == null) {
            return -1;
        }
        // Each row is (BcuType, Event, eventValue) for postEvent, tried top to bottom; a row ends
        // the chain only when the call returns Integer 0.
        int[][] codes = new int[][] {
                { 1001, 0x2940001A, 1 },
                { 1001, 6, 1 },
                { 6, 1, 1 },
        };
        for (int[] c : codes) {
            if (tryPostEvent(c[0], c[1], c[2]) == 0) {
                return 0;
            }
        }
        // For these named setters, a method that returns a non-Integer (for example void) and does
        // not throw counts as success, so the chain stops there.
        if (tryInvokeString("setTrunkState", "1") == 0) {
            return 0;
        }
        if (tryInvokeString("setTrunkState", "2") == 0) {
            return 0;
        }
        if (tryInvokeString("setDoorState", "6,1") == 0) {
            return 0;
        }
        if (tryInvokeString("setBodyCtrlState", "6,1") == 0) {
            return 0;
        }
        if (tryInvokeNoArg("openTrunkDoor") == 0) {
            return 0;
        }
        if (tryInvokeString("setDoorCtrl", "6,1") == 0) {
            return 0;
        }
        if (tryInvokeString("setLuggageDoorState", "1") == 0) {
            return 0;
        }
        // The last resorts go through other SDK objects: the setting device (value 1 here, 3 in
        // closeTrunk), then the device manager's setInt.
        if (tryVoiceCtlBackDoor(1) == 0) {
            return 0;
        }
        if (tryDeviceManagerSetInt(1) == 0) {
            return 0;
        }
        Log.w(TAG, "openTrunk: all methods failed");
        return -1;
    }

    /** 依次尝试各种关后备箱方式，任一成功即返回 0，全部失败返回 -1。 */
    public int closeTrunk() {
        if (device == null) {
            return -1;
        }
        // Close tries both 0 and 2 as the event value for each pair, six postEvent rows in all,
        // before the reflective setters.
        int[][] codes = new int[][] {
                { 1001, 0x2940001A, 0 },
                { 1001, 0x2940001A, 2 },
                { 1001, 6, 0 },
                { 1001, 6, 2 },
                { 6, 0, 0 },
                { 6, 2, 0 },
        };
        for (int[] c : codes) {
            if (tryPostEvent(c[0], c[1], c[2]) == 0) {
                return 0;
            }
        }
        // If postEvent does not exist, every row above throws NoSuchMethodException and returns
        // -1, so control reaches this first setter.
        if (tryInvokeString("setTrunkState", "0") == 0) {
            return 0;
        }
        if (tryInvokeString("setTrunkState", "2") == 0) {
            return 0;
        }
        if (tryInvokeString("setDoorState", "6,0") == 0) {
            return 0;
        }
        if (tryInvokeString("setDoorState", "6,2") == 0) {
            return 0;
        }
        if (tryInvokeString("setBodyCtrlState", "6,0") == 0) {
            return 0;
        }
        if (tryInvokeNoArg("closeTrunkDoor") == 0) {
            return 0;
        }
        if (tryInvokeString("setDoorCtrl", "6,0") == 0) {
            return 0;
        }
        if (tryInvokeString("setLuggageDoorState", "0") == 0) {
            return 0;
        }
        if (tryInvokeString("setLuggageDoorState", "2") == 0) {
            return 0;
        }
        if (tryVoiceCtlBackDoor(3) == 0) {
            return 0;
        }
        if (tryDeviceManagerSetInt(0) == 0) {
            return 0;
        }
        Log.w(TAG, "closeTrunk: all methods failed");
        return -1;
    }

    /**
     * 通过反射调用 BYDAutoDeviceManager.setInt(1001, 6, value)。
     */
    private int tryDeviceManagerSetInt(int value) {
        // The device manager is found entirely by reflection, so a missing class or method only
        // logs and returns -1; a non-Integer result also gives -1.
        try {
            Class<?> mgrCls = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager");
            java.lang.reflect.Method getInstance = mgrCls.getMethod("getInstance", android.content.Context.class);
            Object mgr = getInstance.invoke(null, appContext);
            if (mgr == null) {
                return -1;
            }
            java.lang.reflect.Method setInt = mgrCls.getMethod("setInt", int.class, int.class, int.class);
            Object r = setInt.invoke(mgr, 1001, 6, value);
            if (r instanceof Integer) {
                int ret = (Integer) r;
                Log.d(TAG, "DeviceManager.setInt(1001,6," + value + ")=" + ret);
                return ret;
            }
        } catch (Throwable t) {
            Log.w(TAG, "DeviceManager.setInt failed: " + t.getMessage());
        }
        return -1;
    }

    /**
     * Calls a no-argument public method by name: an Integer result is returned as is, any other
     * result (including void's null) counts as success (0), and any Throwable, including
     * NoSuchMethodException, gives -1.
     */
    private int tryInvokeNoArg(String methodName) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(methodName);
            Object r = m.invoke(device);
            if (r instanceof Integer) {
                Log.d(TAG, methodName + "()=" + ((Integer) r));
                return (Integer) r;
            }
            Log.i(TAG, methodName + "() ok");
            return 0;
        } catch (Throwable t) {
            Log.w(TAG, methodName + " failed: " + t.getMessage());
            return -1;
        }
    }

    /**
     * Same contract as tryInvokeNoArg, but with a single String argument such as "6,1"; getMethod
     * finds only public methods, inherited ones included.
     */
    private int tryInvokeString(String methodName, String arg) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(methodName, String.class);
            Object r = m.invoke(device, arg);
            if (r instanceof Integer) {
                int ret = (Integer) r;
                Log.d(TAG, methodName + "(" + arg + ")=" + ret);
                return ret;
            }
            Log.i(TAG, methodName + "(" + arg + ") ok");
            return 0;
        } catch (Throwable t) {
            Log.w(TAG, methodName + " failed: " + t.getMessage());
            return -1;
        }
    }

    /**
     * Calls postEvent(int, int, int, Object) with a null payload; unlike the string helpers, a
     * non-Integer result falls through to -1 rather than counting as success.
     */
    private int tryPostEvent(int BcuType, int Event, int eventValue) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(
                    "postEvent", int.class, int.class, int.class, Object.class);
            Object r = m.invoke(device, BcuType, Event, eventValue, null);
            if (r instanceof Integer) {
                int ret = (Integer) r;
                Log.d(TAG, "postEvent(" + BcuType + ",0x" + Integer.toHexString(Event) + "," + eventValue + ")=" + ret);
                return ret;
            }
        } catch (Throwable t) {
            Log.w(TAG, "postEvent failed: " + t.getMessage());
        }
        return -1;
    }

    /**
     * Uses the separate setting device and passes the value through unchanged: 1 from openTrunk, 3
     * from closeTrunk.
     */
    private int tryVoiceCtlBackDoor(int value) {
        try {
            BYDAutoSettingDevice settings = BYDAutoSettingDevice.getInstance(appContext);
            if (settings == null) {
                return -1;
            }
            java.lang.reflect.Method m = settings.getClass().getMethod("voiceCtlBackDoor", int.class);
            Object r = m.invoke(settings, value);
            if (r instanceof Integer) {
                int ret = (Integer) r;
                Log.d(TAG, "voiceCtlBackDoor(" + value + ")=" + ret);
                return ret;
            }
        } catch (Throwable t) {
            Log.w(TAG, "voiceCtlBackDoor failed: " + t.getMessage());
        }
        return -1;
    }

    /**
     * Returns true whenever the reflective call does not throw; the SDK method's return value is
     * ignored, so true means the call was made, not that the windows moved.
     */
    public boolean setAllWindowState(int leftFront, int rightFront, int leftRear, int rightRear) {
        if (device == null) {
            return false;
        }
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(
                    "setAllWindowState", int.class, int.class, int.class, int.class);
            m.invoke(device, leftFront, rightFront, leftRear, rightRear);
            Log.i(TAG, "setAllWindowState lf=" + leftFront + " rf=" + rightFront
                    + " lr=" + leftRear + " rr=" + rightRear);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setAllWindowState failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Each window helper passes one value to all four windows: 1 here, then 2, 4 and 5 in the
     * helpers below.
     */
    public boolean setAllWindowsOpen() {
        int open = 1;
        return setAllWindowState(open, open, open, open);
    }

    public boolean setAllWindowsHalfOpen() {
        int half = 2;
        return setAllWindowState(half, half, half, half);
    }

    public boolean setAllWindowsVent() {
        int vent = 4;
        return setAllWindowState(vent, vent, vent, vent);
    }

    public boolean setAllWindowsVentilate() {
        int ventilate = 5;
        return setAllWindowState(ventilate, ventilate, ventilate, ventilate);
    }

    /**
     * Integer.MIN_VALUE is the sentinel for no device or a throwing SDK call; callers pass it on
     * unchanged, so it can reach JSON output and listener events.
     */
    public int getDoorState(int area) {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return device.getDoorState(area);
        } catch (Throwable t) {
            Log.w(TAG, "getDoorState area=" + area + ": " + t.getMessage());
            return Integer.MIN_VALUE;
        }
    }

    public int getTrunkState() {
        return getDoorState(BodyworkDoorValues.AREA_TRUNK);
    }

    /**
     * Blank or placeholder VINs are dropped without touching the cache, so a later placeholder
     * cannot erase a known VIN.
     */
    @Override
    public void onAutoVINChanged(String autoVIN) {
        String vin = normalizeVin(autoVIN);
        if (vin == null) {
            return;
        }
        cachedAutoVin = vin;
        AutoVinListener listener = autoVinListener;
        if (listener != null) {
            listener.onAutoVinChanged(vin);
        }
    }

    /** 读取 SDK 的 VIN；读不到有效值时回退到 onAutoVINChanged 缓存的 VIN。 */
    public String getAutoVIN() {
        // With no device, only the cache can answer; it stays null until a valid VIN has been
        // seen.
        if (device == null) {
            return cachedAutoVin;
        }
        try {
            // A valid SDK value also refreshes the cache; a blank, placeholder or throwing read
            // falls back to the last cached VIN, which may be null.
            String fromSdk = normalizeVin(device.getAutoVIN());
            if (fromSdk != null) {
                cachedAutoVin = fromSdk;
                return fromSdk;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getAutoVIN: " + t.getMessage());
        }
        return cachedAutoVin;
    }

    public String getCachedAutoVin() {
        return cachedAutoVin;
    }

    /**
     * Trims first, then maps null, empty, "-" and any case of "null" to null; for example " ABC123
     * " becomes "ABC123" and " NULL " becomes null.
     */
    private static String normalizeVin(String vin) {
        if (vin == null) {
            return null;
        }
        String trimmed = vin.trim();
        if (trimmed.isEmpty() || "-".equals(trimmed) || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    public int getLeftFrontDoorState() {
        return getDoorState(BodyworkDoorValues.AREA_LEFT_FRONT);
    }

    public int getRightFrontDoorState() {
        return getDoorState(BodyworkDoorValues.AREA_RIGHT_FRONT);
    }

    public int getLeftRearDoorState() {
        return getDoorState(BodyworkDoorValues.AREA_LEFT_REAR);
    }

    public int getRightRearDoorState() {
        return getDoorState(BodyworkDoorValues.AREA_RIGHT_REAR);
    }

    public void setDoorListener(DoorListener listener) {
        this.doorListener = listener;
    }

    public void setAutoVinListener(AutoVinListener listener) {
        this.autoVinListener = listener;
    }

    /**
     * With no device it returns before the listener fields are cleared; otherwise a failure to
     * unregister is only logged and both listeners are still nulled.
     */
    public void release() {
        if (device == null) {
            return;
        }
        try {
            device.unregisterListener(this);
        } catch (Throwable t) {
            Log.w(TAG, "unregisterListener: " + t.getMessage());
        }
        doorListener = null;
        autoVinListener = null;
    }

    public interface AutoVinListener {
        void onAutoVinChanged(String autoVin);
    }

    /**
     * Forwards only the four door areas and the trunk, dropping any other area; SDK events always
     * carry fromCallback true.
     */
    @Override
    public void onDoorStateChanged(int area, int state) {
        if (area != BodyworkDoorValues.AREA_LEFT_FRONT
                && area != BodyworkDoorValues.AREA_RIGHT_FRONT
                && area != BodyworkDoorValues.AREA_LEFT_REAR
                && area != BodyworkDoorValues.AREA_RIGHT_REAR
                && area != BodyworkDoorValues.AREA_TRUNK) {
            return;
        }
        DoorListener listener = doorListener;
        if (listener != null) {
            listener.onDoorStateChanged(area, state, true);
        }
    }

    /**
     * fromCallback separates SDK-driven changes (true) from values read and pushed on request
     * (false).
     */
    public interface DoorListener {
        void onDoorStateChanged(int area, int state, boolean fromCallback);
    }
}
