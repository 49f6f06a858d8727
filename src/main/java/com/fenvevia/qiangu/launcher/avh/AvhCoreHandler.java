/*
 * Puts a JSON command and heartbeat interface in front of an optional device manager. init creates
 * the manager and gives it the stored listener, buildSnapshotJson and enrichHeartbeat read its
 * merged state and diagnostics, and release tears it down. The listener lives in its own field, so
 * it survives a re-init. Each read path treats a null manager as not built and returns empty, zero
 * or false values. handleCommand throws instead.
 */
package com.fenvevia.qiangu.launcher.avh;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LauncherUtils;

/**
 * 自动驻车（AVH）JSON-IPC 处理；{@link BYDAvhDeviceManager} 仅经本类访问。
 * <h2>命令（同步为主）</h2>
 * <ul>
 *   <li>{@code getAvhState} — 回传快照字段（{@link #buildSnapshotJson()}）</li>
 * </ul>
 * <h2>事件（经 {@link AvhCoreNotifications.Broadcaster} 推宿主）</h2>
 * <ul>
 *   <li>{@code avhStateChanged} — 状态变化时推送 {@code state}/{@code high}/{@code feature} 等</li>
 * </ul>
 */
public final class AvhCoreHandler {

    private BYDAvhDeviceManager deviceManager;

    private BYDAvhDeviceManager.StateListener stateListener;

    /**
     * 状态快照（含 {@code avh*} 诊断键）；设备未建好时返回空对象。
     */
    public JSONObject buildSnapshotJson()
            throws JSONException {
        final JSONObject root = new JSONObject();
        // The field is read once, so the null check and the later calls use the same instance even
        // if release runs in between.
        final BYDAvhDeviceManager mgr = deviceManager;
        if (mgr == null) {
            return root;
        }
        final BYDAvhDeviceManager.AvhSnapshot snap = mgr.readAvhSnapshot();
        root.put(AvhIpc.KEY_STATE, snap.state);
        root.put(AvhIpc.KEY_HIGH, snap.high);
        root.put(AvhIpc.KEY_FEATURE, snap.feature);
        // A snapshot read on demand is always marked as not from a callback. AvhCoreNotifications
        // overwrites this key on pushed events.
        root.put(AvhIpc.KEY_FROM_CALLBACK, false);
        root.put(AvhIpc.KEY_API_VERSION, getApiVersion());
        root.put(AvhIpc.KEY_READY, isReady());
        root.put(AvhIpc.KEY_LISTENER, mgr.isListenerRegistered());
        root.put(AvhIpc.KEY_REGISTER, mgr.getRegisterMode());
        final String err = mgr.getInitError();
        // getInitError is non-null only when the device could not be obtained, so a healthy
        // manager's snapshot has no error key.
        if (err != null) {
            root.put(AvhIpc.KEY_INIT_ERROR, err);
        }
        return root;
    }

    /**
     * 向既有 JSON 对象追加 AVH 诊断键；设备已建好时另追加 {@code state}/{@code high}/{@code feature}
     * 与监听注册信息。
     */
    public void enrichHeartbeat(final JSONObject out)
            throws JSONException {
        // These two keys are written even with no manager, as 0 and false, so heartbeat readers
        // always find them.
        out.put(AvhIpc.KEY_API_VERSION, getApiVersion());
        out.put(AvhIpc.KEY_READY, isReady());
        final BYDAvhDeviceManager mgr = deviceManager;
        if (mgr != null) {
            final String err = mgr.getInitError();
            if (err != null) {
                out.put(AvhIpc.KEY_INIT_ERROR, err);
            }
            final BYDAvhDeviceManager.AvhSnapshot snap = mgr.readAvhSnapshot();
            out.put(AvhIpc.KEY_STATE, snap.state);
            out.put(AvhIpc.KEY_HIGH, snap.high);
            out.put(AvhIpc.KEY_FEATURE, snap.feature);
            out.put(AvhIpc.KEY_LISTENER, mgr.isListenerRegistered());
            out.put(AvhIpc.KEY_REGISTER, mgr.getRegisterMode());
        }
    }

    public int getApiVersion() {
        // Zero means no manager exists. Otherwise this returns the contract version constant.
        return deviceManager != null ? AvhIpc.CORE_API_VERSION : 0;
    }

    public String getInitError() {
        final BYDAvhDeviceManager mgr = deviceManager;
        // The manager's own getInitError returns null when healthy. This method instead returns a
        // text when there is no manager.
        return mgr != null ? mgr.getInitError() : "handler null";
    }

    /**
     * @param cmd    {@code getAvhState}
     * @param params 当前无入参
     */
    public JSONObject handleCommand(final String cmd, final JSONObject params)
            throws JSONException {
        // Commands fail fast before init or after release, instead of returning the empty object
        // that buildSnapshotJson would give.
        if (deviceManager == null) {
            throw new IllegalStateException("自动驻车设备还没建好");
        }
        if (AvhIpc.CMD_GET_STATE.equals(cmd)) {
            return buildSnapshotJson();
        }
        throw new IllegalArgumentException(LauncherUtils.concat("未知 AVH 命令: ", cmd));
    }

    public void init(final Context context) {
        // Releasing first stops the previous manager's poll thread and listener before a new
        // manager is made, so calling init twice does not leave the old one running.
        release();
        deviceManager = new BYDAvhDeviceManager(context);
        // Re-applies the listener stored by setStateListener, so the listener may be set before
        // init.
        deviceManager.setStateListener(stateListener);
    }

    public boolean isReady() {
        final BYDAvhDeviceManager mgr = deviceManager;
        return mgr != null && mgr.isAvailable();
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    public void setStateListener(BYDAvhDeviceManager.StateListener listener) {
        // The listener is stored even when there is no manager, so the next init picks it up.
        stateListener = listener;
        final BYDAvhDeviceManager mgr = deviceManager;
        if (mgr != null) {
            mgr.setStateListener(listener);
        }
    }
}
