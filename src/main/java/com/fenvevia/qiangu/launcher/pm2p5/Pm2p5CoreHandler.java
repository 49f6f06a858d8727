/*
 * Serves PM2.5 commands and heartbeat fields on top of one BYDPm2p5DeviceManager. init releases
 * any previous manager and builds a new one with the stored listener. setValueChangeListener keeps
 * the listener so it survives re-init, and also applies it to the live manager. handleCommand
 * requires readiness and the one known command, then returns a fresh snapshot.
 */
package com.fenvevia.qiangu.launcher.pm2p5;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PM2.5 传感器命令处理器。
 * 读值 {@code getPm2p5Value}；变化由监听器经 {@link #setValueChangeListener} 回调推送。
 */
public final class Pm2p5CoreHandler {

    private static final String TAG = "Pm2p5CoreHandler";

    /**
     * Null before init and after release.
     */
    private BYDPm2p5DeviceManager deviceManager;
    private BYDPm2p5DeviceManager.ValueChangeListener valueChangeListener;

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    /** 构建当前 PM2.5 快照 JSON */
    public JSONObject buildSnapshotJson() {
        try {
            JSONObject root = new JSONObject();
            // A side with no valid value is omitted. If the handler is not ready, the result is an
            // empty object.
            if (deviceManager != null && deviceManager.isReady()) {
                int[] v = deviceManager.refreshValues();
                if (v[0] != Integer.MIN_VALUE) {
                    root.put(Pm2p5Ipc.KEY_INDOOR, v[0]);
                }
                if (v[1] != Integer.MIN_VALUE) {
                    root.put(Pm2p5Ipc.KEY_OUTDOOR, v[1]);
                }
            }
            return root;
        } catch (JSONException e) {
            // Only put can raise JSONException here. It is rethrown unchanged but unchecked, so
            // the method declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    /** 在心跳 payload 中补充 PM2.5 状态字段 */
    public void enrichHeartbeat(JSONObject p) throws JSONException {
        // pm2p5Ready is always written. The init error is added only when present, and the
        // listener flag only when ready.
        p.put(Pm2p5Ipc.KEY_READY, isReady());
        if (deviceManager != null) {
            if (deviceManager.getInitError() != null) {
                p.put(Pm2p5Ipc.KEY_INIT_ERROR, deviceManager.getInitError());
            }
            if (deviceManager.isReady()) {
                p.put(Pm2p5Ipc.KEY_LISTENER_REGISTERED, deviceManager.isListenerRegistered());
            }
        }
    }

    public void init(Context context) {
        // Releasing first unregisters the old manager's listener before it is replaced.
        release();
        deviceManager = new BYDPm2p5DeviceManager(context, valueChangeListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "PM2.5 SDK 未就绪: " + deviceManager.getInitError());
            return;
        }
        // This read fills the caches at startup and logs the initial values.
        int[] v = deviceManager.refreshValues();
        Log.i(TAG, "PM2.5 SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                + " indoor=" + v[0] + " outdoor=" + v[1]);
    }

    public void setValueChangeListener(BYDPm2p5DeviceManager.ValueChangeListener listener) {
        this.valueChangeListener = listener;
        if (deviceManager != null) {
            deviceManager.setValueChangeListener(listener);
        }
    }

    public JSONObject handleCommand(String cmd, JSONObject args) {
        // Readiness is checked before the command name, so an unready handler throws
        // IllegalStateException even for an unknown command.
        if (!isReady()) {
            throw new IllegalStateException("PM2.5 SDK 未就绪"
                    + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
        }
        if (!Pm2p5Ipc.CMD_GET_PM25.equals(cmd)) {
            throw new IllegalArgumentException("未知 PM2.5 命令: " + cmd);
        }
        return buildSnapshotJson();
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    /** 不声明即抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the original checked exception propagates
        // as is. The RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
