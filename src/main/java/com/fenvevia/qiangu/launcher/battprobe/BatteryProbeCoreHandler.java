/*
 * Handles battery-probe commands. init gets the shared reader, and handleCommand accepts only the
 * get command, returning a full snapshot or a single part depending on params. releaseAll drops
 * the shared reader. Snapshot and command calls made before init or after releaseAll return empty
 * JSON.
 */
package com.fenvevia.qiangu.launcher.battprobe;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电池探针命令处理。
 */
public final class BatteryProbeCoreHandler {

    private static final String TAG = "BattProbeCore";

    private BYDBatteryProbeReader reader;

    public void init(Context ctx) {
        reader = BYDBatteryProbeReader.getOrCreate(ctx);
        android.util.Log.i(TAG, "电池探针模块已初始化"
                + (reader.getInitError() != null ? " SDK提示=" + reader.getInitError() : ""));
    }

    public boolean isReady() {
        return reader != null;
    }

    public void releaseAll() {
        BYDBatteryProbeReader.releaseSingleton();
        reader = null;
    }

    public void enrichHeartbeat(JSONObject state) throws JSONException {
        // Readiness only reflects whether this handler holds a reader, not whether the SDK is
        // available.
        state.put(BatteryProbeIpc.KEY_READY, isReady());
    }

    public JSONObject buildSnapshotJson() {
        if (reader == null) return new JSONObject();
        return reader.readSnapshot();
    }

    /**
     * An unknown action throws even before the reader check, and an unknown part name lets
     * readPart's IllegalArgumentException propagate. An absent or empty part gives the full
     * snapshot. The log line is written only when the result carries logZh.
     */
    public JSONObject handleCommand(String action, JSONObject params) {
        if (!BatteryProbeIpc.isBatteryProbeCommand(action)) {
            throw new IllegalArgumentException("未知命令: " + action);
        }
        if (reader == null) return new JSONObject();
        String part = params != null ? params.optString(BatteryProbeIpc.KEY_PART, "") : "";
        JSONObject result;
        if (part == null || part.isEmpty()) {
            result = reader.readSnapshot();
        } else {
            result = reader.readPart(part);
        }
        String logZh = result.optString(BatteryProbeIpc.KEY_LOG_ZH, "");
        if (!logZh.isEmpty()) {
            android.util.Log.i(TAG, "[命令" + (part.isEmpty() ? "" : "/" + part) + "] " + logZh);
        }
        return result;
    }
}
