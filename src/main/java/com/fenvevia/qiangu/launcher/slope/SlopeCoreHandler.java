/*
 * Owns one BYDSlopeDeviceManager and exposes it to IPC. init builds a fresh manager and pushes a
 * first reading, heartbeats report readiness, and the getSlope command returns a snapshot read
 * synchronously from the device. The listener is also held here, so it survives re-initialisation
 * and is handed to each new manager.
 */
package com.fenvevia.qiangu.launcher.slope;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LauncherUtils;

/**
 * 坡度 SDK IPC 命令与快照（blocking 调用 {@link BYDSlopeDeviceManager}）。
 */
public final class SlopeCoreHandler {
    private static final String TAG = "SlopeCoreHandler";

    private BYDSlopeDeviceManager deviceManager;
    private BYDSlopeDeviceManager.SlopeChangeListener slopeChangeListener;

    /**
     * Stored even when no manager exists yet, so a listener set before init reaches the manager
     * that init creates.
     */
    public void setSlopeChangeListener(BYDSlopeDeviceManager.SlopeChangeListener listener) {
        this.slopeChangeListener = listener;
        if (deviceManager != null) {
            deviceManager.setSlopeChangeListener(listener);
        }
    }

    public void init(Context context) {
        // Releasing first unregisters any previous manager, so repeated init calls do not leave
        // two managers registered.
        release();
        deviceManager = new BYDSlopeDeviceManager(context, slopeChangeListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "坡度 SDK 未就绪: " + deviceManager.getInitError());
            return;
        }
        // The first reading is sent to the listener directly, because the manager notifies only on
        // pushed changes, not on getSlope() reads.
        int degrees = deviceManager.refreshSlope();
        Log.i(TAG, "坡度 SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                + " getSlope=" + deviceManager.isGetSlopeAvailable() + " degrees=" + degrees);
        if (degrees != Integer.MIN_VALUE && SlopeIpc.isValidDegrees(degrees)) {
            BYDSlopeDeviceManager.SlopeChangeListener l = slopeChangeListener;
            if (l != null) {
                l.onSlopeChanged(degrees);
            }
        }
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    /**
     * slopeReady is always written; the error appears only when a manager exists and has one, and
     * the registration flag only when the manager is ready.
     */
    public void enrichHeartbeat(JSONObject payload) throws JSONException {
        payload.put(SlopeIpc.KEY_READY, isReady());
        if (deviceManager != null) {
            if (deviceManager.getInitError() != null) {
                payload.put(SlopeIpc.KEY_INIT_ERROR, deviceManager.getInitError());
            }
            if (deviceManager.isReady()) {
                payload.put(SlopeIpc.KEY_LISTENER_REGISTERED, deviceManager.isListenerRegistered());
            }
        }
    }

    public JSONObject handleCommand(String cmd, JSONObject req) {
        // Readiness is checked before the command name, so an unknown command on an unready device
        // reports the readiness failure.
        if (deviceManager == null || !deviceManager.isReady()) {
            throw new IllegalStateException("坡度 SDK 未就绪"
                    + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
        }
        if (!SlopeIpc.isSlopeCommand(cmd)) {
            throw new IllegalArgumentException(LauncherUtils.concat("未知坡度命令: ", cmd));
        }
        return buildSnapshotJson();
    }

    public JSONObject buildSnapshotJson() {
        try {
            JSONObject result = new JSONObject();
            if (deviceManager != null && deviceManager.isReady()) {
                int degrees = deviceManager.refreshSlope();
                // The degrees key is left out when no valid reading exists, so callers get an
                // empty object rather than a marker value.
                if (degrees != Integer.MIN_VALUE && SlopeIpc.isValidDegrees(degrees)) {
                    result.put(SlopeIpc.KEY_DEGREES, degrees);
                }
            }
            return result;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
