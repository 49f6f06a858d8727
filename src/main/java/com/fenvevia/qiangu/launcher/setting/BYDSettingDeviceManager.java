/*
 * Reads and writes seat ventilation and heating levels per area, a state-of-charge target, energy
 * feedback strength and driving recorder state through the vehicle setting device and instrument
 * device. Each device access goes through a direct or reflective call, several with fallbacks to
 * alternative methods, and results are cached; Integer.MIN_VALUE or a missing map entry means
 * unknown. Device callbacks, received by this object and by an inner instrument listener, update
 * the same caches and forward changes to at most one listener per kind. Getters mostly answer from
 * the cache and query the device on a miss; release() unregisters and clears listeners and caches.
 */
package com.fenvevia.qiangu.launcher.setting;

import android.content.Context;
import android.hardware.bydauto.instrument.AbsBYDAutoInstrumentListener;
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice;
import android.hardware.bydauto.setting.AbsBYDAutoSettingListener;
import android.hardware.bydauto.setting.BYDAutoSettingDevice;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends the setting listener so the instance itself receives setting-device callbacks; the
 * constructor registers it.
 */
public class BYDSettingDeviceManager extends AbsBYDAutoSettingListener {

    private static final String TAG = "BYDSettingDeviceMgr";

    /**
     * Null when getInstance threw or returned null; every setting read or write checks it first
     * and then returns Integer.MIN_VALUE or false.
     */
    private final BYDAutoSettingDevice device;
    /**
     * Null when unavailable; driving recorder reads then rely on the setting device alone.
     */
    private final BYDAutoInstrumentDevice instrument;
    /**
     * Recorded once at construction; release() does not change either flag.
     */
    private final boolean listenerRegistered;
    private final boolean instrumentListenerRegistered;

    /**
     * Seat ventilation levels keyed by area; a missing key means the level is not yet known. A
     * concurrent map lets callback writes and caller reads run on different threads without extra
     * locking.
     */
    private final ConcurrentHashMap<Integer, Integer> cachedLevels = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Integer> cachedHeatLevels = new ConcurrentHashMap<>();
    /**
     * Integer.MIN_VALUE is the unknown sentinel for all these scalar caches; volatile makes a
     * value written in a callback visible to any thread that reads it.
     */
    private volatile int cachedSocTarget = Integer.MIN_VALUE;
    private volatile int cachedEnergyFeedback = Integer.MIN_VALUE;
    private volatile int cachedDvrSwitch = Integer.MIN_VALUE;
    /**
     * The three recorder caches are separate sources, ranked instrument first, setting recorder
     * second and switch last by resolveRecordingRaw().
     */
    private volatile int cachedDvrRecordingFromSetting = Integer.MIN_VALUE;
    private volatile int cachedDvrRecordingFromInstrument = Integer.MIN_VALUE;

    /**
     * Set only when getInstance threw or returned null; a failed registerListener leaves it null,
     * so isReady() can be true without push updates.
     */
    private final String initError;

    /**
     * In each of these listeners fromDevice is true on every call made here, because they are only
     * invoked from device callbacks.
     */
    public interface SeatVentListener {
        void onSeatVentChanged(int area, int level, boolean fromDevice);
    }

    public interface SeatHeatListener {
        void onSeatHeatChanged(int area, int level, boolean fromDevice);
    }

    public interface SocTargetListener {
        void onSocTargetChanged(int target, boolean fromDevice);
    }

    public interface EnergyFeedbackListener {
        /**
         * immediate is always passed as false by this class.
         */
        void onEnergyFeedbackChanged(int value, boolean fromDevice, boolean immediate);
    }

    public interface DrivingRecorderListener {
        void onDrivingRecorderChanged(boolean recording, boolean fromDevice);
    }

    /**
     * Each is copied into a local before its null check, so a concurrent release() nulling the
     * field cannot cause a NullPointerException between the check and the call.
     */
    private volatile SeatVentListener seatVentListener;
    private volatile SeatHeatListener seatHeatListener;
    private volatile SocTargetListener socTargetListener;
    private volatile EnergyFeedbackListener energyFeedbackListener;
    private volatile DrivingRecorderListener drivingRecorderListener;

    /**
     * Created by a field initializer, which runs before the constructor body, so it is non-null
     * when registered below; it feeds the highest-priority recorder cache.
     */
    private final AbsBYDAutoInstrumentListener instrumentListener = new AbsBYDAutoInstrumentListener() {
        @Override
        public void onDrivingRecorderChanged(int state) {
            cachedDvrRecordingFromInstrument = state;
            Log.i(TAG, "instrument onDrivingRecorderChanged state=" + state);
            // Notification goes through isDrivingRecorderRecording(), so listeners get the
            // resolved state, which is this instrument value unless it equals Integer.MIN_VALUE.
            notifyDrivingRecorder(true);
        }
    };

    /**
     * Initializes the two devices independently: a setting-device failure is stored in initError
     * but does not stop the instrument device from being tried, and instrument failures are only
     * logged. Catching Throwable means missing classes or methods leave the object usable with
     * null devices.
     */
    public BYDSettingDeviceManager(Context context) {
        BYDAutoSettingDevice tmpDevice = null;
        String err = null;
        boolean registered = false;
        try {
            tmpDevice = BYDAutoSettingDevice.getInstance(context);
            if (tmpDevice != null) {
                try {
                    // A failure here leaves the device usable for reads and writes, only without
                    // pushed callbacks.
                    tmpDevice.registerListener(this);
                    registered = true;
                    Log.i(TAG, "registerListener ok");
                } catch (Throwable t) {
                    Log.w(TAG, "registerListener failed: " + t.getMessage());
                }
            } else {
                err = "getInstance 返回 null";
            }
        } catch (Throwable t) {
            // Stored as exception class name and message, exposed through getInitError().
            err = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        // Final fields must be assigned exactly once, so the results are collected in locals and
        // assigned after the try blocks.
        this.device = tmpDevice;
        this.listenerRegistered = registered;
        this.initError = err;

        boolean instrumentRegistered = false;
        BYDAutoInstrumentDevice instrInst = null;
        try {
            instrInst = BYDAutoInstrumentDevice.getInstance(context);
            if (instrInst != null) {
                try {
                    instrInst.registerListener(instrumentListener);
                    instrumentRegistered = true;
                    Log.i(TAG, "instrument registerListener ok");
                } catch (Throwable t) {
                    Log.w(TAG, "instrument registerListener failed: " + t.getMessage());
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "instrument init: " + t.getMessage());
        }
        this.instrument = instrInst;
        this.instrumentListenerRegistered = instrumentRegistered;
    }

    /**
     * True only when the setting device exists and no init error was recorded; the instrument
     * device does not affect it.
     */
    public boolean isReady() {
        return device != null && initError == null;
    }

    public boolean isListenerRegistered() {
        return listenerRegistered;
    }

    public String getInitError() {
        return initError;
    }

    /**
     * Cache-first: returns the cached level for the area, otherwise queries the device;
     * Integer.MIN_VALUE means no device or no readable value.
     */
    public int getSeatVentLevel(int area) {
        if (device == null) return Integer.MIN_VALUE;
        Integer cached = cachedLevels.get(area);
        if (cached != null) return cached;
        return refreshSeatVentLevel(area);
    }

    public int getSeatHeatLevel(int area) {
        if (device == null) return Integer.MIN_VALUE;
        Integer cached = cachedHeatLevels.get(area);
        if (cached != null) return cached;
        return refreshSeatHeatLevel(area);
    }

    /**
     * Because Integer.MIN_VALUE doubles as not cached, every call on a miss runs
     * refreshEnergyFeedback() and re-reads the device until a normalizable value has been
     * obtained.
     */
    public int getEnergyFeedback() {
        if (device == null) return Integer.MIN_VALUE;
        if (cachedEnergyFeedback != Integer.MIN_VALUE) {
            return cachedEnergyFeedback;
        }
        return refreshEnergyFeedback();
    }

    public int getSocTarget() {
        if (device == null) return Integer.MIN_VALUE;
        if (cachedSocTarget != Integer.MIN_VALUE) {
            return cachedSocTarget;
        }
        return refreshSocTarget();
    }

    /**
     * True if either device exists; it does not tell whether the reflective getters will succeed.
     */
    public boolean canReadDrivingRecorder() {
        return instrument != null || device != null;
    }

    /**
     * Names the cache that resolveRecordingRaw() would read, using the same priority order; "none"
     * when all three are unknown.
     */
    public String getDrivingRecorderSource() {
        if (cachedDvrRecordingFromInstrument != Integer.MIN_VALUE) {
            return "instrument";
        }
        if (cachedDvrRecordingFromSetting != Integer.MIN_VALUE) {
            return "settingRecorder";
        }
        if (cachedDvrSwitch != Integer.MIN_VALUE) {
            return "switch";
        }
        return "none";
    }

    /**
     * Queries the devices only when all three sources are unknown. With instrument unknown,
     * setting recorder 0 and switch 1, the resolved raw value is 0 and the result is false,
     * because the setting recorder outranks the switch. If every read fails the resolved value
     * stays Integer.MIN_VALUE, which is not positive, so the result is false.
     */
    public boolean isDrivingRecorderRecording() {
        if (cachedDvrRecordingFromInstrument == Integer.MIN_VALUE
                && cachedDvrRecordingFromSetting == Integer.MIN_VALUE
                && cachedDvrSwitch == Integer.MIN_VALUE) {
            refreshDrivingRecorder();
        }
        return isRecordingValue(resolveRecordingRaw());
    }

    @Deprecated
    public boolean isDrivingRecorderOn() {
        return isDrivingRecorderRecording();
    }

    /**
     * Raw switch cache, Integer.MIN_VALUE when never read; it never triggers a device query.
     */
    public int getDrivingRecorderSwitchRaw() {
        return cachedDvrSwitch;
    }

    public void setDrivingRecorderListener(DrivingRecorderListener listener) {
        this.drivingRecorderListener = listener;
    }

    /**
     * Overwrites each cache only when its read succeeded, so an earlier known value survives a
     * failed read; returns the raw value chosen by priority, not a boolean.
     */
    public int refreshDrivingRecorder() {
        int instr = readInstrumentDrivingRecorder();
        if (instr != Integer.MIN_VALUE) {
            cachedDvrRecordingFromInstrument = instr;
        }
        int rec = readSettingDrivingRecorder();
        if (rec != Integer.MIN_VALUE) {
            cachedDvrRecordingFromSetting = rec;
        }
        int sw = readSettingDrivingRecorderSwitch();
        if (sw != Integer.MIN_VALUE) {
            cachedDvrSwitch = sw;
        }
        int resolved = resolveRecordingRaw();
        Log.i(TAG, "dvr refresh instrument=" + cachedDvrRecordingFromInstrument
                + " settingRec=" + cachedDvrRecordingFromSetting
                + " switch=" + cachedDvrSwitch
                + " resolved=" + resolved
                + " recording=" + isRecordingValue(resolved));
        return resolved;
    }

    public void setSocTargetListener(SocTargetListener listener) {
        this.socTargetListener = listener;
    }

    public void setEnergyFeedbackListener(EnergyFeedbackListener listener) {
        this.energyFeedbackListener = listener;
    }

    public void setSeatVentListener(SeatVentListener listener) {
        this.seatVentListener = listener;
    }

    public void setSeatHeatListener(SeatHeatListener listener) {
        this.seatHeatListener = listener;
    }

    /**
     * Tries the device first and caches a fresh value; on failure falls back to any cached level,
     * else Integer.MIN_VALUE.
     */
    public int refreshSeatHeatLevel(int area) {
        if (device == null) return Integer.MIN_VALUE;
        Integer reflect = reflectGetSeatHeatLevel(area);
        if (reflect != null) {
            cacheHeatLevel(area, reflect);
            return reflect;
        }
        Integer cached = cachedHeatLevels.get(area);
        return cached != null ? cached : Integer.MIN_VALUE;
    }

    public int refreshSeatVentLevel(int area) {
        if (device == null) return Integer.MIN_VALUE;
        Integer reflect = reflectGetSeatVentLevel(area);
        if (reflect != null) {
            cacheLevel(area, reflect);
            return reflect;
        }
        Integer cached = cachedLevels.get(area);
        return cached != null ? cached : Integer.MIN_VALUE;
    }

    /**
     * Clamps through SocValues.clampTarget before caching; on a non-integer result or any error it
     * returns the previous cache, which may still be Integer.MIN_VALUE.
     */
    public int refreshSocTarget() {
        if (device == null) return Integer.MIN_VALUE;
        try {
            Object value = device.getClass().getMethod("getSOCTarget").invoke(device);
            if (value instanceof Integer) {
                int target = SocValues.clampTarget((Integer) value);
                cachedSocTarget = target;
                Log.i(TAG, "getSOCTarget ok value=" + target);
                return target;
            }
            Log.w(TAG, "getSOCTarget returned non-integer: " + value);
        } catch (Throwable t) {
            Log.w(TAG, "getSOCTarget unavailable: " + t.getMessage());
        }
        return cachedSocTarget;
    }

    /**
     * A raw value that normalizeRead maps to Integer.MIN_VALUE is treated like a failed read, and
     * the previous cache is returned.
     */
    public int refreshEnergyFeedback() {
        if (device == null) return Integer.MIN_VALUE;
        Integer reflect = reflectGetEnergyFeedback();
        if (reflect != null) {
            int normalized = EnergyFeedbackValues.normalizeRead(reflect);
            if (normalized != Integer.MIN_VALUE) {
                cachedEnergyFeedback = normalized;
                Log.i(TAG, "getEnergyFeedback ok raw=" + reflect + " norm=" + normalized
                        + " scheme=" + EnergyFeedbackValues.getDetectedScheme());
                return normalized;
            }
        }
        Log.w(TAG, "getEnergyFeedback unavailable");
        return cachedEnergyFeedback;
    }

    /**
     * Three write paths are tried in order: the area-and-level setter, the per-side setter for
     * areas 1 and 2, then a posted device event. The requested level is cached as soon as one path
     * reports success, without reading it back.
     */
    public boolean setSeatVentLevel(int area, int level) {
        if (device == null) return false;
        Log.i(TAG, "setSeatVent area=" + area + " level=" + level);
        if (reflectSetSeatVentLevel(area, level)) {
            cacheLevel(area, level);
            return true;
        }
        if (reflectSetSeatVentBySide(area, level)) {
            cacheLevel(area, level);
            return true;
        }
        if (tryPostSeatVentEvent(area, level)) {
            cacheLevel(area, level);
            return true;
        }
        return false;
    }

    /**
     * Area 1 maps to the left-side method and area 2 to the right; any other area returns false
     * without a device call.
     */
    private boolean reflectSetSeatVentBySide(int area, int level) {
        String methodName = null;
        if (area == 1) {
            methodName = "setLeftSeatVentilatingState";
        } else if (area == 2) {
            methodName = "setRightSeatVentilatingState";
        }
        if (methodName == null) return false;
        try {
            Object result = device.getClass().getMethod(methodName, int.class).invoke(device, level);
            // An Integer result is judged by isSetCommandSuccess; any other result, including the
            // null Method.invoke returns for a void method, counts as success.
            if (result instanceof Integer) {
                return isSetCommandSuccess((Integer) result);
            }
            Log.i(TAG, methodName + " ok level=" + level);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, methodName + " unavailable: " + t.getMessage());
            return false;
        }
    }

    /**
     * The clamped value, not the request, is sent and cached; a non-Integer return is taken as
     * success.
     */
    public boolean setSocTarget(int value) {
        if (device == null) return false;
        int clamped = SocValues.clampTarget(value);
        Log.i(TAG, "setSocTarget value=" + clamped);
        try {
            Object result = device.getClass().getMethod("setSOCTarget", int.class).invoke(device, clamped);
            if (result instanceof Integer && !isSetCommandSuccess((Integer) result)) {
                return false;
            }
            cachedSocTarget = clamped;
            Log.i(TAG, "setSOCTarget ok value=" + clamped);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setSOCTarget unavailable: " + t.getMessage());
            return false;
        }
    }

    /**
     * If normalizeRead gives Integer.MIN_VALUE for the request, the value from
     * sdkStandardForWrite() is written instead. The written value goes to noteDeviceRaw and the
     * cache, then refreshEnergyFeedback() reads the device back and replaces the cache with the
     * normalized reading when that read succeeds.
     */
    public boolean setEnergyFeedback(int value) {
        if (device == null) return false;
        int normalized = EnergyFeedbackValues.normalizeRead(value);
        int toWrite = normalized != Integer.MIN_VALUE
                ? normalized
                : EnergyFeedbackValues.sdkStandardForWrite();
        Log.i(TAG, "setEnergyFeedback request=" + value + " write=" + toWrite
                + " scheme=" + EnergyFeedbackValues.getDetectedScheme());
        if (trySetEnergyFeedback(toWrite)) {
            EnergyFeedbackValues.noteDeviceRaw(toWrite);
            cachedEnergyFeedback = toWrite;
            refreshEnergyFeedback();
            return true;
        }
        // Skipped when alternateWriteValue returns the same value, so a rejected value is not sent
        // twice.
        int alternate = EnergyFeedbackValues.alternateWriteValue(toWrite);
        if (alternate != toWrite && trySetEnergyFeedback(alternate)) {
            EnergyFeedbackValues.noteDeviceRaw(alternate);
            cachedEnergyFeedback = alternate;
            refreshEnergyFeedback();
            return true;
        }
        return false;
    }

    /**
     * Unlike ventilation there is no posted-event fallback; only the combined and per-side setters
     * are tried.
     */
    public boolean setSeatHeatLevel(int area, int level) {
        if (device == null) return false;
        Log.i(TAG, "setSeatHeat area=" + area + " level=" + level);
        if (reflectSetSeatHeatLevel(area, level)) {
            cacheHeatLevel(area, level);
            return true;
        }
        if (reflectSetSeatHeatBySide(area, level)) {
            cacheHeatLevel(area, level);
            return true;
        }
        return false;
    }

    private boolean reflectSetSeatHeatLevel(int area, int level) {
        try {
            Object result = device.getClass().getMethod("setSeatHeatingState", int.class, int.class)
                    .invoke(device, area, level);
            if (result instanceof Integer) {
                return isSetCommandSuccess((Integer) result);
            }
            Log.i(TAG, "setSeatHeatingState ok area=" + area + " level=" + level);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setSeatHeatingState unavailable: " + t.getMessage());
        }
        return false;
    }

    private boolean reflectSetSeatHeatBySide(int area, int level) {
        String methodName = null;
        if (area == 1) {
            methodName = "setLeftSeatHeatingState";
        } else if (area == 2) {
            methodName = "setRightSeatHeatingState";
        }
        if (methodName == null) return false;
        try {
            Object result = device.getClass().getMethod(methodName, int.class).invoke(device, level);
            if (result instanceof Integer) {
                return isSetCommandSuccess((Integer) result);
            }
            Log.i(TAG, methodName + " ok level=" + level);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, methodName + " unavailable: " + t.getMessage());
            return false;
        }
    }

    /**
     * Unregistration errors are ignored so the rest of the cleanup always runs. device and
     * instrument are final and stay set, so getters called afterwards query the devices again.
     * EnergyFeedbackValues.resetSession() is a class-level call, not scoped to this instance.
     */
    public void release() {
        if (device != null) {
            try {
                device.unregisterListener(this);
            } catch (Throwable ignored) {
            }
        }
        if (instrument != null) {
            try {
                instrument.unregisterListener(instrumentListener);
            } catch (Throwable ignored) {
            }
        }
        seatVentListener = null;
        seatHeatListener = null;
        socTargetListener = null;
        energyFeedbackListener = null;
        drivingRecorderListener = null;
        EnergyFeedbackValues.resetSession();
        cachedLevels.clear();
        cachedHeatLevels.clear();
        cachedSocTarget = Integer.MIN_VALUE;
        cachedEnergyFeedback = Integer.MIN_VALUE;
        cachedDvrSwitch = Integer.MIN_VALUE;
        cachedDvrRecordingFromSetting = Integer.MIN_VALUE;
        cachedDvrRecordingFromInstrument = Integer.MIN_VALUE;
    }

    /**
     * Any error or non-Integer result yields Integer.MIN_VALUE.
     */
    private int readInstrumentDrivingRecorder() {
        if (instrument == null) return Integer.MIN_VALUE;
        try {
            Object value = instrument.getClass().getMethod("getDrivingRecorder").invoke(instrument);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable t) {
            Log.w(TAG, "getDrivingRecorder unavailable: " + t.getMessage());
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Same contract as the instrument read, but failures are swallowed without logging.
     */
    private int readSettingDrivingRecorder() {
        if (device == null) return Integer.MIN_VALUE;
        try {
            Object value = device.getClass().getMethod("getDrivingRecorder").invoke(device);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {
        }
        return Integer.MIN_VALUE;
    }

    private int readSettingDrivingRecorderSwitch() {
        if (device == null) return Integer.MIN_VALUE;
        try {
            Object value = device.getClass().getMethod("getDrivingRecorderSwitchState").invoke(device);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable t) {
            Log.w(TAG, "getDrivingRecorderSwitchState unavailable: " + t.getMessage());
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The switch value is returned even when unknown, so the result is Integer.MIN_VALUE only when
     * all three sources are unknown.
     */
    private int resolveRecordingRaw() {
        if (cachedDvrRecordingFromInstrument != Integer.MIN_VALUE) {
            return cachedDvrRecordingFromInstrument;
        }
        if (cachedDvrRecordingFromSetting != Integer.MIN_VALUE) {
            return cachedDvrRecordingFromSetting;
        }
        return cachedDvrSwitch;
    }

    /**
     * Any positive raw value counts as recording; 0, negatives and the Integer.MIN_VALUE sentinel
     * do not.
     */
    private static boolean isRecordingValue(int value) {
        return value > 0;
    }

    /**
     * Listeners receive the state resolved across all sources, not the value that triggered the
     * call.
     */
    private void notifyDrivingRecorder(boolean fromDevice) {
        DrivingRecorderListener listener = drivingRecorderListener;
        if (listener != null) {
            listener.onDrivingRecorderChanged(isDrivingRecorderRecording(), fromDevice);
        }
    }

    private void cacheLevel(int area, int level) {
        cachedLevels.put(area, level);
    }

    private void cacheHeatLevel(int area, int level) {
        cachedHeatLevels.put(area, level);
    }

    // Any of these device error codes means the command was rejected
    private static boolean isSetCommandSuccess(int code) {
        return code != -2147482648
                && code != -2147482645
                && code != -2147482647
                && code != -2147482646;
    }

    /**
     * Tries the area-argument getter first, then for areas 1 and 2 the per-side getter; null means
     * neither produced an Integer.
     */
    private Integer reflectGetSeatVentLevel(int area) {
        try {
            Object value = device.getClass().getMethod("getSeatVentilatingState", int.class)
                    .invoke(device, area);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable t) {
            Log.w(TAG, "getSeatVentilatingState unavailable: " + t.getMessage());
        }
        String extraMethod = null;
        if (area == 1) {
            extraMethod = "getLeftSeatVentilatingState";
        } else if (area == 2) {
            extraMethod = "getRightSeatVentilatingState";
        }
        if (extraMethod != null) {
            try {
                Object value = device.getClass().getMethod(extraMethod).invoke(device);
                if (value instanceof Integer) return (Integer) value;
            } catch (Throwable t) {
                Log.w(TAG, extraMethod + " unavailable: " + t.getMessage());
            }
        }

        return null;
    }

    private boolean reflectSetSeatVentLevel(int area, int level) {
        try {
            Object result = device.getClass().getMethod("setSeatVentilatingState", int.class, int.class)
                    .invoke(device, area, level);
            if (result instanceof Integer) {
                return isSetCommandSuccess((Integer) result);
            }
            Log.i(TAG, "setSeatVentilatingState ok area=" + area + " level=" + level);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setSeatVentilatingState unavailable: " + t.getMessage());
            return false;
        }
    }

    private Integer reflectGetSeatHeatLevel(int area) {
        try {
            Object value = device.getClass().getMethod("getSeatHeatingState", int.class)
                    .invoke(device, area);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable t) {
            Log.w(TAG, "getSeatHeatingState unavailable: " + t.getMessage());
        }
        String methodName = null;
        if (area == 1) {
            methodName = "getLeftSeatHeatingState";
        } else if (area == 2) {
            methodName = "getRightSeatHeatingState";
        }
        if (methodName != null) {
            try {
                Object value = device.getClass().getMethod(methodName).invoke(device);
                if (value instanceof Integer) return (Integer) value;
            } catch (Throwable t) {
                Log.w(TAG, methodName + " unavailable: " + t.getMessage());
            }
        }
        return null;
    }

    /**
     * Catching Throwable on the direct call also covers linkage errors when the method is absent
     * at runtime, after which the same method is looked up by reflection.
     */
    private Integer reflectGetEnergyFeedback() {
        try {
            return device.getEnergyFeedback();
        } catch (Throwable directError) {
            Log.w(TAG, "getEnergyFeedback direct: " + directError.getMessage());
        }
        try {
            Object value = device.getClass().getMethod("getEnergyFeedback").invoke(device);
            if (value instanceof Integer) return (Integer) value;
            Log.w(TAG, "getEnergyFeedback returned non-integer: " + value);
        } catch (Throwable t) {
            Log.w(TAG, "getEnergyFeedback reflect: " + t.getMessage());
        }
        return null;
    }

    /**
     * A rejected direct call returns false without trying reflection; reflection runs only when
     * the direct call throws, and there a non-Integer result counts as success.
     */
    private boolean trySetEnergyFeedback(int value) {
        try {
            int result = device.setEnergyFeedback(value);
            if (!isSetCommandSuccess(result)) {
                Log.w(TAG, "setEnergyFeedback rejected value=" + value + " code=" + result);
                return false;
            }
            Log.i(TAG, "setEnergyFeedback ok value=" + value + " code=" + result);
            return true;
        } catch (Throwable directError) {
            Log.w(TAG, "setEnergyFeedback direct value=" + value + ": " + directError.getMessage());
        }
        try {
            Object reflect = device.getClass().getMethod("setEnergyFeedback", int.class)
                    .invoke(device, value);
            if (reflect instanceof Integer) {
                int code = (Integer) reflect;
                if (!isSetCommandSuccess(code)) {
                    Log.w(TAG, "setEnergyFeedback reflect rejected value=" + value + " code=" + code);
                    return false;
                }
                Log.i(TAG, "setEnergyFeedback reflect ok value=" + value + " code=" + code);
                return true;
            }
            Log.i(TAG, "setEnergyFeedback reflect ok value=" + value);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setEnergyFeedback reflect value=" + value + ": " + t.getMessage());
        }
        return false;
    }

    /**
     * Posts an event of the device's own type with area and level as arguments; postEvent's
     * boolean is the result.
     */
    private boolean tryPostSeatVentEvent(int area, int level) {
        try {
            boolean ok = device.postEvent(device.getType(), area, level, null);
            if (ok) {
                Log.i(TAG, "postEvent seat vent ok area=" + area + " level=" + level);
            }
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "postEvent seat vent failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Caches before notifying, so a listener calling getSeatVentLevel sees the new level.
     */
    @Override
    public void onSeatVentilatingStateChanged(int area, int level) {
        cacheLevel(area, level);
        SeatVentListener listener = seatVentListener;
        if (listener != null) {
            listener.onSeatVentChanged(area, level, true);
        }
    }

    @Override
    public void onSeatHeatingStateChanged(int area, int level) {
        cacheHeatLevel(area, level);
        SeatHeatListener listener = seatHeatListener;
        if (listener != null) {
            listener.onSeatHeatChanged(area, level, true);
        }
    }

    /**
     * Pushed targets are clamped like reads and writes, so cache and listener both see the clamped
     * value.
     */
    @Override
    public void onSOCTargetRangeChanged(int value) {
        int target = SocValues.clampTarget(value);
        cachedSocTarget = target;
        SocTargetListener listener = socTargetListener;
        if (listener != null) {
            listener.onSocTargetChanged(target, true);
        }
    }

    @Override
    public void onEnergyFeedbackStrengthChanged(int value) {
        // The sentinel is dropped so it cannot be cached as a real value; otherwise the raw value
        // goes to noteDeviceRaw, the cache keeps the normalized value and the listener receives
        // the raw one.
        if (value == Integer.MIN_VALUE) return;
        EnergyFeedbackValues.noteDeviceRaw(value);
        int normalized = EnergyFeedbackValues.normalizeRead(value);
        cachedEnergyFeedback = normalized;
        EnergyFeedbackListener listener = energyFeedbackListener;
        if (listener != null) {
            listener.onEnergyFeedbackChanged(value, true, false);
        }
    }

    /**
     * Sets the second-priority source; listeners still get the resolved state, so a known
     * instrument value decides what is reported.
     */
    @Override
    public void onDrivingRecorderChanged(int state) {
        cachedDvrRecordingFromSetting = state;
        Log.i(TAG, "setting onDrivingRecorderChanged state=" + state);
        notifyDrivingRecorder(true);
    }

    /**
     * Notifies only while both recorder sources are unknown, the only case in which the switch
     * decides the resolved state.
     */
    @Override
    public void onDrivingRecorderSwitchChanged(int state) {
        cachedDvrSwitch = state;
        Log.i(TAG, "setting onDrivingRecorderSwitchChanged state=" + state);
        if (cachedDvrRecordingFromInstrument == Integer.MIN_VALUE
                && cachedDvrRecordingFromSetting == Integer.MIN_VALUE) {
            notifyDrivingRecorder(true);
        }
    }
}
