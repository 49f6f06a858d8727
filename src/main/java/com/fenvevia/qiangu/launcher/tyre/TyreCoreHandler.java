/*
 * Serves tyre pressure and wheel temperature IPC requests by owning one pressure manager and one
 * wheel temperature manager. init builds both managers and hands them whichever change listeners
 * are already stored, so listeners may be set before or after init. After release, isReady is
 * false and handleCommand throws IllegalStateException. A read-all queries areas 1 to 4, adds the
 * four wheel temperatures when that side is ready, and also writes the result to the shared
 * snapshot file; any other command reads one area. enrichHeartbeat and buildSnapshotJson reuse the
 * same readers for status and snapshot output.
 */
package com.fenvevia.qiangu.launcher.tyre;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 胎压/轮温 IPC handler：封装 {@link BYDTyreDeviceManager} 与 {@link BYDTyreWheelTempManager}。
 */
public final class TyreCoreHandler {

    private static final String TAG = "TyreCoreHandler";

    /**
     * Both managers are null before init and after release, so every reader checks for null before
     * using them.
     */
    private BYDTyreDeviceManager deviceManager;
    private BYDTyreWheelTempManager wheelTempManager;
    /**
     * The stored listeners survive release and are passed to the managers that the next init
     * creates.
     */
    private BYDTyreDeviceManager.PressureChangeListener pressureChangeListener;
    private BYDTyreWheelTempManager.TempChangeListener wheelTempChangeListener;

    public void init(Context context) {
        // Releasing first lets init be called again without leaving the old managers registered.
        release();
        deviceManager = new BYDTyreDeviceManager(context, pressureChangeListener);
        wheelTempManager = new BYDTyreWheelTempManager(context, wheelTempChangeListener);
        // A manager that is not ready is still kept, and handleCommand rejects requests until
        // isReady holds.
        if (!deviceManager.isReady()) {
            Log.w(TAG, "胎压 SDK 未就绪: " + deviceManager.getInitError());
        } else {
            Log.i(TAG, "胎压 SDK 已初始化");
        }
        if (wheelTempManager != null && !wheelTempManager.isReady()) {
            Log.w(TAG, "轮温 SDK 未就绪");
        } else if (wheelTempManager != null) {
            Log.i(TAG, "轮温 SDK 就绪 listener=" + wheelTempManager.isListenerRegistered()
                    + " tFL=" + wheelTempManager.getWheelTemperature(BYDTyreWheelTempManager.areaLeftFront())
                    + " tFR=" + wheelTempManager.getWheelTemperature(BYDTyreWheelTempManager.areaRightFront())
                    + " tRL=" + wheelTempManager.getWheelTemperature(BYDTyreWheelTempManager.areaLeftRear())
                    + " tRR=" + wheelTempManager.getWheelTemperature(BYDTyreWheelTempManager.areaRightRear()));
        }
    }

    public boolean isReady() {
        // Only the pressure manager decides readiness; wheel temperature readiness is reported
        // separately in the heartbeat.
        return deviceManager != null && deviceManager.isReady();
    }

    public void release() {
        if (wheelTempManager != null) {
            wheelTempManager.release();
            wheelTempManager = null;
        }
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }
    }

    /**
     * Updates the stored listener and, if a manager exists, the live one too, so the call works
     * before or after init.
     */
    public void setPressureChangeListener(BYDTyreDeviceManager.PressureChangeListener listener) {
        pressureChangeListener = listener;
        if (deviceManager != null) {
            deviceManager.setPressureChangeListener(listener);
        }
    }

    public void setWheelTempChangeListener(BYDTyreWheelTempManager.TempChangeListener listener) {
        wheelTempChangeListener = listener;
        if (wheelTempManager != null) {
            wheelTempManager.setTempChangeListener(listener);
        }
    }

    /**
     * 处理胎压相关 IPC 命令。
     *
     * @param cmd  {@link TyreIpc#CMD_GET_ALL} / {@link TyreIpc#CMD_GET_ONE}
     * @param data 请求 payload（单个读取需含 area）
     * @return 响应 data；失败时抛出 {@link IllegalStateException} 或 {@link IllegalArgumentException}，
     *         构建 JSON 失败时原样抛出 {@link JSONException}
     */
    public JSONObject handleCommand(String cmd, JSONObject data) {
        try {
            if (deviceManager == null || !deviceManager.isReady()) {
                throw new IllegalStateException("胎压 SDK 未就绪"
                        + (deviceManager != null ? ": " + deviceManager.getInitError() : ""));
            }

            JSONObject respData = new JSONObject();

            // Any command other than CMD_GET_ALL, including unknown names, takes the single-area
            // branch and needs an area.
            if (TyreIpc.CMD_GET_ALL.equals(cmd)) {
                putPressureAndTemp(respData);
                Log.i(TAG, "getAllTyrePressure " + respData);
                // writeJson adds a ts field to respData itself, so the returned response also
                // carries ts, while the log line above does not.
                TyreSnapshotFile.writeJson(respData);
            } else {
                if (data == null || !data.has(TyreIpc.KEY_AREA)) {
                    throw new IllegalArgumentException("缺少 area 参数");
                }
                // getInt throws JSONException when area is not a number, and the catch below
                // rethrows it unchecked. For area 2 the reply is {"area":2,"value":<pressure of
                // area 2>}.
                int area = data.getInt(TyreIpc.KEY_AREA);
                respData.put(TyreIpc.KEY_AREA, area);
                respData.put(TyreIpc.KEY_VALUE, deviceManager.getTyrePressure(area));
            }
            return respData;
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword is there only for the compiler's flow
            // analysis.
            throw sneakyThrow(e);
        }
    }

    private void putPressureAndTemp(JSONObject target) throws JSONException {
        // Areas 1 to 4 map in order to front-left, front-right, rear-left and rear-right, matching
        // the keys fl, fr, rl and rr.
        int fl = deviceManager.getTyrePressure(1);
        int fr = deviceManager.getTyrePressure(2);
        int rl = deviceManager.getTyrePressure(3);
        int rr = deviceManager.getTyrePressure(4);
        target.put(TyreIpc.KEY_FL, fl);
        target.put(TyreIpc.KEY_FR, fr);
        target.put(TyreIpc.KEY_RL, rl);
        target.put(TyreIpc.KEY_RR, rr);
        // Temperature keys are added only when the wheel temperature manager is ready, so a reply
        // may hold just the four pressures.
        if (wheelTempManager != null && wheelTempManager.isReady()) {
            target.put(TyreIpc.KEY_T_FL, wheelTempManager.getWheelTemperature(
                    BYDTyreWheelTempManager.areaLeftFront()));
            target.put(TyreIpc.KEY_T_FR, wheelTempManager.getWheelTemperature(
                    BYDTyreWheelTempManager.areaRightFront()));
            target.put(TyreIpc.KEY_T_RL, wheelTempManager.getWheelTemperature(
                    BYDTyreWheelTempManager.areaLeftRear()));
            target.put(TyreIpc.KEY_T_RR, wheelTempManager.getWheelTemperature(
                    BYDTyreWheelTempManager.areaRightRear()));
        }
    }

    /** 心跳 payload 补充就绪状态。 */
    public void enrichHeartbeat(JSONObject payload) throws JSONException {
        payload.put("tyreReady", isReady());
        // tyreReady is always written. System state and the listener flag are added only when the
        // pressure manager is ready, while the wheel temperature keys appear whenever that manager
        // exists, ready or not.
        if (deviceManager != null && deviceManager.isReady()) {
            payload.put("tyreSystemState", deviceManager.getTyreSystemState());
            payload.put("tyreListenerRegistered", deviceManager.isListenerRegistered());
        }
        if (wheelTempManager != null) {
            payload.put("tyreWheelTempReady", wheelTempManager.isReady());
            payload.put("tyreWheelTempListenerRegistered",
                    wheelTempManager.isListenerRegistered());
        }
    }

    /** 读取当前胎压轮温。 */
    public JSONObject buildSnapshotJson() throws JSONException {
        JSONObject data = new JSONObject();
        // Returns an empty object instead of throwing when the pressure side is not ready.
        if (deviceManager != null && deviceManager.isReady()) {
            putPressureAndTemp(data);
        }
        return data;
    }

    /** 不声明受检异常，原样重新抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // through without being declared. The cast is erased, and the original exception object is
        // thrown as is.
        throw (T) thrown;
    }
}
