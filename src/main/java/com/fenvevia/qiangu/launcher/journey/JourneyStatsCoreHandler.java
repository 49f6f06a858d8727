/*
 * Keeps a device manager and a change listener, and serves journey stats from that manager in
 * three ways: answering the get command, adding fields to a heartbeat, and pushing values to the
 * listener. `init` gets or reuses the manager, hands it the stored listener, and, once the manager
 * is ready, pushes the current value at once. Call `setChangeListener` before `init` so the
 * listener reaches a newly created manager. Every public path checks both that the manager exists
 * and that it is ready. `release` only drops the reference, while `releaseAll` also releases the
 * shared manager.
 */
package com.fenvevia.qiangu.launcher.journey;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** 行程统计 SDK 的命令处理、心跳补充与变化通知 */
public final class JourneyStatsCoreHandler {

    private static final String TAG = "JourneyStatsCoreHandler";

    /**
     * Null until `init` and again after `release`; may hold a manager that is not ready when
     * initialisation failed.
     */
    private BYDJourneyStatsDeviceManager deviceManager;
    /**
     * Stored here so that `init` can pass it to a manager created later.
     */
    private BYDJourneyStatsDeviceManager.ChangeListener changeListener;

    /**
     * Copies only the nine data keys that are present in `source`, so any other keys in the
     * manager's JSON never reach the heartbeat. A non-numeric value makes `getDouble`/`getInt`
     * throw `JSONException`, which propagates to `enrichHeartbeat`'s caller.
     */
    private static void copyFields(JSONObject target, JSONObject source) throws JSONException {
        if (source.has(JourneyStatsIpc.KEY_JOURNEY_MILEAGE_KM)) {
            target.put(JourneyStatsIpc.KEY_JOURNEY_MILEAGE_KM, source.getDouble(JourneyStatsIpc.KEY_JOURNEY_MILEAGE_KM));
        }
        if (source.has(JourneyStatsIpc.KEY_JOURNEY_TIME_HOURS)) {
            target.put(JourneyStatsIpc.KEY_JOURNEY_TIME_HOURS, source.getDouble(JourneyStatsIpc.KEY_JOURNEY_TIME_HOURS));
        }
        if (source.has(JourneyStatsIpc.KEY_FUEL_PHM)) {
            target.put(JourneyStatsIpc.KEY_FUEL_PHM, source.getDouble(JourneyStatsIpc.KEY_FUEL_PHM));
        }
        if (source.has(JourneyStatsIpc.KEY_ELEC_PHM)) {
            target.put(JourneyStatsIpc.KEY_ELEC_PHM, source.getDouble(JourneyStatsIpc.KEY_ELEC_PHM));
        }
        if (source.has(JourneyStatsIpc.KEY_ELEC_PERCENT)) {
            target.put(JourneyStatsIpc.KEY_ELEC_PERCENT, source.getInt(JourneyStatsIpc.KEY_ELEC_PERCENT));
        }
        if (source.has(JourneyStatsIpc.KEY_FUEL_PERCENT)) {
            target.put(JourneyStatsIpc.KEY_FUEL_PERCENT, source.getInt(JourneyStatsIpc.KEY_FUEL_PERCENT));
        }
        if (source.has(JourneyStatsIpc.KEY_ELEC_RANGE_KM)) {
            target.put(JourneyStatsIpc.KEY_ELEC_RANGE_KM, source.getInt(JourneyStatsIpc.KEY_ELEC_RANGE_KM));
        }
        if (source.has(JourneyStatsIpc.KEY_FUEL_RANGE_KM)) {
            target.put(JourneyStatsIpc.KEY_FUEL_RANGE_KM, source.getInt(JourneyStatsIpc.KEY_FUEL_RANGE_KM));
        }
        if (source.has(JourneyStatsIpc.KEY_DIRECTION)) {
            target.put(JourneyStatsIpc.KEY_DIRECTION, source.getInt(JourneyStatsIpc.KEY_DIRECTION));
        }
    }

    private void notifyCurrentValue() {
        // Pushes nothing without a listener or a ready manager; an empty snapshot is also not
        // pushed.
        if (changeListener == null || deviceManager == null || !deviceManager.isReady()) {
            return;
        }
        JSONObject snapshot = deviceManager.buildJson();
        if (snapshot.length() > 0) {
            changeListener.onJourneyStatsChanged(snapshot);
        }
    }

    public JSONObject buildSnapshotJson() {
        // Returns an empty object rather than null, so callers can test `length()`.
        if (deviceManager == null || !deviceManager.isReady()) {
            return new JSONObject();
        }
        return deviceManager.readSync();
    }

    public void enrichHeartbeat(JSONObject hb) throws JSONException {
        // The ready flag is always written, so before `init` the heartbeat gets just
        // `journeyStatsReady` set to false.
        hb.put(JourneyStatsIpc.KEY_READY, isReady());
        if (deviceManager != null && deviceManager.isReady()) {
            hb.put(JourneyStatsIpc.KEY_INSTRUMENT_LISTENER, deviceManager.isInstrumentListenerRegistered());
            hb.put(JourneyStatsIpc.KEY_STATISTIC_LISTENER, deviceManager.isStatisticListenerRegistered());
            copyFields(hb, deviceManager.buildJson());
        }
    }

    public JSONObject handleCommand(String cmd, JSONObject req) {
        // Readiness is checked before the command name, so an unknown command sent to a manager
        // that is not ready reports "not ready".
        if (deviceManager == null || !deviceManager.isReady()) {
            throw new IllegalStateException("行程统计 SDK 未就绪"
                    + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
        }
        if (!JourneyStatsIpc.CMD_GET.equals(cmd)) {
            throw new IllegalArgumentException("未知行程命令: " + cmd);
        }
        JSONObject out = deviceManager.readSync();
        // An empty read is an error, so the file and the caller only ever see non-empty data.
        if (out.length() <= 0) {
            throw new IllegalStateException("暂无有效行程数据");
        }
        // The write adds a `ts` field and swallows its own failures, so the reply does not depend
        // on whether the file was written.
        JourneyStatsSnapshotFile.write(out);
        Log.i(TAG, "getJourneyStats " + out);
        return out;
    }

    public void init(Context context) {
        BYDJourneyStatsDeviceManager existing = deviceManager;
        // A ready manager is reused and only rebound to the current listener, then the current
        // value is pushed.
        if (existing != null && existing.isReady()) {
            existing.setChangeListener(changeListener);
            Log.i(TAG, "SDK 已就绪，复用实例");
            notifyCurrentValue();
            return;
        }
        deviceManager = BYDJourneyStatsDeviceManager.getOrCreate(context, changeListener);
        // On failure the manager that is not ready is kept, so `handleCommand` can report its init
        // error.
        if (!deviceManager.isReady()) {
            Log.w(TAG, "SDK 未就绪: " + deviceManager.getInitError());
            return;
        }
        Log.i(TAG, "SDK 已初始化");
        notifyCurrentValue();
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public void release() {
        // Leaves the listener field set, so a later `init` passes it on again.
        deviceManager = null;
    }

    /** 释放本实例并释放 SDK 单例 */
    public void releaseAll() {
        release();
        // The local reference is dropped before the shared manager is released.
        BYDJourneyStatsDeviceManager.releaseSingleton();
    }

    public void setChangeListener(BYDJourneyStatsDeviceManager.ChangeListener listener) {
        // Stored even without a manager; forwarded at once to any existing manager, ready or not.
        changeListener = listener;
        if (deviceManager != null) {
            deviceManager.setChangeListener(listener);
        }
    }
}
