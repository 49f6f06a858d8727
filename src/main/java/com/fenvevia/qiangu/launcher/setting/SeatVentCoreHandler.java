/*
 * Exposes a BYDSettingDeviceManager through string commands with JSON parameters and results, and
 * pushes level changes to registered listeners. init replaces the manager, re-attaches listeners
 * cached in fields, and sends each listener the current device state. handleCommand routes reads
 * to snapshot builders. Writes go to the manager, then to listeners, and return a snapshot built
 * from the requested level. Integer.MIN_VALUE marks an unknown level: it yields an empty JSON
 * object and no notification. Energy-feedback results also update the static session state in
 * EnergyFeedbackValues.
 */
package com.fenvevia.qiangu.launcher.setting;

import app.util.LauncherUtils;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setting SDK 核心桥：处理座椅通风/加热、能量回馈、行车记录仪命令并转发监听事件。
 */
public final class SeatVentCoreHandler {

    private static final String TAG = "SeatVentCoreHandler";

    /**
     * Null before init and after release. Every public method checks it first.
     */
    private BYDSettingDeviceManager deviceManager;

    /**
     * Listeners are cached here so a listener set before init, or before a re-init, is attached to
     * each new manager.
     */
    private BYDSettingDeviceManager.SeatVentListener seatVentListener;
    private BYDSettingDeviceManager.SeatHeatListener seatHeatListener;
    private BYDSettingDeviceManager.EnergyFeedbackListener energyFeedbackListener;
    private BYDSettingDeviceManager.DrivingRecorderListener drivingRecorderListener;

    public void init(Context context) {
        // Releases any previous manager first so that repeated init calls do not leave an old one
        // alive.
        release();
        deviceManager = new BYDSettingDeviceManager(context);
        deviceManager.setSeatVentListener(seatVentListener);
        deviceManager.setSeatHeatListener(seatHeatListener);
        deviceManager.setEnergyFeedbackListener(energyFeedbackListener);
        deviceManager.setDrivingRecorderListener(drivingRecorderListener);
        if (deviceManager.isReady()) {
            LauncherUtils.logInfoIndexed("Setting SDK socTarget=", deviceManager.refreshSocTarget(), TAG);
        }
        // When not ready, init returns here, so listeners get no initial snapshot.
        if (!deviceManager.isReady()) {
            Log.w(TAG, "Setting SDK 未就绪: " + deviceManager.getInitError());
            return;
        }
        Log.i(TAG, "Setting SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                + " socTarget=" + deviceManager.getSocTarget()
                + " energyFeedback=" + deviceManager.refreshEnergyFeedback()
                + " left=" + deviceManager.getSeatVentLevel(1)
                + " right=" + deviceManager.getSeatVentLevel(2)
                + " heatLeft=" + deviceManager.getSeatHeatLevel(1)
                + " heatRight=" + deviceManager.getSeatHeatLevel(2));
        // Initial values come from fresh device reads and are sent with optimistic=false, so
        // listeners know the current state before any change event arrives.
        notifyArea(1, deviceManager.refreshSeatVentLevel(1), false);
        notifyArea(2, deviceManager.refreshSeatVentLevel(2), false);
        notifyHeatArea(1, deviceManager.refreshSeatHeatLevel(1), false);
        notifyHeatArea(2, deviceManager.refreshSeatHeatLevel(2), false);
        notifyEnergyFeedbackDevice(deviceManager.refreshEnergyFeedback(), false);
        // The recorder state is refreshed first so that the snapshot below reports the current
        // recording flag.
        deviceManager.refreshDrivingRecorder();
        notifyDrivingRecorderSnapshot(false);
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

    public boolean canReadDrivingRecorder() {
        return deviceManager != null && deviceManager.canReadDrivingRecorder();
    }

    public int refreshSocTarget() {
        if (deviceManager == null || !deviceManager.isReady()) {
            // Integer.MIN_VALUE tells callers the target is unknown.
            return Integer.MIN_VALUE;
        }
        return deviceManager.refreshSocTarget();
    }

    public boolean setSocTarget(int percent) {
        if (deviceManager == null || !deviceManager.isReady()) {
            return false;
        }
        return deviceManager.setSocTarget(percent);
    }

    /**
     * Unlike the other listeners, this one is not cached. It reaches only an existing manager and
     * is not re-applied by init.
     */
    public void setSocTargetListener(BYDSettingDeviceManager.SocTargetListener listener) {
        if (deviceManager != null) {
            deviceManager.setSocTargetListener(listener);
        }
    }

    public void setSeatVentListener(BYDSettingDeviceManager.SeatVentListener listener) {
        this.seatVentListener = listener;
        if (deviceManager != null) {
            deviceManager.setSeatVentListener(listener);
        }
    }

    public void setSeatHeatListener(BYDSettingDeviceManager.SeatHeatListener listener) {
        this.seatHeatListener = listener;
        if (deviceManager != null) {
            deviceManager.setSeatHeatListener(listener);
        }
    }

    public void setEnergyFeedbackListener(BYDSettingDeviceManager.EnergyFeedbackListener listener) {
        this.energyFeedbackListener = listener;
        if (deviceManager != null) {
            deviceManager.setEnergyFeedbackListener(listener);
        }
    }

    public void setDrivingRecorderListener(BYDSettingDeviceManager.DrivingRecorderListener listener) {
        this.drivingRecorderListener = listener;
        if (deviceManager != null) {
            deviceManager.setDrivingRecorderListener(listener);
        }
    }

    public void enrichHeartbeat(JSONObject data) throws JSONException {
        // seatVentReady is always written. The init error is added whenever present, and the
        // levels only when ready. These use the get… accessors rather than the refresh… reads.
        data.put("seatVentReady", isReady());
        if (deviceManager == null) return;
        if (deviceManager.getInitError() != null) {
            data.put("seatVentInitError", deviceManager.getInitError());
        }
        if (!deviceManager.isReady()) return;
        data.put("seatVentListenerRegistered", deviceManager.isListenerRegistered());
        data.put("leftSeatVentLevel", deviceManager.getSeatVentLevel(1));
        data.put("rightSeatVentLevel", deviceManager.getSeatVentLevel(2));
        data.put("leftSeatHeatLevel", deviceManager.getSeatHeatLevel(1));
        data.put("rightSeatHeatLevel", deviceManager.getSeatHeatLevel(2));
        int fb = deviceManager.getEnergyFeedback();
        if (fb != Integer.MIN_VALUE) {
            data.put("energyFeedbackLevel", fb);
        }
    }

    public JSONObject handleCommand(String command, JSONObject params) {
        try {
            // Recorder commands are checked before the general readiness test, so they work
            // whenever canReadDrivingRecorder is true, even if the Setting SDK is not ready.
            if (SettingIpc.isDrivingRecorderCommand(command)) {
                if (deviceManager == null || !deviceManager.canReadDrivingRecorder()) {
                    throw new IllegalStateException("行车记录仪 SDK 未就绪");
                }
                int level = deviceManager.refreshDrivingRecorder();
                JSONObject data = new JSONObject();
                boolean on = deviceManager.isDrivingRecorderRecording();
                // recording 与 on 同义。
                data.put("on", on);
                data.put("recording", on);
                data.put("level", level);
                data.put("switch", deviceManager.getDrivingRecorderSwitchRaw());
                data.put("source", deviceManager.getDrivingRecorderSource());
                return data;
            }
            // Failures surface as IllegalStateException and unknown commands as
            // IllegalArgumentException, so callers must catch runtime exceptions.
            if (deviceManager == null || !deviceManager.isReady()) {
                String err = deviceManager != null ? ": " + deviceManager.getInitError() : "";
                throw new IllegalStateException("Setting SDK 未就绪" + err);
            }

            if ("getLeftSeatVentState".equals(command)) {
                return buildSnapshotJson(1);
            }
            if ("getRightSeatVentState".equals(command)) {
                return buildSnapshotJson(2);
            }
            if ("getLeftSeatHeatState".equals(command)) {
                return buildHeatSnapshotJson(1);
            }
            if ("getRightSeatHeatState".equals(command)) {
                return buildHeatSnapshotJson(2);
            }
            if ("getEnergyFeedback".equals(command)) {
                // A device read with optimistic=false, so the value also feeds the encoding
                // detection.
                return buildEnergyFeedbackJson(deviceManager.refreshEnergyFeedback(), false);
            }

            if ("setLeftSeatVentState".equals(command)) {
                return handleSeatVentSet(1, params);
            }
            if ("setRightSeatVentState".equals(command)) {
                return handleSeatVentSet(2, params);
            }
            if ("setLeftSeatHeatState".equals(command)) {
                return handleSeatHeatSet(1, params);
            }
            if ("setRightSeatHeatState".equals(command)) {
                return handleSeatHeatSet(2, params);
            }
            if ("setEnergyFeedback".equals(command)) {
                // The parameter is written as given, not converted through EnergyFeedbackValues. A
                // 1 therefore means whatever the device makes of it.
                int sdkLevel = readEnergyFeedbackParam(params);
                if (!deviceManager.setEnergyFeedback(sdkLevel)) {
                    throw new IllegalStateException("设置能量回馈失败 level=" + sdkLevel);
                }
                // The third argument is true here and false for device reads, so listeners can
                // tell a write from a reading.
                notifyEnergyFeedbackWrite(sdkLevel);
                return buildEnergyFeedbackJson(sdkLevel, true);
            }

            throw new IllegalArgumentException("未知 Setting 命令: " + command);
        } catch (JSONException e) {
            // Rethrows the JSONException unchanged, as an undeclared checked exception.
            throw sneakyThrow(e);
        }
    }

    private static int readEnergyFeedbackParam(JSONObject params) {
        // Key precedence is value, then energyFeedbackLevel, then level, then on. A key whose
        // value optInt cannot turn into an int is skipped. For example, {"level":"x","on":true}
        // yields the strong write value. With no usable key, the standard write value for the
        // current session is used.
        if (params == null) return EnergyFeedbackValues.sdkStandardForWrite();
        if (params.has("value")) {
            int v = params.optInt("value", Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) return v;
        }
        if (params.has("energyFeedbackLevel")) {
            int v = params.optInt("energyFeedbackLevel", Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) return v;
        }
        if (params.has("level")) {
            int v = params.optInt("level", Integer.MIN_VALUE);
            if (v != Integer.MIN_VALUE) return v;
        }
        if (params.has("on")) {
            boolean on = params.optBoolean("on", false);
            return on ? EnergyFeedbackValues.sdkStrongForWrite() : EnergyFeedbackValues.sdkStandardForWrite();
        }
        return EnergyFeedbackValues.sdkStandardForWrite();
    }

    /** 主动读取能量回馈快照；未就绪时返回空对象。 */
    public JSONObject buildEnergyFeedbackSnapshotJson() throws JSONException {
        if (deviceManager == null || !deviceManager.isReady()) {
            JSONObject data = new JSONObject();
            return data;
        }
        return buildEnergyFeedbackJson(deviceManager.refreshEnergyFeedback(), false);
    }

    private JSONObject handleSeatVentSet(int area, JSONObject params) throws JSONException {
        int level;
        if (params != null && params.has("level")) {
            // getInt throws JSONException for a non-numeric level, which reaches the caller
            // through sneakyThrow.
            level = params.getInt("level");
        } else {
            // Missing or null params mean "on" is false, so the seat is switched off.
            boolean on = params != null && params.optBoolean("on", false);
            level = SeatVentValues.levelForOn(on);
        }
        if (!deviceManager.setSeatVentLevel(area, level)) {
            throw new IllegalStateException("设置座椅通风失败 area=" + area + " level=" + level);
        }
        // The listener and the returned snapshot both use the requested level. The device is not
        // re-read after the write.
        notifyArea(area, level, false);
        return buildSnapshotJson(area, level);
    }

    private JSONObject handleSeatHeatSet(int area, JSONObject params) throws JSONException {
        int level;
        if (params != null && params.has("level")) {
            level = params.getInt("level");
        } else {
            boolean on = params != null && params.optBoolean("on", false);
            // For example, {"on":true} gives level 2, the first heat gear, and no on key gives 1,
            // which is off.
            level = SeatHeatValues.levelForOn(on);
        }
        if (!deviceManager.setSeatHeatLevel(area, level)) {
            throw new IllegalStateException("设置座椅加热失败 area=" + area + " level=" + level);
        }
        notifyHeatArea(area, level, false);
        return buildHeatSnapshotJson(area, level);
    }

    public JSONObject buildSnapshotJson(int area) throws JSONException {
        // Reads the device afresh. An empty object results when there is no manager, it is not
        // ready, or the level is unknown.
        int level = deviceManager != null ? deviceManager.refreshSeatVentLevel(area) : Integer.MIN_VALUE;
        return buildSnapshotJson(area, level);
    }

    public JSONObject buildHeatSnapshotJson(int area) throws JSONException {
        int level = deviceManager != null
                ? deviceManager.refreshSeatHeatLevel(area)
                : Integer.MIN_VALUE;
        return buildHeatSnapshotJson(area, level);
    }

    private JSONObject buildSnapshotJson(int area, int level) throws JSONException {
        JSONObject data = new JSONObject();
        // An empty object covers both "not ready" and "level unknown"; callers cannot tell these
        // apart.
        if (deviceManager == null || !deviceManager.isReady() || level == Integer.MIN_VALUE) {
            return data;
        }
        data.put("area", area);
        data.put("level", level);
        data.put("on", SeatVentValues.isOn(level));
        return data;
    }

    private JSONObject buildHeatSnapshotJson(int area, int level) throws JSONException {
        JSONObject data = new JSONObject();
        if (deviceManager == null || !deviceManager.isReady()
                || level == Integer.MIN_VALUE) {
            return data;
        }
        data.put("area", area);
        data.put("level", level);
        data.put("on", SeatHeatValues.isOn(level));
        return data;
    }

    private void notifyArea(int area, int level, boolean optimistic) {
        // Notifications are sent only while ready, so none are sent after release.
        if (seatVentListener != null && deviceManager != null && deviceManager.isReady()) {
            seatVentListener.onSeatVentChanged(area, level, optimistic);
        }
    }

    private void notifyHeatArea(int area, int level, boolean optimistic) {
        if (seatHeatListener != null && deviceManager != null && deviceManager.isReady()) {
            seatHeatListener.onSeatHeatChanged(area, level, optimistic);
        }
    }

    private JSONObject buildEnergyFeedbackJson(int sdkLevel, boolean optimistic) throws JSONException {
        JSONObject data = new JSONObject();
        if (deviceManager == null || !deviceManager.isReady()
                || sdkLevel == Integer.MIN_VALUE) {
            return data;
        }
        // Device reads, but not requested write values, feed the encoding
        // detection in EnergyFeedbackValues.
        if (!optimistic) {
            EnergyFeedbackValues.noteDeviceRaw(sdkLevel);
        }
        // The same value is written under the three keys readEnergyFeedbackParam accepts.
        data.put("value", sdkLevel);
        data.put("energyFeedbackLevel", sdkLevel);
        data.put("level", sdkLevel);
        // "on" means strong. For a write, 1 is strong only in a 0/1 session. For a read, 1 is
        // judged from the values seen this session.
        data.put("on", optimistic
                ? EnergyFeedbackValues.isStrongFromWriteValue(sdkLevel)
                : EnergyFeedbackValues.isStrongDeviceRaw(sdkLevel));
        return data;
    }

    private void notifyDrivingRecorderSnapshot(boolean optimistic) {
        // Unlike the other notifications, this needs only a manager, not isReady, because recorder
        // reads have their own readiness check.
        if (drivingRecorderListener != null && deviceManager != null) {
            boolean on = deviceManager.isDrivingRecorderRecording();
            drivingRecorderListener.onDrivingRecorderChanged(on, optimistic);
        }
    }

    private void notifyEnergyFeedbackDevice(int sdkLevel, boolean optimistic) {
        if (energyFeedbackListener == null || deviceManager == null) return;
        if (!deviceManager.isReady()) return;
        if (sdkLevel == Integer.MIN_VALUE) return;
        energyFeedbackListener.onEnergyFeedbackChanged(sdkLevel, optimistic, false);
    }

    private void notifyEnergyFeedbackWrite(int requestedSdkLevel) {
        if (energyFeedbackListener != null && deviceManager != null
                && deviceManager.isReady()
                && requestedSdkLevel != Integer.MIN_VALUE) {
            energyFeedbackListener.onEnergyFeedbackChanged(requestedSdkLevel, false, true);
        }
    }

    /** 抛出受检异常而无需在方法签名中声明。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is unchecked and never
        // checked at runtime. The original checked exception propagates. The return type only lets
        // callers write "throw".
        throw (T) thrown;
    }
}
