/*
 * Turns a set-pad-rotation command into a reflective call on the vehicle settings device and
 * reports the outcome as JSON. init stores the Context that invokeSetPadRotation needs; until a
 * non-null one is given, every call returns -1. handleCommand checks the command name, reads the
 * requested value (default 2), makes the call and packs value, ret and ok into a new JSONObject.
 */
package com.fenvevia.qiangu.launcher.padrotation;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经反射调用 BYDAutoSettingDevice.setPadRotation。
 */
public final class PadRotationCoreHandler {

    private static final String TAG = "PadRotationCore";

    private Context sdkContext;

    /**
     * The device class is looked up by name on each call, so an absent class becomes a caught
     * exception. Any lookup, access or invocation failure is logged and mapped to -1. A null or
     * non-Integer return maps to 0.
     */
    private int invokeSetPadRotation(int value) {
        if (sdkContext == null) {
            Log.w(TAG, "sdkContext null");
            return -1;
        }
        try {
            Class<?> devClass = Class.forName("android.hardware.bydauto.setting.BYDAutoSettingDevice");
            Object dev = devClass.getMethod("getInstance", Context.class).invoke(null, sdkContext);
            if (dev == null) {
                Log.w(TAG, "BYDAutoSettingDevice.getInstance null");
                return -1;
            }
            Object r = devClass.getMethod("setPadRotation", int.class).invoke(dev, value);
            if (r == null) {
                return 0;
            }
            return r instanceof Integer ? ((Integer) r).intValue() : 0;
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever setPadRotation itself threw, so the cause
            // is logged to show the SDK's own exception.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.w(TAG, "setPadRotation(" + value + "): " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            return -1;
        } catch (Throwable t) {
            Log.w(TAG, "setPadRotation(" + value + "): " + t.getMessage());
            return -1;
        }
    }

    /**
     * A null context is ignored, so an earlier context stays in place.
     */
    public void init(Context context) {
        if (context != null) {
            this.sdkContext = context;
        }
    }

    public JSONObject handleCommand(String cmd, JSONObject arg) throws JSONException {
        // An unknown command throws instead of producing a JSON error reply.
        if (!PadRotationIpc.CMD_SET.equals(cmd)) {
            throw new IllegalArgumentException("未知命令: " + cmd);
        }
        int value = 2;
        if (arg != null) {
            value = arg.optInt(PadRotationIpc.KEY_VALUE, 2);
        }
        int ret = invokeSetPadRotation(value);
        JSONObject out = new JSONObject();
        out.put(PadRotationIpc.KEY_VALUE, value);
        out.put(PadRotationIpc.KEY_RET, ret);
        // ok follows ret >= 0. For example, a null arg gives value 2, and an SDK return of 0 gives
        // {value:2, ret:0, ok:true}. A reflection failure gives ret -1 and ok false.
        out.put(PadRotationIpc.KEY_OK, ret >= 0);
        return out;
    }
}
