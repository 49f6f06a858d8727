/*
 * Binds the engine and speed devices at construction, caches the values they report, and debounces
 * change notices onto the main thread. Listener callbacks write the volatile cached fields and
 * call scheduleRefresh, which posts refreshTask with an 80 ms delay unless refreshPosted is
 * already set. Engine values come from getEngineValue, a reflective get(1012, id) call, and
 * readRpm and readMotorRpm clamp them into fixed ranges. Bind failures are kept in error strings
 * that describe() reports.
 */
package app.rentalor;

import android.content.Context;
import android.hardware.bydauto.engine.BYDAutoEngineDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.log.LogHelper;

import tasks.AcIntReader;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public final class EngineDeviceManager {
    private static final String TAG = "BYDEngineDeviceMgr";

    public final Context context;
    public volatile EngineUpdateHandler listener;

    private static final int DEV_TYPE_ENGINE = 1012;
    private static final int ID_RPM     = 339738642;
    private static final int ID_RPM_V2  = 282066952;
    private static final int ID_MOTOR   = 1141899272;

    // 缓存值
    public volatile int rpm;
    public volatile int motorRpm;
    /**
     * -1 marks an unknown or out-of-range value; SpeedDataListener writes these three fields, and
     * this class never reads them from a device.
     */
    public volatile int accel = -1;
    public volatile int brake = -1;
    public volatile int speedKmh = -1;
    /**
     * Both failure flags are set by the read methods and cleared again on the next good read.
     */
    public volatile boolean motorReadFailed;
    public volatile boolean rpmReadFailed;

    public final Handler handler;
    /**
     * Unlike the cached values, not volatile; scheduleRefresh sets it and release() clears it.
     */
    public boolean refreshPosted;
    public final AcIntReader refreshTask;

    public BYDAutoEngineDevice engineDevice;
    public boolean engineBound;
    public EngineDataListener engineListener;
    public String engineError;

    public BYDAutoSpeedDevice speedDevice;
    public boolean speedBound;
    public SpeedDataListener speedListener;
    public String speedError;

    /**
     * Ids whose reflective read has thrown, so that each such id is logged only once.
     */
    public final ConcurrentHashMap.KeySetView<Integer, Boolean> failedKeys = ConcurrentHashMap.newKeySet();

    // 80ms 内多次变化只排一次刷新
    public static void scheduleRefresh(EngineDeviceManager manager) {
        // While refreshPosted stays true, further calls post nothing.
        if (!manager.refreshPosted) {
            manager.refreshPosted = true;
            manager.handler.postDelayed(manager.refreshTask, 80L);
        }
    }

    public EngineDeviceManager(Context context) {
        // Handler and refreshTask are built before initialize(), because listeners registered
        // there may call scheduleRefresh, which uses both.
        this.handler = new Handler(Looper.getMainLooper());
        this.refreshTask = new AcIntReader(2, this);
        this.context = context;
        initialize();
    }

    public final boolean bindEngine() {
        // After a full bind, repeat calls return at once; a partly bound device keeps its instance
        // and only retries registration.
        if (this.engineDevice != null && this.engineBound) {
            return true;
        }
        if (this.context == null) {
            this.engineError = "context 为空";
            return false;
        }
        try {
            if (this.engineDevice == null) {
                BYDAutoEngineDevice device = BYDAutoEngineDevice.getInstance(this.context);
                if (device == null) {
                    this.engineError = "getInstance 返回 null";
                    return false;
                }
                this.engineDevice = device;
                this.engineError = null;
            }
            if (!this.engineBound) {
                if (this.engineListener == null) {
                    try {
                        this.engineListener = new EngineDataListener(this);
                    } catch (Throwable listenerErr) {
                        Log.w(TAG, "engine listener", listenerErr);
                        this.engineListener = null;
                        // 监听器创建失败时设备仍算可用
                        Log.i(TAG, "engine tryBind ok, listener skip");
                        return true;
                    }
                }
                try {
                    this.engineDevice.registerListener(this.engineListener);
                    this.engineBound = true;
                    Log.i(TAG, "engine tryBind ok");
                } catch (Throwable regErr) {
                    Log.w(TAG, "registerListener failed: " + regErr.getMessage());
                }
            }
            return true;
        } catch (Throwable t) {
            this.engineError = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "engine tryBind", t);
            return false;
        }
    }

    public final boolean bindSpeedListener() {
        // The listener is built once and reused across bindSpeed retries.
        if (this.speedListener != null) return true;
        try {
            this.speedListener = new SpeedDataListener(this);
            return true;
        } catch (Throwable t) {
            this.speedError = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.w(TAG, "speed listener", t);
            this.speedListener = null;
            return false;
        }
    }

    public final boolean bindSpeed() {
        if (this.speedDevice != null && this.speedBound) {
            return true;
        }
        if (this.context == null) {
            this.speedError = "context 为空";
            return false;
        }
        try {
            if (this.speedDevice == null) {
                this.speedDevice = BYDAutoSpeedDevice.getInstance(this.context);
            }
            if (this.speedDevice == null) {
                this.speedError = "getInstance 返回 null";
                return false;
            }
            // If the listener cannot be built, nothing is registered, speedBound stays false, and
            // the error that bindSpeedListener wrote is cleared a few lines below.
            if (!this.speedBound && bindSpeedListener()) {
                this.speedDevice.registerListener(this.speedListener);
                this.speedBound = true;
            }
            this.speedError = null;
            Log.i(TAG, "speed tryBind ok");
            return true;
        } catch (Throwable t) {
            this.speedError = t.getClass().getSimpleName() + ": " + t.getMessage();
            LogHelper.logFailure(t, new StringBuilder("speed tryBind: "), TAG);
            // After an exception, success still means a device was obtained, even if registration
            // failed.
            return this.speedDevice != null;
        }
    }

    public final String describe() {
        // Each part takes the first case that applies: a live device (or listening state for
        // speed), then a recorded error, then 空.
        String engine = this.engineDevice != null ? "好了" : (this.engineError != null ? this.engineError : "空");
        String speed = this.speedBound ? "在听"
                : (this.speedDevice != null ? "设备在、没听上" : (this.speedError != null ? this.speedError : "空"));
        return "发动机" + engine + " 车速" + speed;
    }

    // 通过反射调用 AbsBYDAutoDevice 的 get(int, int)
    public final Integer getEngineValue(int id) {
        if (this.engineDevice == null) {
            return null;
        }
        try {
            // The class and method are looked up on every call; any result that is not an Integer,
            // null included, yields null.
            Class<?> clazz = Class.forName("android.hardware.bydauto.AbsBYDAutoDevice");
            Method m = clazz.getDeclaredMethod("get", int.class, int.class);
            m.setAccessible(true);
            Object v = m.invoke(this.engineDevice, DEV_TYPE_ENGINE, id);
            if (v instanceof Integer) {
                if (id == ID_MOTOR) {
                    this.motorReadFailed = false;
                }
                return (Integer) v;
            }
            if (id == ID_MOTOR) {
                this.motorReadFailed = true;
            }
        } catch (Throwable t) {
            if (id == ID_MOTOR) {
                this.motorReadFailed = true;
            }
            // add returns false for an id already in the set, so repeat failures log nothing.
            if (this.failedKeys.add(id)) {
                Log.w(TAG, "get(1012," + id + ")", t);
            }
        }
        return null;
    }

    // 优先用 ID_RPM_V2，无效时退回 ID_RPM，上限 8000
    public final int readRpm() {
        if (this.engineDevice == null) {
            this.rpmReadFailed = true;
            return 0;
        }
        // Example: rpm2 of 9000 is out of range, so the code falls back, and an rpm of 9500 gives
        // 8000; rpm2 of 0 gives 0 without using rpm; rpm2 and rpm both null give 0 and set
        // rpmReadFailed.
        Integer rpm = getEngineValue(ID_RPM);
        Integer rpm2 = getEngineValue(ID_RPM_V2);
        if (rpm2 != null && rpm2 > 0 && rpm2 <= 8000) {
            this.rpmReadFailed = false;
            return rpm2;
        }
        if (rpm2 != null && rpm2 == 0) {
            this.rpmReadFailed = false;
            return 0;
        }
        if (rpm == null) {
            this.rpmReadFailed = true;
            return 0;
        }
        if (rpm < 0) {
            this.rpmReadFailed = true;
            return 0;
        }
        if (rpm > 8000) {
            this.rpmReadFailed = false;
            return 8000;
        }
        this.rpmReadFailed = false;
        return rpm;
    }

    public final int readMotorRpm() {
        if (this.engineDevice == null) {
            return 0;
        }
        // A missing read counts as 0 and the sign is dropped; a magnitude of 1 reads as 0 and
        // anything over 16000 is capped, so -2500 gives 2500 and -1 gives 0.
        Integer r = getEngineValue(ID_MOTOR);
        int absolute = Math.abs(r != null ? r : 0);
        if (absolute == 1) {
            return 0;
        }
        if (absolute > 16000) {
            return 16000;
        }
        return absolute;
    }

    /**
     * Values are read only when the engine bound; the result of the speed bind is not used here.
     */
    public final synchronized void initialize() {
        boolean engineReady = this.bindEngine();
        this.bindSpeed();
        if (engineReady) {
            this.rpm = this.readRpm();
            this.motorRpm = this.readMotorRpm();
        }
    }
}
