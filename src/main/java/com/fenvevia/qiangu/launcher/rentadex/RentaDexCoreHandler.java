/*
 * Owns at most one device manager at a time, plus the door and VIN listeners, which it keeps so
 * they can be reattached whenever init builds a new manager. init releases the old manager, wires
 * the stored listeners into the new one, logs the initial states and pushes them as a non-callback
 * snapshot. handleCommand maps action names to door reads, VIN lookup or trunk control and returns
 * a JSONObject. enrichHeartbeat and buildSnapshotJson write the same door-state keys into JSON,
 * and the listener setters may be called before or after init.
 */
package com.fenvevia.qiangu.launcher.rentadex;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LauncherUtils;

/**
 * 车门命令处理：查询四门、后备箱状态；支持打开/关闭后备箱与 VIN。
 */
public final class RentaDexCoreHandler {

    private static final String TAG = "RentaDexCoreHandler";

    /**
     * Null before the first init and after release(); every public method checks for this.
     */
    private BYDRentaDexDeviceManager deviceManager;
    /**
     * Kept here as well as in the manager, so a listener set before init, or before a re-init,
     * still reaches the new manager.
     */
    private BYDRentaDexDeviceManager.DoorListener doorListener;
    private BYDRentaDexDeviceManager.AutoVinListener autoVinListener;

    public void init(Context context) {
        // Unregisters the previous manager's device listener first, so callbacks from the old
        // instance stop before the new one registers.
        release();
        deviceManager = new BYDRentaDexDeviceManager(context);
        deviceManager.setDoorListener(doorListener);
        deviceManager.setAutoVinListener(autoVinListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "车门 SDK 未就绪: " + deviceManager.getInitError());
            return;
        }
        // Also fills the manager's VIN cache, which later getAutoVIN calls fall back to.
        String vin = deviceManager.getAutoVIN();
        Log.i(TAG, "车门 SDK 已初始化 listener=" + deviceManager.isListenerRegistered()
                + " lfDoor=" + deviceManager.getLeftFrontDoorState()
                + " rfDoor=" + deviceManager.getRightFrontDoorState()
                + " lrDoor=" + deviceManager.getLeftRearDoorState()
                + " rrDoor=" + deviceManager.getRightRearDoorState()
                + " trunk=" + deviceManager.getTrunkState()
                + " vin=" + (vin != null ? "ok" : "empty"));
        // Passes false so receivers can tell this snapshot from live device callbacks.
        notifyCurrentStates(false);
    }

    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    /**
     * Only stores and forwards the listener; current states are not replayed to it until the next
     * init.
     */
    public void setDoorListener(BYDRentaDexDeviceManager.DoorListener listener) {
        doorListener = listener;
        if (deviceManager != null) {
            deviceManager.setDoorListener(listener);
        }
    }

    public void setAutoVinListener(BYDRentaDexDeviceManager.AutoVinListener listener) {
        autoVinListener = listener;
        if (deviceManager != null) {
            deviceManager.setAutoVinListener(listener);
        }
    }

    /**
     * Reports areas in the order 1, 2, 3, 4, 6. Each state is read fresh and may be
     * Integer.MIN_VALUE if that read failed.
     */
    private void notifyCurrentStates(boolean fromCallback) {
        BYDRentaDexDeviceManager.DoorListener listener = doorListener;
        if (listener == null || deviceManager == null || !deviceManager.isReady()) {
            return;
        }
        listener.onDoorStateChanged(1,
                deviceManager.getLeftFrontDoorState(), fromCallback);
        listener.onDoorStateChanged(2,
                deviceManager.getRightFrontDoorState(), fromCallback);
        listener.onDoorStateChanged(3,
                deviceManager.getLeftRearDoorState(), fromCallback);
        listener.onDoorStateChanged(4,
                deviceManager.getRightRearDoorState(), fromCallback);
        listener.onDoorStateChanged(6,
                deviceManager.getTrunkState(), fromCallback);
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    public JSONObject handleCommand(String action, JSONObject params) {
        try {
            // When a manager exists, its init error is added to the message.
            if (deviceManager == null || !deviceManager.isReady()) {
                String err = deviceManager != null ? deviceManager.getInitError() : null;
                throw new IllegalStateException("车门 SDK 未就绪" + (deviceManager != null ? ": " + err : ""));
            }
            JSONObject out = new JSONObject();
            if ("getLeftFrontDoorState".equals(action)) {
                out.put("state", deviceManager.getLeftFrontDoorState());
                return out;
            }
            if ("getRightFrontDoorState".equals(action)) {
                out.put("state", deviceManager.getRightFrontDoorState());
                return out;
            }
            if ("getLeftRearDoorState".equals(action)) {
                out.put("state", deviceManager.getLeftRearDoorState());
                return out;
            }
            if ("getRightRearDoorState".equals(action)) {
                out.put("state", deviceManager.getRightRearDoorState());
                return out;
            }
            if ("getTrunkState".equals(action)) {
                // The raw state is returned alongside a boolean derived from it by
                // RentaDexValues.isTrunkOpen.
                int state = deviceManager.getTrunkState();
                out.put("state", state);
                out.put("on", RentaDexValues.isTrunkOpen(state));
                return out;
            }
            if ("getAutoVIN".equals(action)) {
                String vin = deviceManager.getAutoVIN();
                // A missing VIN is sent as an empty string, so the key is present in every reply
                // to this action.
                out.put("vin", vin != null ? vin : "");
                return out;
            }
            if ("openTrunk".equals(action)) {
                int code = deviceManager.openTrunk();
                // Only success or failure is reported; the manager returns just 0 or -1 and does
                // not expose which entry point worked.
                boolean ok = code == 0;
                out.put("ok", ok);
                return out;
            }
            if ("closeTrunk".equals(action)) {
                int code = deviceManager.closeTrunk();
                boolean ok = code == 0;
                out.put("ok", ok);
                return out;
            }
            // Unknown actions throw instead of returning an empty object, so callers must handle
            // the exception.
            throw new IllegalArgumentException(LauncherUtils.concat("未知车门命令: ", action));
        } catch (JSONException e) {
            // JSONException from put is rethrown unchecked with its original type, so the method
            // needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * rentaDexReady is always written. The init error is added whenever a manager exists, and the
     * door states only when it is also ready.
     */
    public void enrichHeartbeat(JSONObject out) throws JSONException {
        out.put("rentaDexReady", isReady());
        if (deviceManager == null) {
            return;
        }
        String initError = deviceManager.getInitError();
        if (initError != null) {
            out.put("rentaDexInitError", initError);
        }
        if (!deviceManager.isReady()) {
            return;
        }
        // These keys match the ones written by buildSnapshotJson, so the heartbeat and the
        // snapshot report door states the same way.
        out.put("rentaDexListenerRegistered", deviceManager.isListenerRegistered());
        out.put("leftState", deviceManager.getLeftFrontDoorState());
        out.put("rightState", deviceManager.getRightFrontDoorState());
        out.put("leftRearState", deviceManager.getLeftRearDoorState());
        out.put("rightRearState", deviceManager.getRightRearDoorState());
        out.put("trunkState", deviceManager.getTrunkState());
    }

    public JSONObject buildSnapshotJson() throws JSONException {
        JSONObject root = new JSONObject();
        // Returns an empty object, not null, when the SDK is not ready, so callers can serialize
        // the result directly.
        if (deviceManager == null || !deviceManager.isReady()) {
            return root;
        }
        root.put("leftState", deviceManager.getLeftFrontDoorState());
        root.put("rightState", deviceManager.getRightFrontDoorState());
        root.put("leftRearState", deviceManager.getLeftRearDoorState());
        root.put("rightRearState", deviceManager.getRightRearDoorState());
        root.put("trunkState", deviceManager.getTrunkState());
        return root;
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
        // exception pass. The return type exists only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
