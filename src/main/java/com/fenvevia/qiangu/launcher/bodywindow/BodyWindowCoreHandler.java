/*
 * Dispatches window, moon roof and sunshade IPC commands by method name to a device manager that
 * this handler owns, and returns each result as a JSONObject. init must run before handleCommand:
 * it releases any earlier manager, builds a new one and logs whether it is ready, while release
 * drops it so later commands fail. handleCommand rejects every command with IllegalStateException
 * while the manager is missing or not ready. Read commands fill state and percent keys, write
 * commands fill an ok flag plus an optional detail, and unknown names throw
 * IllegalArgumentException. enrichHeartbeat adds readiness and any init error to a heartbeat
 * object built by the caller.
 */
package com.fenvevia.qiangu.launcher.bodywindow;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车窗 SDK 的 IPC 分发。
 */
public final class BodyWindowCoreHandler {

    private static final String TAG = "BodyWindowCoreHandler";

    /**
     * Null before init and after release; isReady, enrichHeartbeat and handleCommand all treat
     * null as not ready.
     */
    private BYDBodyWindowDeviceManager deviceManager;

    public void init(Context appContext) {
        // Releasing first means a second init does not leave the earlier manager unreleased when
        // the field is replaced.
        release();
        deviceManager = new BYDBodyWindowDeviceManager(appContext);
        // A manager that is not ready is still kept, so enrichHeartbeat and handleCommand can
        // report its init error later.
        if (!deviceManager.isReady()) {
            Log.w(TAG, "车窗 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            Log.i(TAG, "车窗 SDK 已初始化");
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
     * The ready flag is always written. The init error key is added only when a manager exists and
     * its error is non-null, so after release only a false ready flag appears.
     */
    public void enrichHeartbeat(JSONObject out) throws JSONException {
        out.put(BodyWindowIpc.KEY_READY, isReady());
        if (deviceManager != null && deviceManager.getInitError() != null) {
            out.put(BodyWindowIpc.KEY_INIT_ERROR, deviceManager.getInitError());
        }
    }

    public JSONObject handleCommand(String method, JSONObject args) {
        try {
            // The exception message gets the manager's init error after a colon when a manager
            // exists, and no suffix when the field is null.
            if (deviceManager == null || !deviceManager.isReady()) {
                String err = deviceManager != null ? ": " + deviceManager.getInitError() : "";
                throw new IllegalStateException("车窗 SDK 未就绪" + err);
            }
            JSONObject out = new JSONObject();
            if (BodyWindowIpc.CMD_GET_ONE_WINDOW_STATE.equals(method)) {
                // Missing args or a missing key give -1. toSdkArea maps 0..3 to areas 1..4 (window
                // 2 gives area 3) and anything else to -1; in that case percent is -1 without a
                // manager call, while the state read still gets the raw window value.
                int window = args != null ? args.optInt(BodyWindowIpc.KEY_WINDOW, -1) : -1;
                int sdkArea = BodyWindowValues.toSdkArea(window);
                out.put(BodyWindowIpc.KEY_STATE, deviceManager.getOneWindowState(window));
                out.put(BodyWindowIpc.KEY_PERCENT, sdkArea >= 0
                        ? deviceManager.getWindowOpenPercent(sdkArea) : -1);
            } else if (BodyWindowIpc.CMD_GET_ALL_WINDOWS_STATE.equals(method)) {
                // States are read by command index 0..3 but percents by SDK area 1..4; the two
                // numberings are offset by one and must not be swapped.
                out.put(BodyWindowIpc.KEY_LEFT_STATE,
                        deviceManager.getOneWindowState(BodyWindowValues.WINDOW_LEFT_FRONT));
                out.put(BodyWindowIpc.KEY_RIGHT_STATE,
                        deviceManager.getOneWindowState(BodyWindowValues.WINDOW_RIGHT_FRONT));
                out.put(BodyWindowIpc.KEY_LEFT_REAR_STATE,
                        deviceManager.getOneWindowState(BodyWindowValues.WINDOW_LEFT_REAR));
                out.put(BodyWindowIpc.KEY_RIGHT_REAR_STATE,
                        deviceManager.getOneWindowState(BodyWindowValues.WINDOW_RIGHT_REAR));
                out.put(BodyWindowIpc.KEY_LEFT_PERCENT,
                        deviceManager.getWindowOpenPercent(BodyWindowValues.SDK_AREA_LEFT_FRONT));
                out.put(BodyWindowIpc.KEY_RIGHT_PERCENT,
                        deviceManager.getWindowOpenPercent(BodyWindowValues.SDK_AREA_RIGHT_FRONT));
                out.put(BodyWindowIpc.KEY_LEFT_REAR_PERCENT,
                        deviceManager.getWindowOpenPercent(BodyWindowValues.SDK_AREA_LEFT_REAR));
                out.put(BodyWindowIpc.KEY_RIGHT_REAR_PERCENT,
                        deviceManager.getWindowOpenPercent(BodyWindowValues.SDK_AREA_RIGHT_REAR));
            } else if (BodyWindowIpc.CMD_GET_MOON_ROOF_PERCENT.equals(method)) {
                out.put(BodyWindowIpc.KEY_PERCENT, deviceManager.getMoonRoofOpenPercent());
            } else if (BodyWindowIpc.CMD_GET_SUNSHADE_PERCENT.equals(method)) {
                out.put(BodyWindowIpc.KEY_PERCENT, deviceManager.getSunshadeOpenPercent());
            } else if (BodyWindowIpc.CMD_SET_ALL_WINDOWS_OPEN.equals(method)) {
                out.put(BodyWindowIpc.KEY_OK, deviceManager.setAllWindowsOpen());
            } else if (BodyWindowIpc.CMD_SET_ALL_WINDOWS_HALF_OPEN.equals(method)) {
                out.put(BodyWindowIpc.KEY_OK, deviceManager.setAllWindowsHalfOpen());
            } else if (BodyWindowIpc.CMD_SET_ALL_WINDOWS_VENT.equals(method)) {
                out.put(BodyWindowIpc.KEY_OK, deviceManager.setAllWindowsVent());
            } else if (BodyWindowIpc.CMD_SET_ALL_WINDOWS_VENTILATE.equals(method)) {
                out.put(BodyWindowIpc.KEY_OK, deviceManager.setAllWindowsVentilate());
            } else if (BodyWindowIpc.CMD_SET_ONE_WINDOW.equals(method)) {
                int window = args != null ? args.optInt(BodyWindowIpc.KEY_WINDOW, -1) : -1;
                int state = args != null ? args.optInt(BodyWindowIpc.KEY_STATE, -1) : -1;
                // Only the window is bounded to 0..3 here; any non-negative state, including
                // values with no STATE_ constant such as 3, is passed on to the manager.
                if (window < 0 || window > 3 || state < 0) {
                    out.put(BodyWindowIpc.KEY_OK, false);
                    out.put(BodyWindowIpc.KEY_DETAIL, "参数非法 window=" + window + " state=" + state);
                } else {
                    putWriteResult(out, deviceManager.setOneWindowStateDetail(window, state));
                }
            } else if (BodyWindowIpc.CMD_SET_ALL_WINDOW_STATES.equals(method)) {
                // Each missing key defaults to STATE_KEEP (0), so args holding only rightRearState
                // 2 send 0, 0, 0, 2.
                int left = args != null ? args.optInt(BodyWindowIpc.KEY_LEFT_STATE,
                        BodyWindowValues.STATE_KEEP) : BodyWindowValues.STATE_KEEP;
                int right = args != null ? args.optInt(BodyWindowIpc.KEY_RIGHT_STATE,
                        BodyWindowValues.STATE_KEEP) : BodyWindowValues.STATE_KEEP;
                int leftRear = args != null ? args.optInt(BodyWindowIpc.KEY_LEFT_REAR_STATE,
                        BodyWindowValues.STATE_KEEP) : BodyWindowValues.STATE_KEEP;
                int rightRear = args != null ? args.optInt(BodyWindowIpc.KEY_RIGHT_REAR_STATE,
                        BodyWindowValues.STATE_KEEP) : BodyWindowValues.STATE_KEEP;
                putWriteResult(out, deviceManager.setAllWindowStatesDetail(left, right, leftRear, rightRear));
            } else if (BodyWindowIpc.CMD_SET_MOON_ROOF_VENT.equals(method)) {
                putWriteResult(out, deviceManager.setMoonRoofVentDetail());
            } else if (BodyWindowIpc.CMD_SET_MOON_ROOF_OPEN.equals(method)) {
                putWriteResult(out, deviceManager.setMoonRoofOpenDetail());
            } else if (BodyWindowIpc.CMD_SET_MOON_ROOF_CLOSE.equals(method)) {
                putWriteResult(out, deviceManager.setMoonRoofCloseDetail());
            } else if (BodyWindowIpc.CMD_SET_SUNSHADE_OPEN.equals(method)) {
                putWriteResult(out, deviceManager.setSunshadeOpenDetail());
            } else if (BodyWindowIpc.CMD_SET_SUNSHADE_CLOSE.equals(method)) {
                putWriteResult(out, deviceManager.setSunshadeCloseDetail());
                // Asked only after the sunshade close call; the key is added only when this
                // returns true, so otherwise it is absent rather than false.
                if (deviceManager.consumeClosedMoonRoofFirst()) {
                    out.put(BodyWindowIpc.KEY_CLOSED_MOON_ROOF_FIRST, true);
                }
            } else {
                // Unknown names leave as IllegalArgumentException, which the JSON catch below does
                // not touch.
                throw new IllegalArgumentException("未知车窗命令: " + method);
            }
            return out;
        } catch (JSONException e) {
            // handleCommand declares no checked exception, so sneakyThrow rethrows the same
            // JSONException object unwrapped instead of wrapping it.
            throw sneakyThrow(e);
        }
    }

    private static void putWriteResult(JSONObject out, String detail) throws JSONException {
        // A null detail means the write succeeded: ok true and no detail key. Any non-null string
        // gives ok false with that string as the detail.
        boolean ok = detail == null;
        out.put(BodyWindowIpc.KEY_OK, ok);
        if (!ok) {
            out.put(BodyWindowIpc.KEY_DETAIL, detail);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
