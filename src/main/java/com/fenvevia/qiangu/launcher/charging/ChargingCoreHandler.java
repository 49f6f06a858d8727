/*
 * Owns at most one device manager and exposes it to IPC. init replaces any earlier manager,
 * reattaches the stored wireless listener, primes the SoC cache and pushes an initial wireless
 * state. handleCommand serves the get and set wireless commands and returns JSON snapshots.
 * enrichHeartbeat adds readiness, the init error and the cached state to a heartbeat object. The
 * wireless listener is stored here so it survives a re-init; the SoC listener is only forwarded,
 * so it has to be set again after each init.
 */
package com.fenvevia.qiangu.launcher.charging;

import app.log.LogHelper;

import android.content.Context;
import android.util.Log;

import app.util.LauncherUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChargingCoreHandler {
    private static final String TAG = "ChargingCoreHandler";

    private BYDChargingDeviceManager deviceManager;
    /**
     * Kept separately from the manager so init can hand it to each new manager.
     */
    private BYDChargingDeviceManager.WirelessChargingListener wirelessChargingListener;

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public void init(Context appContext) {
        // Releasing first makes sure the old manager unregisters from the device before a new one
        // registers.
        release();
        deviceManager = new BYDChargingDeviceManager(appContext);
        deviceManager.setWirelessChargingListener(wirelessChargingListener);
        if (deviceManager.isReady()) {
            deviceManager.refreshSocSaveMode();
        }
        if (!deviceManager.isReady()) {
            Log.w(TAG, "Charging SDK 未就绪: " + deviceManager.getInitError());
        } else {
            // getSocSaveMode reads the cache primed just above, while getWirelessChargingState
            // queries the device itself if its cache is still unknown.
            Log.i(TAG, "Charging SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                    + " socMode=" + deviceManager.getSocSaveMode()
                    + " wireless=" + deviceManager.getWirelessChargingState());
            // Forces a fresh read and pushes it as a non-callback notification, so subscribers get
            // a starting state without waiting for a device event.
            notifyWireless(deviceManager.refreshWirelessChargingState(), false);
        }
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    public void setWirelessChargingListener(BYDChargingDeviceManager.WirelessChargingListener listener) {
        this.wirelessChargingListener = listener;
        if (deviceManager != null) {
            deviceManager.setWirelessChargingListener(listener);
        }
    }

    /**
     * The listener is dropped if no manager exists yet, and it is not carried over to the manager
     * created by a later init.
     */
    public void setSocSaveModeListener(BYDChargingDeviceManager.SocSaveModeListener listener) {
        if (deviceManager != null) {
            deviceManager.setSocSaveModeListener(listener);
        }
    }

    public boolean setSocSaveMode(int mode) {
        if (deviceManager != null && deviceManager.isReady()) {
            return deviceManager.setSocSaveMode(mode);
        }
        return false;
    }

    public int refreshSocSaveMode() {
        if (deviceManager != null && deviceManager.isReady()) {
            return deviceManager.refreshSocSaveMode();
        }
        return Integer.MIN_VALUE;
    }

    public JSONObject handleCommand(String cmd, JSONObject payload) {
        try {
            // The message adds the manager's init error when there is one, for example "Charging
            // SDK 未就绪: getInstance 返回 null".
            if (deviceManager == null || !deviceManager.isReady()) {
                String initMsg = deviceManager != null ? ": " + deviceManager.getInitError() : "";
                throw new IllegalStateException("Charging SDK 未就绪" + initMsg);
            }
            if (ChargingIpc.CMD_GET_WIRELESS_CHARGING.equals(cmd)) {
                return buildWirelessSnapshotJson();
            } else if (ChargingIpc.CMD_SET_WIRELESS_CHARGING.equals(cmd)) {
                int state;
                // A numeric state key takes priority over the on flag. {"on":true} maps to 1,
                // while a null payload or a missing flag maps to OFF (2). A non-numeric state
                // makes getInt throw a JSONException, which is rethrown unchanged.
                if (payload != null && payload.has(ChargingIpc.KEY_STATE)) {
                    state = payload.getInt(ChargingIpc.KEY_STATE);
                } else {
                    state = ChargingValues.stateForOn(payload != null && payload.optBoolean(ChargingIpc.KEY_ON, false));
                }
                if (!deviceManager.setWirelessChargingState(state)) {
                    throw new IllegalStateException(LogHelper.formatWithInt(state, "设置无线充电失败 state="));
                }
                // The listener and the reply both use the value that was written, without reading
                // it back from the device.
                int normalized = ChargingValues.normalizeState(state);
                notifyWireless(normalized, false);
                return buildWirelessSnapshotJson(normalized);
            } else {
                throw new IllegalArgumentException(LauncherUtils.concat("未知无线充电命令: ", cmd));
            }
        } catch (Throwable t) {
            // Every error, checked or not, reaches the caller as the original Throwable rather
            // than wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * 无线充电状态快照，读取设备最新状态。
     */
    public JSONObject buildWirelessSnapshotJson() throws JSONException {
        // Refreshes on every call, so a get command reports the device's current value rather than
        // the cache.
        int wireless = deviceManager != null
                ? deviceManager.refreshWirelessChargingState()
                : Integer.MIN_VALUE;
        return buildWirelessSnapshotJson(wireless);
    }

    private JSONObject buildWirelessSnapshotJson(int wireless) throws JSONException {
        JSONObject out = new JSONObject();
        // Produces an empty object when the manager is not ready or the state is unknown, so
        // callers must check for the keys.
        if (deviceManager != null && deviceManager.isReady() && wireless != Integer.MIN_VALUE) {
            int normalized = ChargingValues.normalizeState(wireless);
            out.put(ChargingIpc.KEY_STATE, normalized);
            out.put(ChargingIpc.KEY_ON, ChargingValues.isOn(normalized));
        }
        return out;
    }

    private void notifyWireless(int state, boolean fromCallback) {
        // Nothing is sent without a listener, before the manager is ready, or for the MIN_VALUE
        // sentinel, which normalizeState would otherwise turn into OFF.
        if (wirelessChargingListener != null && isReady() && state != Integer.MIN_VALUE) {
            wirelessChargingListener.onWirelessChargingChanged(
                    ChargingValues.normalizeState(state),
                    fromCallback);
        }
    }

    /**
     * The ready flag is always written. The error and listener fields appear only when a manager
     * exists, and wirelessChargingState is the cached value, which may trigger one device read or
     * be MIN_VALUE.
     */
    public void enrichHeartbeat(JSONObject out) throws JSONException {
        out.put(ChargingIpc.KEY_READY, isReady());
        if (deviceManager != null) {
            if (deviceManager.getInitError() != null) {
                out.put(ChargingIpc.KEY_INIT_ERROR,
                        deviceManager.getInitError());
            }
            if (deviceManager.isReady()) {
                out.put(ChargingIpc.KEY_LISTENER_REGISTERED,
                        deviceManager.isListenerRegistered());
                out.put("wirelessChargingState", deviceManager.getWirelessChargingState());
            }
        }
    }

    // 原样抛出受检异常，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is never checked at runtime, and T is inferred as
        // RuntimeException at the call site. The declared return type only exists so that callers
        // can write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
