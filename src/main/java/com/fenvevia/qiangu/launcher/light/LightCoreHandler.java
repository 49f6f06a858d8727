/*
 * Dispatches named light commands to the light device manager and returns the results as JSON
 * snapshots. The handler keeps its own copies of the three listeners, so they survive release()
 * and are reattached whenever init() rebuilds the manager. init() must run before handleCommand,
 * which throws while no manager exists or neither device is ready. Snapshot builders leave a field
 * out instead of guessing, so a missing "on" means the state is unknown or the device is
 * unavailable, and enrichHeartbeat adds the same readiness and state fields to a heartbeat object.
 */
package com.fenvevia.qiangu.launcher.light;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LauncherUtils;

/**
 * 阅读灯 / 日间行车灯 / 近光灯处理器。
 */
public final class LightCoreHandler {

    private static final String TAG = "LightCoreHandler";

    /**
     * Null before init() and after release(); the public methods check it before use.
     */
    private BYDLightDeviceManager deviceManager;
    private BYDLightDeviceManager.ReadingLightListener readingLightListener;
    private BYDLightDeviceManager.DaytimeLightListener daytimeLightListener;
    private BYDLightDeviceManager.HeadlightListener headlightListener;

    public void init(Context context) {
        // Releasing first unregisters any previous manager, so repeated init calls do not leave a
        // second SDK listener registered.
        release();
        deviceManager = new BYDLightDeviceManager(context);
        deviceManager.setReadingLightListener(readingLightListener);
        deviceManager.setDaytimeLightListener(daytimeLightListener);
        deviceManager.setHeadlightListener(headlightListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "灯光 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            // The refresh calls here also prime caches: refreshDaytimeLightOn stores the raw
            // daytime state and refreshHeadlightOn re-reads the low beam.
            Log.i(TAG, "灯光 SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                    + " readingOn=" + deviceManager.refreshReadingLightOn()
                    + " headlightOn=" + deviceManager.refreshHeadlightOn()
                    + " daytimeOn=" + deviceManager.refreshDaytimeLightOn());
            // Initial state is pushed with fromEvent=false only when the light device works; the
            // reading light is skipped because its state is unknown until a set succeeds.
            if (deviceManager.isLightDeviceReady()) {
                notifyHeadlightState(deviceManager.isHeadlightOn(), false);
                notifyDaytimeState(deviceManager.isDaytimeLightOn(), false);
            }
        }
    }

    public void setReadingLightListener(BYDLightDeviceManager.ReadingLightListener listener) {
        this.readingLightListener = listener;
        if (deviceManager != null) {
            deviceManager.setReadingLightListener(listener);
        }
    }

    public void setDaytimeLightListener(BYDLightDeviceManager.DaytimeLightListener listener) {
        this.daytimeLightListener = listener;
        if (deviceManager != null) {
            deviceManager.setDaytimeLightListener(listener);
        }
    }

    public void setHeadlightListener(BYDLightDeviceManager.HeadlightListener listener) {
        this.headlightListener = listener;
        if (deviceManager != null) {
            deviceManager.setHeadlightListener(listener);
        }
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    /**
     * Each action first checks the device it needs, throwing IllegalStateException when that
     * device is missing and IllegalArgumentException for an unknown action name.
     */
    public JSONObject handleCommand(String action, JSONObject params) {
        if (deviceManager == null || !deviceManager.isReady()) {
            throw new IllegalStateException("灯光 SDK 未就绪"
                    + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
        }
        if ("getReadingLightState".equals(action)) {
            if (!deviceManager.isReadingLightReady()) {
                throw new IllegalStateException("室内灯 Setting 未就绪");
            }
            return buildReadingSnapshotJson();
        }
        if ("setReadingLightState".equals(action)) {
            if (!deviceManager.isReadingLightReady()) {
                throw new IllegalStateException("室内灯 Setting 未就绪");
            }
            // A null params object or a missing "on" key means off, so an empty request switches
            // the light off.
            boolean on = params != null && params.optBoolean("on", false);
            if (!deviceManager.setReadingLightOn(on)) {
                throw new IllegalStateException("设置阅读灯失败");
            }
            // The reply is built from the cache just set and is marked trusted.
            return buildReadingSnapshotJson(deviceManager.isReadingLightOn());
        }
        if ("getHeadlightState".equals(action)) {
            if (!deviceManager.isLightDeviceReady()) {
                throw new IllegalStateException("灯光设备未就绪");
            }
            return buildHeadlightSnapshotJson();
        }
        if ("getDaytimeLightState".equals(action)) {
            if (!deviceManager.isLightDeviceReady()) {
                throw new IllegalStateException("灯光设备未就绪");
            }
            JSONObject json = buildDaytimeSnapshotJson();
            Log.d(TAG, "GET_DAYTIME_LIGHT on=" + json.optBoolean("on", false)
                    + " raw=" + json.opt("raw"));
            return json;
        }
        if ("setDaytimeLightState".equals(action)) {
            if (!deviceManager.isLightDeviceReady()) {
                throw new IllegalStateException("灯光设备未就绪");
            }
            boolean on = params != null && params.optBoolean("on", false);
            if (!deviceManager.setDaytimeLightOn(on)) {
                throw new IllegalStateException("设置日行灯失败");
            }
            // setDaytimeLightOn does not notify, so the listener is told here; the reply carries
            // no raw value.
            notifyDaytimeState(on, false);
            return buildDaytimeSnapshotJson(on);
        }
        throw new IllegalArgumentException(LauncherUtils.concat("未知灯光命令: ", action));
    }

    private JSONObject buildReadingSnapshotJson(boolean on) {
        try {
            JSONObject json = new JSONObject();
            json.put("on", on);
            json.put("trusted", true);
            json.put("lightType", 0);
            return json;
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw statement only satisfies the compiler, and a
            // checked JSONException escapes unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns an empty object when the setting device is missing or no set has succeeded yet,
     * since the reading light state cannot be read back.
     */
    public JSONObject buildReadingSnapshotJson() {
        try {
            JSONObject json = new JSONObject();
            if (deviceManager == null || !deviceManager.isReadingLightReady()) {
                return json;
            }
            if (!deviceManager.isReadingStateTrusted()) {
                return json;
            }
            json.put("on", deviceManager.isReadingLightOn());
            json.put("trusted", true);
            json.put("lightType", 0);
            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private JSONObject buildHeadlightSnapshotJson(boolean on) {
        try {
            JSONObject json = new JSONObject();
            if (deviceManager != null && deviceManager.isLightDeviceReady()) {
                json.put("on", on);
            }
            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Queries the device on every call; when the light device is unavailable the result is an
     * empty object.
     */
    public JSONObject buildHeadlightSnapshotJson() {
        boolean on = deviceManager != null && deviceManager.isLightDeviceReady()
                && deviceManager.refreshHeadlightOn();
        return buildHeadlightSnapshotJson(on);
    }

    private JSONObject buildDaytimeSnapshotJson(boolean on) {
        return buildDaytimeSnapshotJson(on, Integer.MIN_VALUE);
    }

    private JSONObject buildDaytimeSnapshotJson(boolean on, int rawState) {
        try {
            JSONObject json = new JSONObject();
            if (deviceManager != null && deviceManager.isLightDeviceReady()) {
                json.put("on", on);
                if (rawState != Integer.MIN_VALUE) {
                    json.put("raw", rawState);
                }
            }
            return json;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A device state of 1 gives {"on":true,"raw":1} and 2 gives on=false with raw 2; when no raw
     * value is known, "on" comes from refreshDaytimeLightOn, which queries again, and "raw" is
     * left out.
     */
    public JSONObject buildDaytimeSnapshotJson() {
        if (deviceManager == null || !deviceManager.isLightDeviceReady()) {
            return buildDaytimeSnapshotJson(false, Integer.MIN_VALUE);
        }
        int rawState = deviceManager.readDaytimeLightState();
        boolean on = rawState != Integer.MIN_VALUE
                ? DaytimeLightValues.isOn(rawState)
                : deviceManager.refreshDaytimeLightOn();
        return buildDaytimeSnapshotJson(on, rawState);
    }

    /**
     * Unlike the manager's notify helpers, these take the value explicitly and stay silent unless
     * the light device is ready.
     */
    private void notifyHeadlightState(boolean on, boolean fromEvent) {
        BYDLightDeviceManager.HeadlightListener listener = headlightListener;
        if (listener == null || deviceManager == null || !deviceManager.isLightDeviceReady()) {
            return;
        }
        listener.onHeadlightChanged(on, fromEvent);
    }

    private void notifyDaytimeState(boolean on, boolean fromEvent) {
        BYDLightDeviceManager.DaytimeLightListener listener = daytimeLightListener;
        if (listener == null || deviceManager == null || !deviceManager.isLightDeviceReady()) {
            return;
        }
        listener.onDaytimeLightChanged(on, fromEvent);
    }

    /**
     * lightReady is written first; the other fields appear only when a manager exists, and
     * readingLightOn only once the reading state is trusted. isDaytimeLightOn may query the device
     * when its cache is empty.
     */
    public void enrichHeartbeat(JSONObject beat) throws JSONException {
        beat.put("lightReady", isReady());
        if (deviceManager == null) {
            return;
        }
        if (deviceManager.getInitError() != null) {
            beat.put("lightInitError", deviceManager.getInitError());
        }
        if (deviceManager.isReady()) {
            beat.put("lightListenerRegistered", deviceManager.isListenerRegistered());
            if (deviceManager.isReadingLightReady() && deviceManager.isReadingStateTrusted()) {
                beat.put("readingLightOn", deviceManager.isReadingLightOn());
            }
            beat.put("daytimeLightOn", deviceManager.isDaytimeLightOn());
        }
    }

    /** Rethrows the original throwable (e.g. JSONException) without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
