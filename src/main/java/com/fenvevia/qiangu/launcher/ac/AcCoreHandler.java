/*
 * Wraps a BYDAcDeviceManager for three jobs: binding it with paced retries, turning named commands
 * with JSON arguments into manager calls, and relaying manager callbacks as named JSON events
 * through an EventBroadcaster. init must run first; it resets through release and builds a fresh
 * manager whose callback routes into emit. ensureReady is shared by the main-looper retry task and
 * by handleCommand, throttles bind attempts by the current retry delay, and fires acModuleReady
 * once per init. After release, commands throw and events are dropped until init runs again.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理空调命令与事件中继。
 * SDK 未就绪时按间隔重试绑定 {@link BYDAcDeviceManager#tryBind()}。
 */
public final class AcCoreHandler {

    private static final String TAG = "AcCoreHandler";
    /**
     * Retry pacing: 2000 ms between attempts while fewer than 8 are counted, 8000 ms from the 8th
     * on, and the self-rescheduling chain stops once 30 are counted.
     */
    private static final long BIND_RETRY_FIRST_MS = 2000L;
    private static final long BIND_RETRY_SLOW_MS = 8000L;
    private static final int BIND_RETRY_SLOW_AFTER = 8;
    private static final int BIND_RETRY_MAX = 30;

    /**
     * Data is null for acModuleReady, acStarted and acStoped; every other event gets a fresh JSON
     * object.
     */
    public interface EventBroadcaster {
        void broadcastEvent(String eventName, JSONObject data);
    }

    /**
     * Bound to the main looper, so every posted retry tick runs on the main thread whichever
     * thread called init or ensureReady.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Rescheduling here is needed because ensureReady returns false without scheduling when its
     * throttle rejects the attempt. If ensureReady already posted a tick, scheduleBindRetry
     * replaces it, so only one stays pending.
     */
    private final Runnable bindRetryTask = new Runnable() {
        @Override
        public void run() {
            if (released || isReady()) return;
            if (!ensureReady() && bindAttempts < BIND_RETRY_MAX) {
                scheduleBindRetry(currentBindRetryDelayMs());
            }
        }
    };

    private volatile BYDAcDeviceManager acManager;
    private EventBroadcaster broadcaster;
    /**
     * Starts true so the retry task and ensureReady do nothing before init.
     */
    private volatile boolean released = true;
    /**
     * Uptime of the last bind attempt, used for throttling; 0 means none recorded.
     */
    private volatile long lastBindAttemptMs = 0L;
    /**
     * Construction in init counts as attempt 1; the count picks the retry delay and is reported in
     * heartbeats and command errors.
     */
    private int bindAttempts = 0;
    private boolean moduleReadyEmitted = false;

    public void init(Context appContext, EventBroadcaster broadcaster) {
        // Releasing first lets init be called again: the old manager is released and any pending
        // tick cancelled before the new manager is built.
        release();
        released = false;
        this.broadcaster = broadcaster;
        acManager = new BYDAcDeviceManager(appContext, createCallback());
        // Recording construction as an attempt at this time means the first tick, 2000 ms later,
        // passes the throttle in ensureReady.
        lastBindAttemptMs = SystemClock.uptimeMillis();
        bindAttempts = 1;
        if (!isReady()) {
            Log.w(TAG, "空调 SDK 未就绪: " + acManager.getInitError() + "，稍后重试");
            scheduleBindRetry(BIND_RETRY_FIRST_MS);
        } else {
            Log.i(TAG, "空调 SDK 已初始化（Binder Core）");
            emitModuleReadyOnce();
        }
    }

    /**
     * Makes at most one bind attempt per current retry delay. Example: with 3 attempts counted, a
     * call 1500 ms after the last returns false at once; a call at 2000 ms raises the count to 4
     * and calls tryBind. Past the cap, calls from handleCommand still attempt binding, one per
     * 8000 ms.
     */
    public boolean ensureReady() {
        if (released) return false;
        if (isReady()) {
            emitModuleReadyOnce();
            return true;
        }
        BYDAcDeviceManager mgr = acManager;
        if (mgr == null) return false;
        long now = SystemClock.uptimeMillis();
        long minInterval = currentBindRetryDelayMs();
        if (lastBindAttemptMs > 0 && now - lastBindAttemptMs < minInterval) {
            return false;
        }
        lastBindAttemptMs = now;
        bindAttempts++;
        if (mgr.tryBind()) {
            Log.i(TAG, "空调 SDK 已就绪");
            // Cancels the pending tick so no redundant attempt runs after success.
            retryHandler.removeCallbacks(bindRetryTask);
            emitModuleReadyOnce();
            return true;
        }
        // Logs attempts up to 3 and then every fifth one (5, 10, 15 …) to keep long retry runs
        // quiet.
        if (bindAttempts <= 3 || bindAttempts % 5 == 0) {
            Log.w(TAG, "空调 SDK 仍未就绪 attempts=" + bindAttempts + " " + mgr.getInitError());
        }
        if (bindAttempts < BIND_RETRY_MAX) {
            scheduleBindRetry(currentBindRetryDelayMs());
        }
        return false;
    }

    public boolean isReady() {
        BYDAcDeviceManager mgr = acManager;
        return mgr != null && mgr.isReady();
    }

    /**
     * released is set first so a tick or ensureReady running meanwhile bails out; acManager is
     * nulled before the old manager is released so later readers see null rather than a manager
     * being torn down. Counters and the ready flag reset for the next init.
     */
    public void release() {
        released = true;
        retryHandler.removeCallbacks(bindRetryTask);
        BYDAcDeviceManager mgr = acManager;
        acManager = null;
        if (mgr != null) mgr.release();
        broadcaster = null;
        moduleReadyEmitted = false;
        bindAttempts = 0;
        lastBindAttemptMs = 0L;
    }

    /**
     * acInitError is added only when a manager exists, is not ready and reports a non-empty error.
     */
    public void enrichHeartbeat(JSONObject payload) throws JSONException {
        BYDAcDeviceManager mgr = acManager;
        payload.put("acReady", isReady());
        payload.put("acBindAttempts", bindAttempts);
        if (mgr != null && !mgr.isReady()) {
            String err = mgr.getInitError();
            if (err != null && !err.isEmpty()) {
                payload.put("acInitError", err);
            }
        }
    }

    /** One tick of the SDK bind retry (the posted retry task's run). */
    static void runBindRetryTick(AcCoreHandler handler) {
        // Runs synchronously on the calling thread with the same released and ready checks as a
        // posted tick.
        handler.bindRetryTask.run();
    }

    /**
     * Example: 7 attempts give 2000 ms; 8 or more give 8000 ms.
     */
    private long currentBindRetryDelayMs() {
        return bindAttempts >= BIND_RETRY_SLOW_AFTER ? BIND_RETRY_SLOW_MS : BIND_RETRY_FIRST_MS;
    }

    private void scheduleBindRetry(long delayMs) {
        if (released) return;
        // Removing before posting keeps at most one tick pending when init, the task and
        // ensureReady all schedule.
        retryHandler.removeCallbacks(bindRetryTask);
        retryHandler.postDelayed(bindRetryTask, delayMs);
    }

    private void emitModuleReadyOnce() {
        // Fires only for a manager that is actually ready, and only once per init.
        if (moduleReadyEmitted || !isReady()) return;
        moduleReadyEmitted = true;
        EventBroadcaster b = broadcaster;
        if (b != null) b.broadcastEvent("acModuleReady", null);
    }

    // —— 命令分发 ——

    public JSONObject handleCommand(String cmd, JSONObject data) {
        // Every command except getAcPower and getAcState first calls ensureReady, so status reads
        // never start a bind attempt. Without a ready manager, any command, unknown ones included,
        // throws IllegalStateException. Set commands need non-null data; a missing or non-integer
        // field raises JSONException, rethrown unchecked.
        try {
            if (!"getAcPower".equals(cmd) && !"getAcState".equals(cmd)) {
                ensureReady();
            }
            // One copy of the field keeps every branch on the same manager even if release clears
            // acManager meanwhile.
            BYDAcDeviceManager mgr = acManager;
            if (mgr == null || !mgr.isReady()) {
                String err = mgr != null ? mgr.getInitError() : "acManager=null";
                Log.w(TAG, "命令拒绝 cmd=" + cmd + " ready=false err=" + err + " attempts=" + bindAttempts);
                // The message carries the init error when non-empty, and the attempt count.
                throw new IllegalStateException("空调 SDK 未就绪"
                        + (err != null && !err.isEmpty() ? ": " + err : "")
                        + " attempts=" + bindAttempts);
            }
            JSONObject out = new JSONObject();
            switch (cmd) {
                case "getAcPower":
                case "getAcState": {
                    // Reads go through safeInt, so an SDK failure yields state -1 instead of an
                    // exception.
                    int state = safeInt(() -> mgr.getAcState());
                    out.put("state", state);
                    Log.i(TAG, "getAcPower state=" + state);
                    return out;
                }
                case "startAc": {
                    // Set commands treat any non-zero manager return as failure and put that code
                    // in the message.
                    int r = mgr.startAc();
                    if (r != 0) throw new IllegalStateException("startAc 失败: " + r);
                    out.put("result", "ok");
                    return out;
                }
                case "stopAc": {
                    int r = mgr.stopAc();
                    if (r != 0) throw new IllegalStateException("stopAc 失败: " + r);
                    out.put("result", "ok");
                    return out;
                }
                case "setAcControlMode": {
                    int mode = data.getInt("mode");
                    int r = mgr.setControlMode(mode);
                    if (r != 0) throw new IllegalStateException("setAcControlMode 失败: " + r);
                    out.put("mode", mode);
                    return out;
                }
                case "setAcCompressorMode": {
                    int mode = data.getInt("mode");
                    int r = mgr.setCompressorMode(mode);
                    if (r != 0) throw new IllegalStateException("setAcCompressorMode 失败: " + r);
                    out.put("mode", mode);
                    return out;
                }
                case "setAcTemperatureControlMode": {
                    int mode = data.getInt("mode");
                    int r = mgr.setTemperatureControlMode(mode);
                    if (r != 0) throw new IllegalStateException("setAcTemperatureControlMode 失败: " + r);
                    out.put("mode", mode);
                    return out;
                }
                case "setAcWindLevel": {
                    int level = data.getInt("level");
                    int r = mgr.setWindLevel(level);
                    if (r != 0) throw new IllegalStateException("setAcWindLevel 失败: " + r);
                    out.put("level", level);
                    return out;
                }
                case "setAcVentilationState": {
                    int level = data.getInt("state");
                    int r = mgr.setVentilationState(level);
                    if (r != 0) throw new IllegalStateException("setAcVentilationState 失败: " + r);
                    out.put("state", level);
                    return out;
                }
                case "setAcTemperature": {
                    // The area comes from the type field; only temp is echoed back.
                    int area = data.getInt("type");
                    int temp = data.getInt("temp");
                    int r = mgr.setTemperature(area, temp);
                    if (r != 0) throw new IllegalStateException("setAcTemperature 失败: " + r);
                    out.put("temp", temp);
                    return out;
                }
                case "setAcRearDefrostState":
                    // 未指定区域时默认后除霜区域
                    if (!data.has("area")) {
                        // Writes into the caller's data object. Example: {"state":1} leads to
                        // setDefrostState(2, 1) and returns area 2, state 1; an explicit area is
                        // kept.
                        data.put("area", 2);
                    }
                    // fall through
                case "setAcDefrostState": {
                    int area = data.getInt("area");
                    int state = data.getInt("state");
                    int r = mgr.setDefrostState(area, state);
                    if (r != 0) throw new IllegalStateException("setAcDefrostState 失败: " + r);
                    out.put("area", area);
                    out.put("state", state);
                    return out;
                }
                case "getAcControlMode":
                    // Each getter returns the value under its own key and again under value, e.g.
                    // {windLevel:3, value:3}; a failed read puts -1 in both.
                    return singleInt(out, "controlMode", () -> mgr.getControlMode());
                case "getAcCompressorMode":
                    return singleInt(out, "compressorMode", () -> mgr.getCompressorMode());
                case "getAcTemperatureControlMode":
                    return singleInt(out, "tempZoneMode", () -> mgr.getTemperatureControlMode());
                case "getAcRearDefrost":
                    // Rear and front defrost are read as areas 2 and 1, matching the area
                    // setAcRearDefrostState fills in.
                    return singleInt(out, "rearDefrost", () -> readDefrostState2(mgr));
                case "getAcFrontDefrost":
                    return singleInt(out, "frontDefrost", () -> readDefrostState1(mgr));
                case "getAcWindMode":
                    return singleInt(out, "windMode", () -> mgr.getWindMode());
                case "getAcWindLevel":
                    return singleInt(out, "windLevel", () -> mgr.getWindLevel());
                case "getAcVentilation":
                    return singleInt(out, "ventilation", () -> mgr.getVentilationState());
                case "getAcCycleMode":
                    return singleInt(out, "cycleMode", () -> mgr.getCycleMode());
                case "getAcInteriorTemp":
                    return singleInt(out, "interiorTemp", () -> mgr.getInteriorTemperature());
                case "getAcOutdoorTemp":
                    return singleInt(out, "outdoorTemp", () -> mgr.getOutdoorTemperature());
                case "getAcMainTemp":
                    return singleInt(out, "driverTemp", () -> mgr.getMainTemperature());
                case "getAcPassengerTemp":
                    return singleInt(out, "passengerTemp", () -> mgr.getPassengerTemperature());
                case "setAcCycleMode": {
                    int mode = data.getInt("mode");
                    int r = mgr.setCycleMode(mode);
                    if (r != 0) throw new IllegalStateException("setAcCycleMode 失败: " + r);
                    out.put("mode", mode);
                    return out;
                }
                default:
                    throw new IllegalArgumentException("未知空调命令: " + cmd);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private JSONObject singleInt(JSONObject out, String key, IntRead reader) throws JSONException {
        int v = safeInt(reader);
        out.put(key, v);
        out.put("value", v);
        return out;
    }

    /**
     * Catches any Throwable from the SDK or binder call, logs it and returns -1, so reads never
     * fail after the readiness check.
     */
    private int safeInt(IntRead reader) {
        try {
            return reader.get();
        } catch (Throwable ignored) {
            Log.w(TAG, "read field", ignored);
            return -1;
        }
    }

    public interface IntRead {
        int get();
    }

    /**
     * Fixes the area argument: 1 for the front-defrost getter, 2 for the rear one.
     */
    static int readDefrostState1(BYDAcDeviceManager mgr) {
        return mgr.readDefrostState(1);
    }

    static int readDefrostState2(BYDAcDeviceManager mgr) {
        return mgr.readDefrostState(2);
    }

    /** 将受检异常原样抛出，不声明 throws。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
        // checked exception; callers write throw sneakyThrow(e) so the branch visibly ends.
        throw (T) thrown;
    }

    // —— SDK 回调 → 中继事件 ——

    private BYDAcDeviceManager.Callback createCallback() {
        // Each SDK callback becomes one event with a fresh payload; JSON errors are logged, not
        // thrown, so no exception reaches the callback's caller. Main and passenger temperature
        // share acTemperatureChanged, told apart by area 1 or 2, and all values are forwarded
        // unchanged.
        return new BYDAcDeviceManager.Callback() {
            @Override
            public void onPowerChanged(boolean on) {
                emit(on ? "acStarted" : "acStoped", null);
            }

            @Override
            public void onTemperatureControlModeChanged(int mode) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("mode", mode);
                    emit("acTemperatureControlModeChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onTemperatureControlModeChanged", t);
                }
            }

            @Override
            public void onCompressorModeChanged(int mode) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("mode", mode);
                    emit("acCompressorModeChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onCompressorModeChanged", t);
                }
            }

            @Override
            public void onControlModeChanged(int mode) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("mode", mode);
                    emit("acControlModeChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onControlModeChanged", t);
                }
            }

            @Override
            public void onWindModeChanged(int mode) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("mode", mode);
                    emit("acWindModeChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onWindModeChanged", t);
                }
            }

            @Override
            public void onWindLevelChanged(int level) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("level", level);
                    emit("acWindLevelChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onWindLevelChanged", t);
                }
            }

            @Override
            public void onVentilationStateChanged(int state) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("state", state);
                    emit("acVentilationStateChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onVentilationStateChanged", t);
                }
            }

            @Override
            public void onCycleModeChanged(int mode) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("mode", mode);
                    emit("acCycleModeChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onCycleModeChanged", t);
                }
            }

            @Override
            public void onDefrostStateChanged(int area, int value) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("area", area);
                    d.put("state", value);
                    emit("acDefrostStateChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onDefrostStateChanged", t);
                }
            }

            @Override
            public void onInteriorTemperatureChanged(int tenths) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("value", tenths);
                    emit("acInteriorTemperatureChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onInteriorTemperatureChanged", t);
                }
            }

            @Override
            public void onOutdoorTemperatureChanged(int tenths) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("value", tenths);
                    emit("acOutdoorTemperatureChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onOutdoorTemperatureChanged", t);
                }
            }

            @Override
            public void onMainTemperatureChanged(int tenths) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("area", 1);
                    d.put("value", tenths);
                    emit("acTemperatureChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onMainTemperatureChanged", t);
                }
            }

            @Override
            public void onPassengerTemperatureChanged(int tenths) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("area", 2);
                    d.put("value", tenths);
                    emit("acTemperatureChanged", d);
                } catch (Throwable t) {
                    Log.e(TAG, "onPassengerTemperatureChanged", t);
                }
            }
        };
    }

    /**
     * Reads broadcaster once; after release it is null, so later events are dropped.
     */
    private void emit(String event, JSONObject payload) {
        EventBroadcaster b = broadcaster;
        if (b != null) b.broadcastEvent(event, payload);
    }
}
