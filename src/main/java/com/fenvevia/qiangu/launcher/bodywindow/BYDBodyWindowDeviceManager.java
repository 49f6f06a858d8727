/*
 * Controls door windows, moon roof and sunshade on a BYD bodywork device by looking up each device
 * method by name through reflection and invoking it. Any Throwable from a lookup or call is
 * caught, logged and turned into a failure result. The constructor obtains the device once, and
 * each device call checks it for null first. Window writes try the four-window setAllWindowState
 * call and fall back to the per-window setBodyWindowCtrlState. Moon roof and sunshade writes first
 * read the opening percent and skip the write when the target already holds. Methods ending in
 * Detail return null on success or an error text, and the boolean variants wrap them.
 */
package com.fenvevia.qiangu.launcher.bodywindow;

import android.content.Context;
import android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 车身车窗、天窗与遮阳帘控制（通过反射调用 {@link BYDAutoBodyworkDevice}）。
 * <p>
 * 四门：{@code setAllWindowState(lf, rf, lr, rr)}，参数值 0 表示「本门不动」（KEEP）；
 * 单门写入时其余三位填 0。整单失败时回退到单窗 {@code setBodyWindowCtrlState}。
 * <p>
 * 天窗：{@link BodyMoonRoofValues}（0=关/100=开/5=通风）。
 * <p>
 * 天窗与帘写入前先读开度百分比，已是目标态则直接返回成功。
 */
public class BYDBodyWindowDeviceManager {

    private static final String TAG = "BYDBodyWindowDeviceMgr";

    /**
     * A write counts as failed only when the call returned an Integer other than 0. Null, which
     * Method.invoke yields for a void method, and any non-Integer result count as success. For
     * example, ret 0 gives true and ret -1 gives false.
     */
    private static boolean isSdkWriteOk(Object ret) {
        return !(ret instanceof Integer) || (Integer) ret == 0;
    }

    /**
     * Set to true only after setSunshadeCloseDetail has closed the moon roof before the sunshade,
     * and cleared by consumeClosedMoonRoofFirst. Volatile, so a read on another thread sees the
     * latest write.
     */
    private volatile boolean pendingClosedMoonRoofFirst;
    private final BYDAutoBodyworkDevice device;
    /**
     * Null when construction got a device. Otherwise it holds the reason: either a null instance
     * or the exception class and message.
     */
    private final String initError;

    public BYDBodyWindowDeviceManager(Context context) {
        BYDAutoBodyworkDevice dev = null;
        String err = null;
        try {
            dev = BYDAutoBodyworkDevice.getInstance(context);
            if (dev == null) {
                err = "getInstance 返回 null";
            } else {
                Log.i(TAG, "window device ready");
            }
        } catch (Throwable t) {
            // Catching Throwable, including linkage errors when the SDK class is absent at
            // runtime, means construction never throws. The manager is then simply not ready.
            err = t.getClass().getSimpleName() + ": " + t.getMessage();
            Log.e(TAG, "init", t);
        }
        this.device = dev;
        this.initError = err;
    }

    public boolean isReady() {
        return device != null && initError == null;
    }

    public String getInitError() {
        return initError;
    }

    /**
     * Does nothing: the device instance is neither closed nor cleared here.
     */
    public void release() {
    }

    /** 四门半开（2）。 */
    public boolean setAllWindowsHalfOpen() {
        // Code 2 goes to all four windows, and true only means the reflective call did not throw.
        return setAllWindowState(2, 2, 2, 2);
    }

    public boolean setOneWindowState(int windowArea, int value) {
        // True when the detail variant returned no error text.
        return setOneWindowStateDetail(windowArea, value) == null;
    }

    /** 窗位 0~3（左前、右前、左后、右后）→ 四门整单写入，其余位填 KEEP(0)。 */
    private boolean setOneWindowViaAll(int windowArea, int value) {
        // Zeros are the KEEP code, so only the chosen window gets a command. For example,
        // windowArea 2 with value 1 sends (0, 0, 1, 0).
        int lf = 0;
        int rf = 0;
        int lr = 0;
        int rr = 0;
        switch (windowArea) {
            case 0: lf = value; break;
            case 1: rf = value; break;
            case 2: lr = value; break;
            case 3: rr = value; break;
            // Areas outside 0..3 return false without touching the device, which sends
            // setOneWindowStateDetail on to the single-window API.
            default: return false;
        }
        return setAllWindowState(lf, rf, lr, rr);
    }

    private String setBodyWindowCtrlStateDetail(int sdkWindow, int value) {
        if (device == null) {
            return "设备空";
        }
        try {
            Method m = device.getClass().getMethod("setBodyWindowCtrlState",
                    int.class, int.class);
            // A non-zero Integer result is treated as failure by isSdkWriteOk.
            Object ret = m.invoke(device, sdkWindow, value);
            boolean ok = isSdkWriteOk(ret);
            Log.i(TAG, "setBodyWindowCtrlState area=" + sdkWindow + " state=" + value
                    + " ret=" + ret + " ok=" + ok);
            // Null signals success. Otherwise the raw return code is embedded in the text, e.g.
            // ret -1 gives "回码=-1".
            return ok ? null : "回码=" + ret;
        } catch (Throwable t) {
            Log.w(TAG, "setBodyWindowCtrlState area=" + sdkWindow + ": " + t.getMessage());
            // Exceptions become "ClassName:message" instead of propagating to the caller.
            return t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    public String setOneWindowStateDetail(int windowArea, int value) {
        // An area that toSdkArea maps to a negative value is rejected before any device call. The
        // SDK area number is kept for the fallback and for the error text.
        int sdkWindow = BodyWindowValues.toSdkArea(windowArea);
        if (sdkWindow < 0) {
            return "窗位非法 window=" + windowArea;
        }
        // 先 SetAll（四门一包、KEEP 留 0）
        if (setOneWindowViaAll(windowArea, value)) {
            return null;
        }
        // Reached only when the four-window call threw or the area was outside 0..3, and it uses
        // the SDK area number rather than the 0..3 index.
        String bodyErr = setBodyWindowCtrlStateDetail(sdkWindow, value);
        if (bodyErr == null) {
            Log.i(TAG, "setOneWindowState 单窗API兜底成功 area=" + sdkWindow + " state=" + value);
            return null;
        }
        // The text names both failed routes, so a log shows that neither write path worked.
        return "单窗失败 area=" + sdkWindow + " state=" + value
                + "；四门KEEP失败；单窗API:" + bodyErr;
    }

    /**
     * 四门车窗同时下发。
     * 单门请用 {@link #setOneWindowState}（其余参数内部填 KEEP）。
     */
    public boolean setAllWindowState(int lf, int rf, int lr, int rr) {
        if (device == null) {
            return false;
        }
        try {
            // The method is looked up on every call. A device without the four-int overload throws
            // NoSuchMethodException, which is caught below and reported as false.
            Method m = device.getClass().getMethod("setAllWindowState",
                    int.class, int.class, int.class, int.class);
            // The invoke result is not examined, so true means only that the call returned without
            // throwing.
            m.invoke(device, lf, rf, lr, rr);
            Log.i(TAG, "setAllWindowState lf=" + lf + " rf=" + rf + " lr=" + lr + " rr=" + rr);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setAllWindowState failed: " + t.getMessage());
            return false;
        }
    }

    /** 全车同时开窗：{@code setAllWindowState(1,1,1,1)}。 */
    public boolean setAllWindowsOpen() {
        return setAllWindowState(1, 1, 1, 1);
    }

    /** 一键透气：四门 4。 */
    public boolean setAllWindowsVent() {
        return setAllWindowState(4, 4, 4, 4);
    }

    /** 一键通风：四门 5。 */
    public boolean setAllWindowsVentilate() {
        return setAllWindowState(5, 5, 5, 5);
    }

    /**
     * The return code is logged but not checked, so any call that does not throw counts as
     * success.
     */
    public boolean setSunshadeState(int openPercent) {
        if (device == null) {
            return false;
        }
        try {
            Method m = device.getClass().getMethod("setSunshadeState", int.class);
            Object ret = m.invoke(device, openPercent);
            Log.i(TAG, "setSunshadeState state=" + openPercent + " ret=" + ret);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setSunshadeState failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * 天窗：0=关 / 100=开。
     * 帘开度用 {@link #setSunshadeOpen()}(50)。
     */
    public boolean setMoonRoofState(int openPercent) {
        // Same as setSunshadeState: any call that returns without throwing counts as success,
        // whatever the code.
        if (device == null) {
            return false;
        }
        try {
            Method m = device.getClass().getMethod("setMoonRoofState", int.class);
            Object ret = m.invoke(device, openPercent);
            Log.i(TAG, "setMoonRoofState state=" + openPercent + " ret=" + ret);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "setMoonRoofState failed: " + t.getMessage());
            return false;
        }
    }

    /** 成功返回 null，失败返回错误描述。 */
    public String setMoonRoofStateDetail(int openPercent) {
        if (device == null) {
            return "设备空";
        }
        try {
            Method m = device.getClass().getMethod("setMoonRoofState", int.class);
            Object ret = m.invoke(device, openPercent);
            Log.i(TAG, "setMoonRoofState state=" + openPercent + " ret=" + ret);
            // This is the only moon roof writer that checks the return code. A non-zero Integer
            // becomes an error text even though no exception occurred.
            if (!isSdkWriteOk(ret)) {
                return "setMoonRoofState(" + openPercent + ") 回码=" + ret;
            }
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "setMoonRoofState failed: " + t.getMessage());
            return "setMoonRoofState(" + openPercent + ") "
                    + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    public boolean setMoonRoofOpen() {
        return setMoonRoofOpenDetail() == null;
    }

    public String setMoonRoofOpenDetail() {
        // Returns success without writing when the current percent matches target code 1 per
        // BodyWindowValues. An unreadable percent always leads to a write.
        if (skipMoonRoofIfAlready("open", 1)) {
            return null;
        }
        int moonOpenFull = BodyMoonRoofValues.moonRoofOpen();
        // Pins the written value to 100 whatever moonRoofOpen returns.
        if (moonOpenFull != 100) {
            moonOpenFull = 100;
        }
        Log.i(TAG, "setMoonRoofOpenDetail moonOpenFull=" + moonOpenFull);
        return setMoonRoofStateDetail(moonOpenFull);
    }

    public boolean setMoonRoofClose() {
        return setMoonRoofCloseDetail() == null;
    }

    public String setMoonRoofCloseDetail() {
        // The skip check uses target code 2, but the value written is STATE_CLOSE (0).
        if (skipMoonRoofIfAlready("close", 2)) {
            return null;
        }
        return setMoonRoofStateDetail(BodyMoonRoofValues.STATE_CLOSE);
    }

    public boolean setMoonRoofVent() {
        return setMoonRoofVentDetail() == null;
    }

    public String setMoonRoofVentDetail() {
        // The skip check uses target code 5, and the write goes through voiceCtlMoonRoof with
        // action 5 rather than setMoonRoofState.
        if (skipMoonRoofIfAlready("vent", 5)) {
            return null;
        }
        return voiceCtlMoonRoofDetail(BodyMoonRoofValues.MOON_ROOF_VOICE_VENT);
    }

    /**
     * 单独打开天窗帘：{@link BodyMoonRoofValues#SUNSHADE_OPEN}，不写 setMoonRoofState。
     */
    public boolean setSunshadeOpen() {
        return setSunshadeOpenDetail() == null;
    }

    public String setSunshadeOpenDetail() {
        // Passing closing=false makes the skip test BodyWindowValues.isSunshadeOpenEnough.
        if (skipSunshadeIfAlready("open", false)) {
            return null;
        }
        return setSunshadeStateDetail(BodyMoonRoofValues.SUNSHADE_OPEN);
    }

    /**
     * 单独关闭天窗帘：{@link BodyMoonRoofValues#STATE_CLOSE}。
     * 若天窗未关，会先发 {@code setMoonRoofState(0)} 再写帘（见 {@link #setSunshadeCloseDetail}）。
     */
    public boolean setSunshadeClose() {
        return setSunshadeCloseDetail() == null;
    }

    public String setSunshadeCloseDetail() {
        if (skipSunshadeIfAlready("close", true)) {
            return null;
        }
        // Reads the roof percent independently of the sunshade check. A -1 for an unreadable roof
        // is passed to isClosedPercent unchanged.
        int percent = getMoonRoofOpenPercent();
        Log.i(TAG, "sunshade close check moonRoof percent=" + percent);
        if (!BodyWindowValues.isClosedPercent(percent)) {
            // 任何非关态：先关车顶再拉帘
            if (!skipMoonRoofIfAlready("close-before-sunshade", 2)) {
                String roofErr = setMoonRoofStateDetail(BodyMoonRoofValues.STATE_CLOSE);
                // A failed roof close returns before the sunshade is touched, and the pending flag
                // is left unchanged.
                if (roofErr != null) {
                    return roofErr;
                }
                // Set before the pause, so a caller reading it after this method returns learns
                // that the roof was closed in this call.
                pendingClosedMoonRoofFirst = true;
                Log.i(TAG, "sunshade close: closed moonRoof first, then sunshade");
                try {
                    // Blocks the calling thread for 400 ms between the roof close and the sunshade
                    // write. An interrupt ends the wait early and restores the interrupt status,
                    // and the sunshade write still follows.
                    Thread.sleep(400L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Reached both after closing the roof and when the roof was already closed or its percent
        // accepted by isClosedPercent.
        return setSunshadeStateDetail(BodyMoonRoofValues.STATE_CLOSE);
    }

    /** 消费一次：关帘前是否先发过 setMoonRoofState(0)。 */
    public boolean consumeClosedMoonRoofFirst() {
        // Returns the flag and resets it, so each roof-first close is reported to one consumer.
        boolean v = pendingClosedMoonRoofFirst;
        pendingClosedMoonRoofFirst = false;
        return v;
    }

    public String setSunshadeStateDetail(int openPercent) {
        if (device == null) {
            return "设备空";
        }
        try {
            Method m = device.getClass().getMethod("setSunshadeState", int.class);
            Object ret = m.invoke(device, openPercent);
            Log.i(TAG, "setSunshadeState state=" + openPercent + " ret=" + ret);
            // The return value is only logged, so any call that does not throw yields null.
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "setSunshadeState failed: " + t.getMessage());
            return "setSunshadeState(" + openPercent + ") "
                    + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    public boolean voiceCtlMoonRoof(int action) {
        return voiceCtlMoonRoofDetail(action) == null;
    }

    public String voiceCtlMoonRoofDetail(int action) {
        if (device == null) {
            return "设备空";
        }
        try {
            Method m = device.getClass().getMethod("voiceCtlMoonRoof", int.class);
            Object ret = m.invoke(device, action);
            Log.i(TAG, "voiceCtlMoonRoof cmd=" + action + " ret=" + ret);
            // As with the sunshade writer, the return code is not checked; only a thrown error
            // yields an error text.
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "voiceCtlMoonRoof failed: " + t.getMessage());
            return "voiceCtlMoonRoof(" + action + ") "
                    + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    /** 天窗开度百分比（部位 5）。 */
    public int getMoonRoofOpenPercent() {
        return getWindowOpenPercent(5);
    }

    /** 遮阳帘开度百分比（部位 6）。 */
    public int getSunshadeOpenPercent() {
        return getWindowOpenPercent(6);
    }

    public int getWindowOpenPercent(int area) {
        if (device == null) {
            return -1;
        }
        try {
            Method m = device.getClass().getMethod("getWindowOpenPercent", int.class);
            Object ret = m.invoke(device, area);
            if (ret instanceof Integer) {
                int p = (Integer) ret;
                // Values outside 0..100 fold into -1, the same value used for no device, a
                // non-Integer result or an error. For example, 120 becomes -1.
                return (p >= 0 && p <= 100) ? p : -1;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getWindowOpenPercent(" + area + "): " + t.getMessage());
        }
        return -1;
    }

    public int getOneWindowState(int windowArea) {
        int sdkWindow = BodyWindowValues.toSdkArea(windowArea);
        if (sdkWindow < 0) {
            return -1;
        }
        // Returns -1 for an area that toSdkArea rejects, and otherwise passes on the SDK result.
        return getWindowStateSdk(sdkWindow);
    }

    public int getWindowStateSdk(int sdkWindow) {
        if (device == null) {
            return -1;
        }
        try {
            Method m = device.getClass().getMethod("getWindowState", int.class);
            Object ret = m.invoke(device, sdkWindow);
            if (ret instanceof Integer) {
                // Any Integer is returned unchanged without a range check, so a device value of -1
                // cannot be told apart from a failure.
                return (Integer) ret;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getWindowState(" + sdkWindow + "): " + t.getMessage());
        }
        return -1;
    }

    private boolean skipMoonRoofIfAlready(String label, int target) {
        int percent = getMoonRoofOpenPercent();
        Log.i(TAG, "moonRoof before " + label + " percent=" + percent);
        // An unreadable percent returns false, so the caller writes anyway rather than skipping.
        if (percent < 0 || percent > 100) {
            Log.w(TAG, "moonRoof " + label + " unread, write");
            return false;
        }
        // Whether the percent matches is decided by BodyWindowValues from the caller's target
        // code.
        if (BodyWindowValues.matchesWriteTargetByPercent(target, percent)) {
            Log.i(TAG, "moonRoof " + label + " already percent=" + percent + ", skip");
            return true;
        }
        return false;
    }

    private boolean skipSunshadeIfAlready(String label, boolean closing) {
        int percent = getSunshadeOpenPercent();
        Log.i(TAG, "sunshade before " + label + " percent=" + percent);
        if (percent < 0 || percent > 100) {
            Log.w(TAG, "sunshade " + label + " unread, write");
            return false;
        }
        // Closing tests isClosedPercent, and opening tests isSunshadeOpenEnough.
        boolean already = closing
                ? BodyWindowValues.isClosedPercent(percent)
                : BodyWindowValues.isSunshadeOpenEnough(percent);
        if (already) {
            Log.i(TAG, "sunshade " + label + " already percent=" + percent + ", skip");
            return true;
        }
        return false;
    }

    public String setAllWindowStatesDetail(int lf, int rf, int lr, int rr) {
        // Tries the single four-window call first; only a failure there leads to the per-window
        // loop below.
        if (setAllWindowState(lf, rf, lr, rr)) {
            return null;
        }
        // 整单失败时逐窗用单窗 API 兜底
        int v0 = lf, v1 = rf, v2 = lr, v3 = rr;
        // vals[i] pairs with areas[i], so each window keeps its own command.
        int[] vals = {v0, v1, v2, v3};
        // SetAll 四门顺序：0 左前, 1 右前, 2 左后, 3 右后
        int[] areas = {0, 1, 2, 3};
        boolean anyOk = false;
        boolean anyTried = false;
        StringBuilder errs = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // KEEP（0）跳过
            if (vals[i] == 0) {
                continue;
            }
            anyTried = true;
            int windowArea = areas[i];
            int sdkWindow = BodyWindowValues.toSdkArea(windowArea);
            // Each non-KEEP window is tried on its own, and one failure does not stop the others.
            String err = setBodyWindowCtrlStateDetail(sdkWindow, vals[i]);
            if (err == null) {
                anyOk = true;
                Log.i(TAG, "setAllWindowStates 单窗API兜底成功 area=" + sdkWindow + " state=" + vals[i]);
            } else {
                if (errs.length() > 0) {
                    errs.append("；");
                }
                errs.append("area=").append(sdkWindow).append(":").append(err);
            }
        }
        // For example, (0, 0, 0, 0) after a four-window failure returns this text without any
        // per-window call.
        if (!anyTried) {
            return "四门全是KEEP";
        }
        if (errs.length() == 0) {
            return null;
        }
        // Partial success counts as success. For example, with (1, 0, 0, 1), if left front works
        // and right rear fails, the error is logged and null is returned.
        if (anyOk) {
            Log.w(TAG, "setAllWindowStates 部分成功，其余失败：" + errs);
            return null;
        }
        // Reached only when every attempted window failed.
        return "四门失败且单窗API失败：" + errs;
    }
}
