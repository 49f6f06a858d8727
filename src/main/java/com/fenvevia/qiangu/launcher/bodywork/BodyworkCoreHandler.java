/*
 * Owns the bodywork device manager and exposes it as state snapshots, heartbeat fields and a
 * command dispatcher keyed by name. init() must run before queries or commands return data. It
 * replaces any earlier manager and re-applies the listeners stored here, and when the SDK is ready
 * it logs and pushes the current door and trunk states once. Listeners can be set before or after
 * init, because both paths store them in this object and hand them to the live manager. No method
 * is synchronized and the fields are not volatile.
 */
package com.fenvevia.qiangu.launcher.bodywork;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车身核心能力入口：车门/后备箱状态查询与推送。
 */
public final class BodyworkCoreHandler {

    private static final String TAG = "BodyworkCoreHandler";

    /**
     * Null before init() and after release(); each public method checks for that.
     */
    private BYDBodyworkDeviceManager deviceManager;
    /**
     * Stored here so the listeners outlive a re-init: init() builds a new manager and hands these
     * to it.
     */
    private BYDBodyworkDeviceManager.DoorListener doorListener;
    private BYDBodyworkDeviceManager.AutoVinListener autoVinListener;

    public void init(Context context) {
        // Releases the previous manager first, so its SDK listener is unregistered before the new
        // one registers.
        release();
        deviceManager = new BYDBodyworkDeviceManager(context);
        deviceManager.setDoorListener(doorListener);
        deviceManager.setAutoVinListener(autoVinListener);
        if (!deviceManager.isReady()) {
            Log.w(TAG, "车身 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            // The log records only whether a VIN was found, never the VIN itself.
            String vin = deviceManager.getAutoVIN();
            Log.i(TAG, "车身 SDK 已初始化"
                    + " listener=" + deviceManager.isListenerRegistered()
                    + " lfDoor=" + deviceManager.getLeftFrontDoorState()
                    + " rfDoor=" + deviceManager.getRightFrontDoorState()
                    + " lrDoor=" + deviceManager.getLeftRearDoorState()
                    + " rrDoor=" + deviceManager.getRightRearDoorState()
                    + " trunk=" + deviceManager.getTrunkState()
                    + " vin=" + (vin != null ? "ok" : "empty"));
            // Pushes each area's current state once with fromCallback false, so subscribers get a
            // baseline before any SDK change callback.
            notifyCurrentStates(false);
        }
    }

    /**
     * Drops the manager reference but keeps the stored listeners, so a following init() reconnects
     * them.
     */
    public void release() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    public void setDoorListener(BYDBodyworkDeviceManager.DoorListener listener) {
        doorListener = listener;
        if (deviceManager != null) {
            deviceManager.setDoorListener(listener);
        }
    }

    public void setAutoVinListener(BYDBodyworkDeviceManager.AutoVinListener listener) {
        autoVinListener = listener;
        if (deviceManager != null) {
            deviceManager.setAutoVinListener(listener);
        }
    }

    public boolean isReady() {
        return deviceManager != null && deviceManager.isReady();
    }

    /**
     * Does nothing without a listener or a ready manager; otherwise it calls the listener five
     * times in fixed order: left front, right front, left rear, right rear, trunk.
     */
    private void notifyCurrentStates(boolean fromCallback) {
        if (doorListener == null || deviceManager == null || !deviceManager.isReady()) {
            return;
        }
        doorListener.onDoorStateChanged(BodyworkDoorValues.AREA_LEFT_FRONT,
                deviceManager.getLeftFrontDoorState(), fromCallback);
        doorListener.onDoorStateChanged(BodyworkDoorValues.AREA_RIGHT_FRONT,
                deviceManager.getRightFrontDoorState(), fromCallback);
        doorListener.onDoorStateChanged(BodyworkDoorValues.AREA_LEFT_REAR,
                deviceManager.getLeftRearDoorState(), fromCallback);
        doorListener.onDoorStateChanged(BodyworkDoorValues.AREA_RIGHT_REAR,
                deviceManager.getRightRearDoorState(), fromCallback);
        doorListener.onDoorStateChanged(BodyworkDoorValues.AREA_TRUNK,
                deviceManager.getTrunkState(), fromCallback);
    }

    /**
     * An empty object means the SDK is not ready; the key names match the door-state keys written
     * by enrichHeartbeat.
     */
    public JSONObject buildSnapshotJson() throws JSONException {
        JSONObject out = new JSONObject();
        if (deviceManager != null && deviceManager.isReady()) {
            out.put("leftState", deviceManager.getLeftFrontDoorState());
            out.put("rightState", deviceManager.getRightFrontDoorState());
            out.put("leftRearState", deviceManager.getLeftRearDoorState());
            out.put("rightRearState", deviceManager.getRightRearDoorState());
            out.put("trunkState", deviceManager.getTrunkState());
        }
        return out;
    }

    /** 向心跳数据写入车身就绪状态、初始化错误与车门状态。 */
    public void enrichHeartbeat(JSONObject out) throws JSONException {
        out.put("bodyworkReady", isReady());
        if (deviceManager == null) {
            return;
        }
        // An init error can exist only while the manager is not ready, so at most one of the error
        // and the door-state block is written.
        if (deviceManager.getInitError() != null) {
            out.put("bodyworkInitError", deviceManager.getInitError());
        }
        if (deviceManager.isReady()) {
            out.put("bodyworkListenerRegistered", deviceManager.isListenerRegistered());
            out.put("leftState", deviceManager.getLeftFrontDoorState());
            out.put("rightState", deviceManager.getRightFrontDoorState());
            out.put("leftRearState", deviceManager.getLeftRearDoorState());
            out.put("rightRearState", deviceManager.getRightRearDoorState());
            out.put("trunkState", deviceManager.getTrunkState());
        }
    }

    /**
     * Checks readiness first, then matches cmd by exact string; each match returns a fresh object
     * with a state, vin or ok key, and an unknown cmd throws IllegalArgumentException.
     */
    public JSONObject handleCommand(String cmd, JSONObject p) {
        try {
            // When not ready it throws IllegalStateException, adding the init error if a manager
            // exists, for example the message for getInstance returning null.
            if (deviceManager == null || !deviceManager.isReady()) {
                throw new IllegalStateException("车身 SDK 未就绪"
                        + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
            }
            JSONObject out = new JSONObject();
            if ("getLeftFrontDoorState".equals(cmd)) {
                out.put("state", deviceManager.getLeftFrontDoorState());
                return out;
            }
            if ("getRightFrontDoorState".equals(cmd)) {
                out.put("state", deviceManager.getRightFrontDoorState());
                return out;
            }
            if ("getLeftRearDoorState".equals(cmd)) {
                out.put("state", deviceManager.getLeftRearDoorState());
                return out;
            }
            if ("getRightRearDoorState".equals(cmd)) {
                out.put("state", deviceManager.getRightRearDoorState());
                return out;
            }
            if ("getTrunkState".equals(cmd)) {
                // on follows isTrunkOpen: state 2 gives on=true, while the Integer.MIN_VALUE
                // sentinel gives on=false.
                int state = deviceManager.getTrunkState();
                out.put("state", state);
                out.put("on", BodyworkDoorValues.isTrunkOpen(state));
                return out;
            }
            if ("getAutoVIN".equals(cmd)) {
                // A missing VIN becomes an empty string, so the vin key is always present.
                String vin = deviceManager.getAutoVIN();
                if (vin != null) {
                    out.put("vin", vin);
                } else {
                    out.put("vin", "");
                }
                return out;
            }
            if ("openTrunk".equals(cmd)) {
                // ok is true only if some step of the trunk fallback chain reported 0.
                out.put("ok", deviceManager.openTrunk() == 0);
                return out;
            }
            if ("closeTrunk".equals(cmd)) {
                out.put("ok", deviceManager.closeTrunk() == 0);
                return out;
            }
            if ("setAllWindowsOpen".equals(cmd)) {
                // For window commands, ok only reports that the reflective call did not throw.
                out.put("ok", deviceManager.setAllWindowsOpen());
                return out;
            }
            if ("setAllWindowsHalfOpen".equals(cmd)) {
                out.put("ok", deviceManager.setAllWindowsHalfOpen());
                return out;
            }
            if ("setAllWindowsVent".equals(cmd)) {
                out.put("ok", deviceManager.setAllWindowsVent());
                return out;
            }
            if ("setAllWindowsVentilate".equals(cmd)) {
                out.put("ok", deviceManager.setAllWindowsVentilate());
                return out;
            }
            throw new IllegalArgumentException("未知车身命令: " + cmd);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** 不声明受检异常地原样抛出 JSONException。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
