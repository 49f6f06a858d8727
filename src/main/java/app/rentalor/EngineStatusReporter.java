/*
 * Owns the lifetime of an EngineDeviceManager and reports its state as JSON. init releases any
 * previous manager, builds a new one and attaches the update handler. release unregisters the
 * listeners, cancels the pending refresh and drops the manager. buildStatusJson reads the
 * manager's cached fields, first re-reading engine speeds unless it serves a live push, and falls
 * back to fixed defaults when there is no manager.
 */
package app.rentalor;

import android.content.Context;
import android.hardware.bydauto.engine.BYDAutoEngineDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.util.Log;

import com.fenvevia.qiangu.launcher.vehicle.VehicleSdkGate;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngineStatusReporter {
    public Context context;
    public EngineDeviceManager manager;
    public EngineUpdateHandler updateHandler;
    public boolean sdkMissing;

    public final JSONObject buildStatusJson(boolean onLivePush) throws JSONException {
        // Fresh reads happen only for polling calls that have an engine device; pushes use the
        // values the listeners have already cached.
        boolean refresh = this.manager != null && !onLivePush && this.manager.engineDevice != null;
        if (refresh) {
            this.manager.rpm = this.manager.readRpm();
            this.manager.motorRpm = this.manager.readMotorRpm();
        }
        JSONObject json = new JSONObject();
        json.put("engineApiVersion", 11);
        boolean z = false;
        json.put("engineReady", this.manager != null && (this.manager.engineDevice != null || this.manager.speedDevice != null));
        json.put("engineSpeedListener", this.manager != null && this.manager.speedBound);
        // With a manager but no engine device this flag is true; with no manager at all it is
        // false, and the rpm flag below follows the same rule.
        json.put("engineMotorReadFail", this.manager != null && (this.manager.engineDevice == null || this.manager.motorReadFailed));
        if (this.manager != null && (this.manager.engineDevice != null ? this.manager.rpmReadFailed : true)) {
            z = true;
        }
        json.put("engineRpmReadFail", z);
        // Without a manager: rpm and motorRpm are 0, and accel, brake and speedKmh are -1.
        json.put("rpm", this.manager != null ? this.manager.rpm : 0);
        json.put("motorRpm", this.manager != null ? this.manager.motorRpm : 0);
        json.put("accel", this.manager != null ? this.manager.accel : -1);
        json.put("brake", this.manager != null ? this.manager.brake : -1);
        json.put("speedKmh", this.manager != null ? this.manager.speedKmh : -1);
        json.put("fromCallback", onLivePush);
        return json;
    }

    public final void init(Context context) {
        this.context = context;
        // Released first so the old listeners are unregistered before new ones bind.
        release();
        try {
            this.manager = new EngineDeviceManager(context);
            // Attached only after construction, so callbacks fired while the constructor binds see
            // a null listener.
            this.manager.listener = this.updateHandler;
            boolean ready = (this.manager.engineDevice != null || this.manager.speedDevice != null);
            if (ready) {
                Log.i("EngineCoreHandler",
                        "发动机 SDK 已初始化 rpm=" + this.manager.rpm
                                + " motor=" + this.manager.motorRpm
                                + " accel=" + this.manager.accel
                                + " brake=" + this.manager.brake
                                + " listener=" + this.manager.engineBound
                                + " speedListener=" + this.manager.speedBound);
            } else {
                Log.w("EngineCoreHandler", "发动机 SDK 未就绪: " + this.manager.describe());
            }
        } catch (Throwable t) {
            this.manager = null;
            // On failure the manager is dropped, and sdkMissing is set when
            // VehicleSdkGate.isMissing accepts the throwable.
            if (VehicleSdkGate.isMissing(t)) {
                this.sdkMissing = true;
            }
            Log.e("EngineCoreHandler", "init", t);
        }
    }

    public final void release() {
        EngineDeviceManager em = this.manager;
        if (em != null) {
            // Detached and cancelled first so no refresh is posted for a manager that is being
            // torn down.
            em.listener = null;
            em.handler.removeCallbacks(em.refreshTask);
            em.refreshPosted = false;
            BYDAutoSpeedDevice speedDevice = em.speedDevice;
            if (speedDevice != null && em.speedBound && em.speedListener != null) {
                try {
                    speedDevice.unregisterListener(em.speedListener);
                } catch (Throwable t) {
                    Log.w("BYDEngineDeviceMgr", "speed unregisterListener", t);
                }
            }
            BYDAutoEngineDevice engineDevice = em.engineDevice;
            if (engineDevice != null && em.engineBound && em.engineListener != null) {
                try {
                    engineDevice.unregisterListener(em.engineListener);
                } catch (Throwable t) {
                    Log.w("BYDEngineDeviceMgr", "unregisterListener", t);
                }
            }
            // rpm, motorRpm and speedKmh keep their last values; only binding state, the failure
            // flags, accel, brake and failedKeys are reset.
            em.engineBound = false;
            em.speedBound = false;
            em.engineDevice = null;
            em.speedDevice = null;
            em.engineListener = null;
            em.speedListener = null;
            em.motorReadFailed = false;
            em.rpmReadFailed = false;
            em.accel = -1;
            em.brake = -1;
            em.failedKeys.clear();
            this.manager = null;
        }
    }
}
