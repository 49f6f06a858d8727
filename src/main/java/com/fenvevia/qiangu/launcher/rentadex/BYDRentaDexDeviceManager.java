/*
 * Wraps the vehicle bodywork device for door reads, trunk control and VIN. The constructor obtains
 * the device and registers itself as listener, recording failure in initError instead of throwing.
 * Every door getter goes through getDoorState, which turns a missing device or a thrown call into
 * Integer.MIN_VALUE. openTrunk and closeTrunk walk a fixed chain of reflective control calls and
 * stop at the first that returns 0. VIN values from reads and from the device callback are
 * normalized into a shared volatile cache, and door and VIN callbacks are forwarded to listeners
 * set by the caller until release() drops them.
 */
package com.fenvevia.qiangu.launcher.rentadex;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.util.Log;

/**
 * BYD 车身车门设备封装：门状态读取、后备箱控制与 VIN。
 * 区域：1 左前门，2 右前门，3 左后门，4 右后门，6 后备箱。
 */
public class BYDRentaDexDeviceManager extends AbsBYDAutoBodyworkListener {

    private static final String TAG = "BYDRentaDexDeviceMgr";

    /**
     * fromCallback is true for events relayed by this class from the device callback;
     * RentaDexCoreHandler passes false when it pushes its initial snapshot.
     */
    public interface DoorListener {
        void onDoorStateChanged(int doorType, int doorState, boolean fromCallback);
    }

    public interface AutoVinListener {
        void onAutoVinChanged(String vin);
    }

    private final Context appContext;
    private final BYDAutoBodyworkDevice device;
    /**
     * Stays null when the device was obtained, even if listener registration failed; isReady()
     * depends on it.
     */
    private final String initError;
    /**
     * False means no door or VIN callbacks will arrive, although reads and trunk control can still
     * work.
     */
    private final boolean listenerRegistered;

    /**
     * Holds the last VIN that passed normalizeVin. A null or placeholder value never overwrites
     * it, so it survives later failed reads; volatile makes writes from the callback visible to
     * other threads.
     */
    private volatile String cachedAutoVin;
    private volatile DoorListener doorListener;
    private volatile AutoVinListener autoVinListener;

    /**
     * A registration failure is only logged and leaves err null. The manager can therefore be
     * ready while isListenerRegistered() is false.
     */
    public BYDRentaDexDeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
        BYDAutoBodyworkDevice dev = null;
        String err = null;
        boolean registered = false;
        try {
            dev = BYDAutoBodyworkDevice.getInstance(context);
            if (dev == null) {
                err = "getInstance 返回 null";
            } else {
                try {
                    dev.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable t) {
                    Log.w(TAG, "registerListener failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        // Assigned once, after the try, so the final fields are definitely set on every path,
        // whether getInstance returned null or threw.
        device = dev;
        initError = err;
        listenerRegistered = registered;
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

    public void setDoorListener(DoorListener listener) {
        doorListener = listener;
    }

    public void setAutoVinListener(AutoVinListener listener) {
        autoVinListener = listener;
    }

    /**
     * Integer.MIN_VALUE is the sentinel for no device or a thrown call. Callers pass it on
     * unchanged, so it can appear in JSON state fields and listener events.
     */
    public int getDoorState(int doorEnum) {
        if (device == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return device.getDoorState(doorEnum);
        } catch (Throwable t) {
            LogHelper.logCallFailure(t, LogHelper.newBuilder("getDoorState area=", doorEnum, ": "), TAG);
            return Integer.MIN_VALUE;
        }
    }

    public int getLeftFrontDoorState() {
        return getDoorState(1);
    }

    public int getRightFrontDoorState() {
        return getDoorState(2);
    }

    public int getLeftRearDoorState() {
        return getDoorState(3);
    }

    public int getRightRearDoorState() {
        return getDoorState(4);
    }

    public int getTrunkState() {
        return getDoorState(6);
    }

    /**
     * 主动打开后备箱：依次尝试 postEvent、反射调用的车门控制入口、语音后门与 DeviceManager，
     * 任一返回 0 即视为成功。
     */
    public int openTrunk() {
        // Without a device none of the attempts run; the settings and device-manager paths are
        // skipped too.
        if (device == null) {
            return -1;
        }
        // A nonzero code from one entry point only moves on to the next. For example, if postEvent
        // returns 1 for both event forms, the chain continues to the reflective
        // setTrunkState("1").
        if (tryPostEvent(1001, 692060186, 1) == 0) {
            return 0;
        }
        if (tryPostEvent(1001, 6, 1) == 0) {
            return 0;
        }
        if (tryPostEvent(6, 1, 1) == 0) {
            return 0;
        }
        // tryInvokeString counts any non-Integer result, including a void method's null, as
        // success. Any of these setters that exists and does not throw therefore ends the chain.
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
        // These last two entry points use other objects than device: the settings device and a
        // manager class looked up by name.
        if (tryVoiceCtlBackDoor(1) == 0) {
            return 0;
        }
        if (tryDeviceManagerSetInt(1) == 0) {
            return 0;
        }
        // Callers get only -1 here; the individual failure codes appear only in the logs.
        Log.w(TAG, "openTrunk: all methods failed");
        return -1;
    }

    /**
     * 主动关闭后备箱：与 {@link #openTrunk()} 对称，依次尝试各控制入口，任一返回 0 即视为成功。
     */
    public int closeTrunk() {
        if (device == null) {
            return -1;
        }
        // Closing tries more variants than opening: the value 2 as well as 0 for several entry
        // points, and action 3 for the voice call.
        if (tryPostEvent(1001, 692060186, 0) == 0) {
            return 0;
        }
        if (tryPostEvent(1001, 692060186, 2) == 0) {
            return 0;
        }
        if (tryPostEvent(1001, 6, 0) == 0) {
            return 0;
        }
        if (tryPostEvent(1001, 6, 2) == 0) {
            return 0;
        }
        if (tryPostEvent(6, 0, 0) == 0) {
            return 0;
        }
        if (tryPostEvent(6, 2, 0) == 0) {
            return 0;
        }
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
     * Looks up postEvent(int, int, int, Object) on the device's runtime class and passes null as
     * the last argument. Unlike tryInvokeString, a non-Integer result counts as failure (-1).
     */
    private int tryPostEvent(int eventType, int eventId, int value) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(
                    "postEvent", int.class, int.class, int.class, Object.class);
            Object r = m.invoke(device, eventType, eventId, value, null);
            if (r instanceof Integer) {
                int code = (Integer) r;
                Log.d(TAG, "postEvent(" + eventType + ",0x" + Integer.toHexString(eventId) + "," + value + ")=" + code);
                return code;
            }
        } catch (Throwable t) {
            LogHelper.logInvokeFailure(t, new StringBuilder("postEvent failed: "), TAG);
        }
        return -1;
    }

    /**
     * getInstance is static, so it is invoked with a null receiver. A null instance, a missing
     * class or method, or a non-Integer result all give -1. Only the third setInt argument comes
     * from the caller.
     */
    private int tryDeviceManagerSetInt(int value) {
        try {
            Class<?> managerClass = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager");
            java.lang.reflect.Method getInstance = managerClass.getMethod("getInstance", Context.class);
            Object mgr = getInstance.invoke(null, appContext);
            if (mgr == null) {
                return -1;
            }
            java.lang.reflect.Method setInt = managerClass.getMethod(
                    "setInt", int.class, int.class, int.class);
            Object r = setInt.invoke(mgr, 1001, 6, value);
            if (r instanceof Integer) {
                int code = (Integer) r;
                Log.d(TAG, "DeviceManager.setInt(1001,6," + value + ")=" + code);
                return code;
            }
        } catch (Throwable t) {
            LogHelper.logInvokeFailure(t, new StringBuilder("DeviceManager.setInt failed: "), TAG);
        }
        return -1;
    }

    /**
     * A missing method surfaces as NoSuchMethodException, which is caught and gives -1, so
     * unsupported names just move the caller's chain on.
     */
    private int tryInvokeString(String method, String arg) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(method, String.class);
            Object r = m.invoke(device, arg);
            if (r instanceof Integer) {
                int code = (Integer) r;
                Log.d(TAG, method + "(" + arg + ")=" + code);
                return code;
            }
            Log.i(TAG, method + "(" + arg + ") ok");
            return 0;
        } catch (Throwable t) {
            LogHelper.logInvokeFailure(t, new StringBuilder().append(method).append(" failed: "), TAG);
            return -1;
        }
    }

    /**
     * Uses appContext, so it works the same whether the manager was built from an Activity or
     * another Context.
     */
    private int tryVoiceCtlBackDoor(int action) {
        try {
            BYDAutoSettingDevice settingDevice = BYDAutoSettingDevice.getInstance(appContext);
            if (settingDevice == null) {
                return -1;
            }
            java.lang.reflect.Method m = settingDevice.getClass().getMethod("voiceCtlBackDoor", int.class);
            Object r = m.invoke(settingDevice, action);
            if (r instanceof Integer) {
                int code = (Integer) r;
                Log.d(TAG, "voiceCtlBackDoor(" + action + ")=" + code);
                return code;
            }
        } catch (Throwable t) {
            LogHelper.logInvokeFailure(t, new StringBuilder("voiceCtlBackDoor failed: "), TAG);
        }
        return -1;
    }

    /**
     * Follows the same result rule as tryInvokeString: an Integer is returned as is, any other
     * result is 0, any exception is -1.
     */
    private int tryInvokeNoArg(String method) {
        try {
            java.lang.reflect.Method m = device.getClass().getMethod(method);
            Object r = m.invoke(device);
            if (r instanceof Integer) {
                int code = (Integer) r;
                Log.d(TAG, method + "()=" + code);
                return code;
            }
            Log.i(TAG, method + "() ok");
            return 0;
        } catch (Throwable t) {
            LogHelper.logInvokeFailure(t, new StringBuilder().append(method).append(" failed: "), TAG);
            return -1;
        }
    }

    /**
     * Falls back to the cache when there is no device, when the read throws, or when the value
     * normalizes to null. For example, with "ABC" cached and the device returning " - ", "ABC" is
     * returned; the result can still be null if nothing valid was ever read.
     */
    public String getAutoVIN() {
        if (device == null) {
            return cachedAutoVin;
        }
        try {
            String vin = device.getAutoVIN();
            String n = normalizeVin(vin);
            if (n != null) {
                cachedAutoVin = n;
                return n;
            }
        } catch (Throwable t) {
            LogHelper.logCallFailure(t, new StringBuilder("getAutoVIN: "), TAG);
        }
        return cachedAutoVin;
    }

    public String getCachedAutoVin() {
        return cachedAutoVin;
    }

    @Override
    public void onAutoVINChanged(String vin) {
        // Blank and placeholder values are dropped, so listeners never receive them and the cache
        // keeps its previous value.
        String n = normalizeVin(vin);
        if (n == null) {
            return;
        }
        cachedAutoVin = n;
        // The field is read once into a local so a concurrent release() that nulls it cannot cause
        // a NullPointerException between the check and the call.
        AutoVinListener listener = autoVinListener;
        if (listener != null) {
            listener.onAutoVinChanged(n);
        }
    }

    @Override
    public void onDoorStateChanged(int doorType, int doorState) {
        // Only the five known areas are forwarded; any other doorType reaches no listener.
        if (doorType != 1
                && doorType != 2
                && doorType != 3
                && doorType != 4
                && doorType != 6) {
            return;
        }
        DoorListener listener = doorListener;
        if (listener != null) {
            listener.onDoorStateChanged(doorType, doorState, true);
        }
    }

    /**
     * Listeners are cleared even if unregisterListener throws. device is final and stays set, so
     * getters and trunk control still query it after release.
     */
    public void release() {
        if (device == null) {
            return;
        }
        try {
            device.unregisterListener(this);
        } catch (Throwable t) {
            LogHelper.logCallFailure(t, new StringBuilder("unregisterListener: "), TAG);
        }
        doorListener = null;
        autoVinListener = null;
    }

    /**
     * Trims, then maps empty, "-" and "null" in any case to null. For example, "  NULL " gives
     * null and " ABC " gives "ABC".
     */
    private static String normalizeVin(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        if (t.isEmpty() || "-".equals(t) || "null".equalsIgnoreCase(t)) {
            return null;
        }
        return t;
    }

}
