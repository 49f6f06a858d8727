/*
 * Owns a BYDGearboxDeviceManager and answers gear queries using the GearboxIpc keys. init
 * recreates the manager, first releasing any old one, and attaches the listener stored by
 * setStateListener, so the listener may be set before or after init. The snapshot and heartbeat
 * builders add fields only when the SDK is ready. handleCommand throws when the SDK is not ready
 * or the command is unknown. The park brake value prefers the EPB mapping and falls back to the
 * raw switch.
 */
package com.fenvevia.qiangu.launcher.gearbox;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 档位域统一处理。
 */
public final class GearboxCoreHandler {

    private static final String TAG = "GearboxCoreHandler";

    private BYDGearboxDeviceManager deviceManager;
    private BYDGearboxDeviceManager.StateListener stateListener;

    /**
     * Kept in a field so that a later init can attach it to the new manager.
     */
    public void setStateListener(BYDGearboxDeviceManager.StateListener listener) {
        stateListener = listener;
        if (deviceManager != null) {
            deviceManager.setStateListener(listener);
        }
    }

    public void init(Context appContext) {
        // Releasing first unregisters the old manager before a new one registers, so two managers
        // never both forward callbacks.
        release();
        deviceManager = new BYDGearboxDeviceManager(appContext);
        deviceManager.setStateListener(stateListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "档位 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            Log.i(TAG, "档位 SDK 已初始化 gear=" + deviceManager.getCurrentGear()
                    + " park=" + deviceManager.getParkBrakeSwitch()
                    + " epb=" + deviceManager.getEpbState()
                    + " listener=" + deviceManager.isListenerRegistered());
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
     * Requires a non-null deviceManager; every caller checks readiness first. Example: EPB 3 gives
     * 1, EPB 1 gives 0, and EPB -1 falls back to getParkBrakeSwitch.
     */
    private int resolveParkBrake() {
        int fromEpb = GearboxValues.parkBrakeFromEpb(deviceManager.getEpbState());
        if (fromEpb >= 0) {
            return fromEpb;
        }
        return deviceManager.getParkBrakeSwitch();
    }

    public JSONObject buildGearSnapshotJson() throws JSONException {
        JSONObject data = new JSONObject();
        // When the SDK is not ready, an empty object is returned rather than an error.
        if (deviceManager != null && deviceManager.isReady()) {
            data.put(GearboxIpc.KEY_GEAR, deviceManager.getCurrentGear());
            data.put(GearboxIpc.KEY_FROM_CALLBACK, false);
        }
        return data;
    }

    public JSONObject buildParkBrakeSnapshotJson() throws JSONException {
        JSONObject data = new JSONObject();
        if (deviceManager != null && deviceManager.isReady()) {
            data.put(GearboxIpc.KEY_PARK_BRAKE, resolveParkBrake());
            data.put(GearboxIpc.KEY_FROM_CALLBACK, false);
        }
        return data;
    }

    /** 为心跳附加档位字段 */
    public void enrichHeartbeat(JSONObject payload) throws JSONException {
        // The ready flag is always written, even when the gear fields are left out.
        payload.put(GearboxIpc.KEY_READY, isReady());
        if (deviceManager == null || !deviceManager.isReady()) {
            return;
        }
        payload.put(GearboxIpc.KEY_GEAR, deviceManager.getCurrentGear());
        payload.put(GearboxIpc.KEY_PARK_BRAKE, resolveParkBrake());
    }

    /**
     * Example: "getParkBrakeSwitch" with EPB state 1 returns {"parkBrake":0}. Any other name
     * outside the two commands throws IllegalArgumentException.
     */
    public JSONObject handleCommand(String command, JSONObject body) {
        try {
            if (deviceManager == null || !deviceManager.isReady()) {
                throw new IllegalStateException("档位 SDK 未就绪"
                        + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
            }
            JSONObject data = new JSONObject();
            if (GearboxIpc.CMD_GET_CURRENT_GEAR.equals(command)) {
                data.put(GearboxIpc.KEY_GEAR, deviceManager.getCurrentGear());
            } else if (GearboxIpc.CMD_GET_PARK_BRAKE.equals(command)) {
                data.put(GearboxIpc.KEY_PARK_BRAKE, resolveParkBrake());
            } else {
                throw new IllegalArgumentException("未知档位命令: " + command);
            }
            return data;
        } catch (JSONException e) {
            // Rethrows the checked JSONException unchanged without declaring it. The throw keyword
            // only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    // 不声明 throws，原样抛出 JSONException
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates as is.
        throw (T) thrown;
    }
}
