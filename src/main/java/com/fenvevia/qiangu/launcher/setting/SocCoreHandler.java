/*
 * Serves the SOC save mode and SOC target settings over IPC by combining two device handlers: the
 * charging handler owns the mode and the seat vent handler owns the target. bind stores both and
 * registers a SocNotificationListener on each, so device callbacks and successful set commands
 * both run the settings-changed runnable. handleCommand reads or writes a value and answers with a
 * fresh snapshot, in which a read of Integer.MIN_VALUE means that value is left out. Until bind is
 * called, every read reports not ready.
 */
package com.fenvevia.qiangu.launcher.setting;

import app.log.LogHelper;

import android.util.Log;

import app.util.LauncherUtils;

import com.fenvevia.qiangu.launcher.charging.ChargingCoreHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocCoreHandler {

    private static final String TAG = "SocCoreHandler";

    private ChargingCoreHandler chargingCoreHandler;
    private SeatVentCoreHandler seatVentCoreHandler;
    /**
     * Runs on every change. It is null until setOnSettingsChangedListener is called, and until
     * then changes are dropped.
     */
    private Runnable onSettingsChanged;

    public void bind(ChargingCoreHandler charging, SeatVentCoreHandler seatVent) {
        chargingCoreHandler = charging;
        seatVentCoreHandler = seatVent;
        wireDeviceListeners();
    }

    public void setOnSettingsChangedListener(Runnable listener) {
        onSettingsChanged = listener;
    }

    /**
     * True only when both handlers are bound and ready; either one alone is not enough.
     */
    public boolean isReady() {
        return chargingCoreHandler != null && chargingCoreHandler.isReady()
                && seatVentCoreHandler != null && seatVentCoreHandler.isReady();
    }

    /**
     * Returns Integer.MIN_VALUE as the not-available marker. Otherwise the mode comes from
     * refreshSocSaveMode, so each call reads from the handler again.
     */
    public int getSocMode() {
        if (chargingCoreHandler != null && chargingCoreHandler.isReady()) {
            return chargingCoreHandler.refreshSocSaveMode();
        }
        return Integer.MIN_VALUE;
    }

    public int getSocTarget() {
        if (seatVentCoreHandler != null && seatVentCoreHandler.isReady()) {
            return seatVentCoreHandler.refreshSocTarget();
        }
        return Integer.MIN_VALUE;
    }

    public JSONObject handleCommand(String command, JSONObject payload) throws JSONException {
        if (SocIpc.CMD_GET_SOC_SETTINGS.equals(command)) {
            return buildSnapshotJson();
        }
        if (SocIpc.CMD_SET_SOC_MODE.equals(command)) {
            // A null payload or a missing mode key gives MODE_SMART. normalizeMode turns any value
            // other than MODE_FORCED into MODE_SMART, so 5 becomes 1.
            int mode = payload != null
                    ? SocValues.normalizeMode(payload.optInt(SocIpc.KEY_MODE, SocValues.MODE_SMART))
                    : SocValues.MODE_SMART;
            // A failed write throws before notifyChanged, so listeners hear only about writes that
            // succeeded.
            if (!setSocMode(mode)) {
                throw new IllegalStateException(
                        LogHelper.formatWithValue(mode, "\u8bbe\u7f6e SOC \u6a21\u5f0f\u5931\u8d25 mode=")
                );
            }
            notifyChanged();
            return buildSnapshotJson();
        }
        if (SocIpc.CMD_SET_SOC_TARGET.equals(command)) {
            // The target is clamped rather than rejected: 90 is written as 70 and 10 as 25. A null
            // payload or a missing key gives 50.
            int target = payload != null
                    ? SocValues.clampTarget(payload.optInt(SocIpc.KEY_TARGET, SocValues.TARGET_DEFAULT))
                    : SocValues.TARGET_DEFAULT;
            if (!setSocTarget(target)) {
                throw new IllegalStateException(
                        LogHelper.formatWithValue(target, "\u8bbe\u7f6e SOC \u76ee\u6807\u5931\u8d25 target=")
                );
            }
            notifyChanged();
            return buildSnapshotJson();
        }
        // Any command other than the three SOC ones is rejected with an IllegalArgumentException
        // whose message includes the command.
        throw new IllegalArgumentException(LauncherUtils.concat("\u672a\u77e5 SOC \u547d\u4ee4: ", command));
    }

    public JSONObject buildSnapshotJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put(SocIpc.KEY_READY, isReady());
        int mode = getSocMode();
        int target = getSocTarget();
        Log.i(TAG, LogHelper.buildFields("snapshot mode=", mode, " target=", target,
                " sdkReady=").append(isReady()).toString());
        // Keys for unreadable values are left out rather than sent as the marker, so a client sees
        // no mode or no target while the owning handler is not ready.
        if (mode != Integer.MIN_VALUE) {
            data.put(SocIpc.KEY_MODE, mode);
        }
        if (target != Integer.MIN_VALUE) {
            data.put(SocIpc.KEY_TARGET, target);
        }
        return data;
    }

    /**
     * Short-circuits: when the mode is readable, the target is not read at all.
     */
    public boolean hasReadableData() {
        return getSocMode() != Integer.MIN_VALUE || getSocTarget() != Integer.MIN_VALUE;
    }

    /**
     * Adds only the ready flag to the caller's object and leaves its other keys as they are.
     */
    public void enrichHeartbeat(JSONObject data) throws JSONException {
        data.put(SocIpc.KEY_READY, isReady());
    }

    private boolean setSocMode(int mode) {
        if (chargingCoreHandler == null || !chargingCoreHandler.isReady()) {
            Log.w(TAG, "charging handler not ready");
            return false;
        }
        return chargingCoreHandler.setSocSaveMode(mode);
    }

    private boolean setSocTarget(int target) {
        if (seatVentCoreHandler == null || !seatVentCoreHandler.isReady()) {
            Log.w(TAG, "setting handler not ready");
            return false;
        }
        return seatVentCoreHandler.setSocTarget(target);
    }

    /**
     * A handler passed as null to bind is skipped. Each bound handler gets its own listener, which
     * points back to this instance.
     */
    private void wireDeviceListeners() {
        if (chargingCoreHandler != null) {
            chargingCoreHandler.setSocSaveModeListener(new SocNotificationListener(this));
        }
        if (seatVentCoreHandler != null) {
            seatVentCoreHandler.setSocTargetListener(new SocNotificationListener(this));
        }
    }

    /**
     * Entry points for SocNotificationListener. The new value and the fromCallback flag stop here,
     * because the settings runnable takes no arguments.
     */
    public static void notifySocSaveModeChanged(SocCoreHandler handler, int mode, boolean fromCallback) {
        handler.handleSocSaveModeChange(mode, fromCallback);
    }

    public static void notifySocTargetChanged(SocCoreHandler handler, int target, boolean fromCallback) {
        handler.handleSocTargetChange(target, fromCallback);
    }

    private void handleSocSaveModeChange(int mode, boolean fromCallback) {
        notifyChanged();
    }

    private void handleSocTargetChange(int target, boolean fromCallback) {
        notifyChanged();
    }

    private void notifyChanged() {
        if (onSettingsChanged != null) {
            onSettingsChanged.run();
        }
    }
}
