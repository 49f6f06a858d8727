/*
 * Takes one command, "setInstrumentCast", and moves an app between the center display (id 0) and a
 * secondary cluster display, opening or closing a full window on the cluster through a system
 * service. handleCommand resets the per-call error and log and hands off to handleSet. With "on",
 * handleSet opens or reuses the window, then launches or moves the package onto the cluster; with
 * "off", it moves the package back to display 0 and can close the window. Every window command
 * goes through sendCmd, which tries a raw binder transaction, a shell "service call" and a
 * reflected manager method in that order. lastPkg, lastStackId, lastOpenedAtMs and
 * openedThisSession carry over between commands, and nothing here synchronizes them. Many steps
 * block the caller with sleeps and polling, some for tens of seconds.
 */
package com.fenvevia.qiangu.launcher.instrumentnav;

import app.pip.DataRecord;
import app.pip.PipShellHelper;
import result.PipResult;
import app.util.LauncherUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstrumentCastCoreHandler {
    private static final String TAG = "InstrumentCastCore";
    private static final String SERVICE = "AutoContainer";
    private static final String SERVICE_ALT = "auto_container";
    // IBinder.INTERFACE_TRANSACTION；sendInfo 事务码
    private static final int TC = 1598968902, T2 = 2;
    /**
     * These are compared against the windowing mode and activity type that cleanZombieStacks reads
     * by reflection, so fullscreen and home stacks are never removed.
     */
    private static final int WINDOWING_MODE_FULLSCREEN = 1, ACTIVITY_TYPE_HOME = 2;
    /**
     * DISPLAY_CENTER is where retractToCenter moves apps back to. The two cluster ids are used
     * only by resolveClusterDisplayId when no secondary display is found: 3 when looksDiLink5,
     * otherwise 1.
     */
    private static final int DISPLAY_CENTER = 0, DISPLAY_CLUSTER_DEFAULT = 1, DISPLAY_CLUSTER_D5 = 3;
    /**
     * Sent as the second int of the sendInfo payload on every channel. cmdLabel turns them into
     * log labels.
     */
    private static final int OPEN_FULL = 16, CLOSE = 18, ASSIST = 35;
    /**
     * clearOemMapAlways probes this package before each cold window open, unless it is itself the
     * package being cast.
     */
    private static final String OEM_MAP_PKG = "com.fenvevia.automap";
    private static final int WAIT_BEFORE_OPEN_MS = 2000;  // openFull 发开窗命令前等待
    private static final int WAIT_READY_AFTER_OPEN_MS = 20000;  // openOnce 辅助后轮询认屏上限
    private static final int WAIT_READY_D5_MS = 3000;  // openOnce D5 轮询认屏上限
    private static final int WAIT_AFTER_OPEN_D5_MS = 500;  // openOnce D5 全屏后先等
    private static final int WAIT_16_TO_35_MS = 3000;  // 全屏到辅助之间轮询认屏上限
    private static final int WAIT_AFTER_WINDOW_BEFORE_APP_MS =
            2000;  // 窗开后屏未就绪时，投应用前等待
    private static final int WAIT_MOVE_LAND_MS = 5000;  // moveToDisplay 落地轮询上限
    /**
     * closeWindow pauses this long after a close command is accepted, before it returns.
     */
    private static final int WAIT_AFTER_CLOSE_MS = 1000;
    private static final int WAIT_BEFORE_OFF_MS = 500;
    /**
     * Poll intervals for waitUntil, which raises any value below 80 ms to 80.
     */
    private static final int POLL_DISPLAY_MS = 500;
    private static final int POLL_DISPLAY_D5_MS = 250;
    private static final int POLL_MOVE_MS = 300;

    /**
     * Set by init. While it is null, displayManager, isPackageOnCluster and serviceFrom return
     * nothing, so display and task checks all fail.
     */
    private Context sdkContext;
    /**
     * Holds a value only after a non-empty property was read. Null means unknown, so the property
     * is read again on the next call.
     */
    private Boolean singleOsCached;
    /**
     * Both are cleared at the start of each command. lastErr holds the latest failure and is
     * cleared again by successful steps. lastReason is only ever set to "singleOs".
     */
    private String lastErr = "", lastReason = "";
    /**
     * Running log returned as "log" in the reply. note keeps it to about 360 characters.
     */
    private final StringBuilder lastLog = new StringBuilder();
    /**
     * Package last placed on the cluster. The off path retracts it when no pkg is given, and
     * evictPrevious probes it before a different package is cast.
     */
    private String lastPkg = "";
    /**
     * Task id saved by rememberMoveId. retractToCenter falls back to it when the helper no longer
     * has a usable id for lastPkg.
     */
    private String lastStackId = "";
    /**
     * canReuseWindow needs both of these set. Closing the window or a failed open resets both.
     */
    private long lastOpenedAtMs;
    private boolean openedThisSession;
    private EventBroadcaster eventBroadcaster;

    public void init(Context context) { init(context, null); }

    /**
     * A null argument keeps the earlier value, so calling init again with nulls never clears a
     * context or broadcaster.
     */
    public void init(Context context, EventBroadcaster broadcaster) {
        if (context != null) {
            sdkContext = context;
            PipShellHelper.init(context);
        }
        if (broadcaster != null) {
            eventBroadcaster = broadcaster;
        }
    }

    /**
     * Any other command name throws before the try block. Any Throwable from handleSet becomes a
     * failure reply with ret -1 and moved false, so callers always get the same keys.
     */
    public JSONObject handleCommand(String cmd, JSONObject args) throws JSONException {
        if (!"setInstrumentCast".equals(cmd)) throw new IllegalArgumentException("未知命令: " + cmd);
        // Clear per-command state so the reply shows only what happened during this call.
        lastErr = "";
        lastReason = "";
        lastLog.setLength(0);
        try {
            return handleSet(args);
        } catch (Throwable e) {
            // When the exception has no message, this text ends with "null".
            fail("开屏中断: " + e.getMessage());
            JSONObject payload = new JSONObject();
            payload.put("on", args != null && args.optBoolean("on", false));
            payload.put("ret", -1);
            payload.put("moved", false);
            payload.put("api", 50);
            payload.put("ok", false);
            if (!lastErr.isEmpty()) payload.put("err", lastErr);
            if (lastLog.length() > 0) payload.put("log", lastLog.toString());
            return payload;
        }
    }

    /**
     * With null args, "on" is false, so the call takes the retract path with an empty pkg and
     * retracts lastPkg.
     */
    private JSONObject handleSet(JSONObject args) throws JSONException {
        boolean on = args != null && args.optBoolean("on", false);
        String pkg = args == null ? "" : args.optString("pkg", "").trim();
        String comp = args == null ? "" : args.optString("component", "").trim();
        String prev = args == null ? "" : args.optString("prev", "").trim();
        boolean closeWindow = args != null && args.optBoolean("closeWindow", false);
        boolean moved = false;
        int ret = -1;
        boolean ok = true;
        if (on) {
            // A cluster that runs as a single OS rejects the cast before any window command is
            // sent.
            if (isSingleOsCluster()) {
                lastReason = "singleOs";
                fail("单系统仪表不能投安卓画面");
                ok = false;
            } else {
                // The window is reused when the caller says it is already open, or when this
                // object opened it earlier and has not closed it since.
                boolean reusable = canReuseWindow(
                        args != null && args.optBoolean("alreadyOpen", false));
                ret = ensureFullWindow(pkg, reusable);
                // With an empty pkg only the window is opened; no app is moved.
                if (ret >= 0 && !pkg.isEmpty()) {
                    try {
                        // Only a freshly opened window whose display is still missing gets the
                        // extra 2 s before the app is moved.
                        if (!reusable && !clusterDisplayReady()) {
                            sleepQuiet(WAIT_AFTER_WINDOW_BEFORE_APP_MS);
                        }
                        notifyWindowReady(pkg);
                        evictPrevious(prev, pkg);
                        if (!reusable) {
                            // Empty stacks on the cluster are removed only after a cold open,
                            // before the new app is moved there.
                            cleanZombieStacks(resolveClusterDisplayId());
                        }
                        moved = projectToCluster(pkg, comp);
                        if (moved) {
                            lastPkg = pkg;
                        }
                    } catch (Throwable e) {
                        moved = false;
                        fail("投到仪表中断: " + e.getMessage());
                    }
                    // Failure handling: a window opened for this call is closed and ret becomes
                    // -1, while a reused window is left open for the next try.
                    if (!moved) {
                        if (lastErr.isEmpty()) {
                            fail("大窗已开，应用没到仪表");
                        }
                        if (!reusable) {
                            note("人没到，关原厂大窗");
                            closeWindowWithRetry();
                            ret = -1;
                        } else {
                            note("大窗还在，应用没到，不关窗");
                        }
                    }
                } else if (ret < 0) {
                    note("屏没起来，关原厂大窗");
                    closeWindowWithRetry();
                }
                // Worked case: reusable true, pkg "a", move failed gives ret 0, moved false, and
                // ok true. Reusing a window counts as success even when the app did not move.
                ok = ret >= 0 && (pkg.isEmpty() || moved || reusable);
            }
        } else {
            // Off path. With no pkg, the package this object last cast is the target.
            String target = pkg.isEmpty() ? lastPkg : pkg;
            moved = !target.isEmpty() && retractToCenter(target, lastStackId);
            // closeWindowWithRetry returns 0 or a negative value. When no close is asked for, 0
            // stands in for success.
            int retract = closeWindow ? closeWindowWithRetry() : 0;
            // With no target at all there is nothing to retract, so that counts as retracted.
            boolean retracted = (target.isEmpty() || moved);
            boolean windowClosed = (!closeWindow || retract >= 0);
            ok = retracted && windowClosed;
            ret = windowClosed ? 0 : retract;
            if (!retracted) fail("应用没挪回中控");
            else if (!windowClosed && lastErr.isEmpty()) fail("关窗失败");
            // Remembered state is cleared only after a successful retract that closes the window,
            // had no target, or targeted lastPkg. Retracting some other package keeps lastPkg.
            if (retracted && (closeWindow || target.isEmpty() || target.equals(lastPkg))) {
                lastPkg = "";
                lastStackId = "";
            }
        }
        // The reply always has on, ret, moved, api and ok. err, log and reason appear only when
        // they are non-empty.
        JSONObject payload = new JSONObject();
        payload.put("on", on);
        payload.put("ret", ret);
        payload.put("moved", moved);
        payload.put("api", 50);
        payload.put("ok", ok);
        if (!lastErr.isEmpty()) payload.put("err", lastErr);
        if (lastLog.length() > 0) payload.put("log", lastLog.toString());
        if (!lastReason.isEmpty()) payload.put("reason", lastReason);
        return payload;
    }

    /**
     * looksDiLink5 short-circuits to false without caching. Next the property is read by
     * reflection, then through getprop. An empty value means false and is not cached; "1" caches
     * true, and any other value caches false.
     */
    private boolean isSingleOsCluster() {
        if (looksDiLink5()) return false;
        if (singleOsCached != null) return singleOsCached;
        String val = readSystemProp("ro.build.system.fission_single_os");
        if (val.isEmpty()) {
            try {
                val = execCapture("getprop ro.build.system.fission_single_os").trim();
            } catch (Throwable ignored) {
                // keep empty -> false
            }
        }
        if (val.isEmpty()) return false;
        singleOsCached = "1".equals(val);
        return singleOsCached;
    }

    /**
     * A reusable window sends no command and returns 0 right away. It only refreshes the session
     * markers.
     */
    private int ensureFullWindow(String pkg, boolean reusable) {
        if (reusable) {
            markWindowReusable();
            note("大窗已在，直接投");
            return 0;
        }
        note("冷启动开窗");
        return openFull(pkg);
    }

    /**
     * On failure both window markers are reset, so the next command does a cold open instead of
     * trying to reuse.
     */
    private int openFull(String pkg) {
        clearOemMapAlways(pkg);
        sleepQuiet(WAIT_BEFORE_OPEN_MS);
        if (!openOnce()) {
            if (lastErr.isEmpty()) fail("开窗命令没送出去");
            openedThisSession = false;
            lastOpenedAtMs = 0L;
            return -1;
        }
        return 0;
    }

    /**
     * Returns whether any open command was accepted, not whether a display showed up. On the
     * looksDiLink5 path, ASSIST is sent only when OPEN_FULL failed or no display appeared within 3
     * s. On the other path, ASSIST always follows OPEN_FULL after up to 3 s of polling.
     */
    private boolean openOnce() {
        boolean ok = sendCmd(OPEN_FULL);
        if (looksDiLink5()) {
            sleepQuiet(WAIT_AFTER_OPEN_D5_MS);
            if (ok && (clusterDisplayReady() || waitUntil(WAIT_READY_D5_MS, POLL_DISPLAY_D5_MS, this::clusterDisplayReady))) {
                markWindowOpened();
                note("5.0 全屏后屏已在");
            } else {
                boolean assistOk = sendCmd(ASSIST);
                // If either command was accepted, the open counts as sent. A failed ASSIST does
                // not undo an accepted OPEN_FULL.
                if (assistOk || ok) ok = true;
                if (ok) markWindowOpened();
                waitUntil(WAIT_READY_D5_MS, POLL_DISPLAY_D5_MS, this::clusterDisplayReady);
            }
            noteReadyDisplay();
            return ok;
        }
        // Non-looksDiLink5 path: wait up to 3 s for the display so ASSIST is sent after it
        // appears, but send ASSIST anyway on timeout.
        if (!clusterDisplayReady()) {
            if (waitUntil(WAIT_16_TO_35_MS, POLL_DISPLAY_MS, this::clusterDisplayReady)) {
                note("全屏后认到屏，提前辅助");
            }
        } else {
            note("全屏后屏已在，马上辅助");
        }
        boolean assistOk = sendCmd(ASSIST);
        if (assistOk || ok) ok = true;
        if (ok) markWindowOpened();
        // After ASSIST, waits up to 20 s for the display. The result only affects the log.
        if (!clusterDisplayReady()) {
            waitUntil(WAIT_READY_AFTER_OPEN_MS, POLL_DISPLAY_MS, this::clusterDisplayReady);
        }
        noteReadyDisplay();
        return ok;
    }

    /**
     * The condition is checked before each sleep, so a true condition returns at once, and a
     * timeout of 0 still gives one check. Worked case: 3000 ms at 250 ms gives about a dozen
     * checks. An interrupt makes sleepQuiet return false, which ends the loop early with false.
     */
    private boolean waitUntil(int timeoutMs, int pollMs, Ready done) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
        long wake = end;
        do {
            if (done.ok()) return true;
        } while (System.currentTimeMillis() < wake && sleepQuiet(Math.max(80, pollMs)));
        return false;
    }

    private boolean canReuseWindow(boolean alreadyOpenHint) {
        return alreadyOpenHint || (openedThisSession && lastOpenedAtMs != 0L);
    }

    /**
     * An existing open time is kept, so closeWindow's minimum delay counts from the first open.
     */
    private void markWindowReusable() {
        openedThisSession = true;
        if (lastOpenedAtMs == 0L) lastOpenedAtMs = System.currentTimeMillis();
    }

    /**
     * Clearing lastErr keeps a failure from an earlier channel, such as the binder step, out of
     * the reply once the window is open.
     */
    private void markWindowOpened() {
        lastOpenedAtMs = System.currentTimeMillis();
        openedThisSession = true;
        lastErr = "";
    }

    /**
     * One retry after 500 ms. Returns 0 on success, otherwise the negative result of the second
     * attempt.
     */
    private int closeWindowWithRetry() {
        int ret = closeWindow();
        if (ret >= 0) return 0;
        sleepQuiet(500);
        ret = closeWindow();
        return ret < 0 ? ret : 0;
    }

    /**
     * Keeps at least 500 ms between an open and a close. A zero open time counts as 500 ms
     * elapsed, so no wait. Worked case: opened 200 ms ago means a 300 ms sleep before CLOSE.
     */
    private int closeWindow() {
        long elapsed = lastOpenedAtMs == 0L ? 500L : System.currentTimeMillis() - lastOpenedAtMs;
        if (elapsed < 500L) sleepQuiet((int) (500L - elapsed));
        if (sendCmd(CLOSE)) {
            lastOpenedAtMs = 0L;
            openedThisSession = false;
            lastErr = "";
            sleepQuiet(WAIT_AFTER_CLOSE_MS);
            return 0;
        }
        // At this point lastErr holds sendCmd's failure text, which is added to the message.
        fail("关窗失败 " + lastErr);
        return -1;
    }

    /**
     * The parameter is the target package. The probe is skipped when that target is the map
     * package itself, and a failed probe is only logged.
     */
    private void clearOemMapAlways(String reason) {
        if (OEM_MAP_PKG.equals(reason)) return;
        PipResult result = PipShellHelper.probePackage(OEM_MAP_PKG);
        if (!result.ok) note("原厂地图没停掉");
    }

    /**
     * Logs the display id in use either way. When no display is found, the id is
     * resolveClusterDisplayId's fallback.
     */
    private void noteReadyDisplay() {
        int display = resolveClusterDisplayId();
        if (clusterDisplayReady()) note(LauncherUtils.withNumber(display, "认到屏 "));
        else note(LauncherUtils.withNumber(display, "认不到屏，先用 "));
    }

    /**
     * Nothing happens without a broadcaster. The "pkg" key is left out when it is empty, and any
     * exception from the broadcaster is swallowed before the note is added.
     */
    private void notifyWindowReady(String pkg) {
        if (eventBroadcaster == null) return;
        try {
            JSONObject event = new JSONObject();
            if (pkg != null && !pkg.isEmpty()) event.put("pkg", pkg);
            eventBroadcaster.broadcastEvent("instrumentCastWindowReady", event);
            note("大窗已开，先照中控");
        } catch (Throwable ignored) {
        }
    }

    /**
     * "Ready" only means findClusterDisplay returned some display other than display 0.
     */
    private boolean clusterDisplayReady() { return findClusterDisplay() != null; }

    /**
     * A positive numeric id that equals the target matches at once. Otherwise the task's text form
     * is lower-cased and stripped of spaces, then searched for the display-id token built from
     * targetId. A digit right after the token rejects the match, so a longer id sharing the same
     * leading digits is not taken for the target.
     */
    private boolean isClusterDisplay(int displayId, String taskText, int targetId) {
        if (displayId > 0 && displayId == targetId) return true;
        if (targetId <= 0 || taskText == null || taskText.isEmpty()) return false;
        String lower = taskText.toLowerCase().replace(" ", "");
        String token = LauncherUtils.withNumber(targetId, "displayid=");
        int idx = lower.indexOf(token);
        if (idx < 0) return false;
        int after = idx + token.length();
        return after >= lower.length() || !Character.isDigit(lower.charAt(after));
    }

    /**
     * Tries a getDisplayId method, then a public displayId field. Returns -1 when neither can be
     * read, which leaves only the text check in isClusterDisplay.
     */
    private int taskDisplayId(ActivityManager.RunningTaskInfo info) {
        try {
            Method method = info.getClass().getMethod("getDisplayId");
            Object value = method.invoke(info);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {
        }
        try {
            return info.getClass().getField("displayId").getInt(info);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Scans running tasks whose base activity belongs to pkg. The platform can limit which tasks
     * getRunningTasks reports, so a false result is not proof the app is absent.
     */
    private boolean isPackageOnCluster(String pkg) {
        if (pkg == null || pkg.isEmpty() || sdkContext == null) return false;
        int clusterId = resolveClusterDisplayId();
        try {
            ActivityManager am = (ActivityManager) sdkContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            if (tasks == null) return false;
            for (ActivityManager.RunningTaskInfo info : tasks) {
                if (info == null || info.baseActivity == null) continue;
                if (!pkg.equals(info.baseActivity.getPackageName())) continue;
                // String.valueOf(info) supplies the text that isClusterDisplay falls back on.
                if (isClusterDisplay(taskDisplayId(info), String.valueOf(info), clusterId)) return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * Case-insensitive match on either of two name fragments.
     */
    private static boolean isKnownClusterName(String name) {
        if (name == null || name.isEmpty()) return false;
        String n = name.toLowerCase();
        return n.contains("xdja") || n.contains("fission");
    }

    /**
     * Skips null entries and display 0. Keeps the name with the lowest priority value; on a tie,
     * the first display found wins.
     */
    private static Display pickNamedCluster(Display[] displays) {
        if (displays == null) return null;
        Display best = null;
        for (Display display : displays) {
            if (display == null || display.getDisplayId() == 0) continue;
            if (!isKnownClusterName(display.getName())) continue;
            if (best == null || clusterNamePriority(display.getName()) < clusterNamePriority(best.getName())) best = display;
        }
        return best;
    }

    /**
     * Names containing "shared_" that end in "_0" rank 0 and those ending in "_1" rank 1.
     * Everything else ranks 2, so a "..shared_1" display beats a plain named one.
     */
    private static int clusterNamePriority(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (!n.contains("shared_")) return 2;
        if (n.endsWith("_0")) return 0;
        if (n.endsWith("_1")) return 1;
        return 2;
    }

    private static Display firstNonZeroDisplay(Display[] displays) {
        if (displays == null) return null;
        for (Display display : displays) {
            if (display != null && display.getDisplayId() != 0) return display;
        }
        return null;
    }

    /**
     * Search order: named display among presentation displays, then named among all displays, then
     * the first non-zero presentation display, then the first non-zero display of any kind. Any
     * exception gives null.
     */
    private Display findClusterDisplay() {
        DisplayManager dm = displayManager();
        if (dm == null) return null;
        try {
            Display[] presentation = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            Display[] all = dm.getDisplays();
            Display named = pickNamedCluster(presentation);
            if (named == null) named = pickNamedCluster(all);
            if (named != null) return named;
            Display nonZero = firstNonZeroDisplay(presentation);
            if (nonZero != null) return nonZero;
            return firstNonZeroDisplay(all);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Always returns a positive id. When nothing is found it falls back to the constant cluster
     * id.
     */
    private int resolveClusterDisplayId() {
        Display found = findClusterDisplay();
        if (found != null && found.getDisplayId() > 0) return found.getDisplayId();
        return looksDiLink5() ? DISPLAY_CLUSTER_D5 : DISPLAY_CLUSTER_DEFAULT;
    }

    private DisplayManager displayManager() {
        if (sdkContext == null) return null;
        try {
            return (DisplayManager) sdkContext.getSystemService(Context.DISPLAY_SERVICE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns true as soon as the package is seen on the cluster. When a component is given, it is
     * launched directly on the cluster, with moveToDisplay as the fallback. Without a component,
     * only an app that already has a usable task id or is on the center display gets moved. Each
     * success path records the task id and clears lastErr.
     */
    private boolean projectToCluster(String reason, String comp) {
        PipResult result;
        DataRecord record = PipShellHelper.recordOf(reason);
        int clusterId = resolveClusterDisplayId();
        if (landedOnCluster(reason, clusterId)) {
            rememberMoveId(reason);
            lastErr = "";
            return true;
        }
        if (comp != null && !comp.isEmpty()) {
            note("指定屏打开");
            // 按组件名直接在仪表屏上启动
            if (clusterId >= 0) {
                String component = comp.trim();
                // The slash must come after the first character, and the helper's pattern must
                // match. Worked case: "com.a.b/.Main" gives targetPkg "com.a.b".
                if (!component.isEmpty() && component.indexOf('/') > 0
                        && PipShellHelper.COMPONENT_PATTERN.matcher(component).matches()) {
                    int slash = component.indexOf('/');
                    String targetPkg = slash <= 0 ? component : component.substring(0, slash);
                    // The helper's shared state is created lazily before isOnDisplay and runShell
                    // use it.
                    if (PipShellHelper.state == null) {
                        PipShellHelper.initState();
                    }
                    StringBuilder builder = new StringBuilder("v9 start-on-display pkg=");
                    builder.append(targetPkg);
                    builder.append(" displayId=");
                    builder.append(clusterId);
                    builder.append(' ');
                    try {
                        // The launch is skipped when the package is already on the cluster
                        // display.
                        if (PipShellHelper.isOnDisplay(clusterId, targetPkg)) {
                            builder.append("already-on-display");
                            Log.w("qg.pip", builder.toString());
                            result = new PipResult(builder.toString(), true);
                        } else {
                            // -W makes am wait for the launch to finish before it prints its
                            // result.
                            String out = PipShellHelper.runShell(
                                    "am start-activity -W --display " + clusterId + " -n " + component, 10000L);
                            builder.append("start-activity=");
                            builder.append(PipShellHelper.truncate(120, out));
                            builder.append("; ");
                            // The older "am start" form is tried only when the helper decides the
                            // first output calls for it.
                            if (PipShellHelper.needsLegacyStart(out)) {
                                out = PipShellHelper.runShell(
                                        "am start -W --display " + clusterId + " -n " + component, 10000L);
                                builder.append("start=");
                                builder.append(PipShellHelper.truncate(120, out));
                                builder.append("; ");
                            }
                            // The launch counts as started if the output shows success or the
                            // package is now on the display.
                            boolean started = PipShellHelper.startSucceeded(out)
                                    || PipShellHelper.isOnDisplay(clusterId, targetPkg);
                            if (!started) {
                                builder.append("not-on-display");
                            }
                            Log.w("qg.pip", builder.toString());
                            result = new PipResult(builder.toString(), started);
                        }
                    } catch (Throwable e) {
                        builder.append("err=");
                        builder.append(e.getMessage());
                        Log.w("qg.pip", builder.toString(), e);
                        result = new PipResult(builder.toString(), false);
                    }
                } else {
                    result = new PipResult("bad component ".concat(component), false);
                }
            } else {
                result = new PipResult("bad args", false);
            }
            // A reported launch is not trusted on its own. Landing is checked next, and
            // moveToDisplay is the last resort.
            note(result.ok ? "指定屏打开成" : "指定屏打开 " + (String) result.detail);
            if (landedOnCluster(reason, clusterId)) {
                rememberMoveId(reason);
                lastErr = "";
                return true;
            }
            PipResult moved = PipShellHelper.moveToDisplay(clusterId, reason);
            if (moved.ok || landedOnCluster(reason, clusterId)) {
                rememberMoveId(reason);
                lastErr = "";
                return true;
            }
            fail("指定屏打开后应用没到仪表 " + (String) moved.detail);
            return false;
        }
        // With no usable task id and no copy on the center display, the app is not launched fresh,
        // and the call fails.
        if (!isUsableMoveId(record.taskId) && !isOnCenter(reason)) {
            fail("找不到任务号，不新开 " + record.title);
            return false;
        }
        note("应用已在跑，挪到仪表");
        PipResult moved = PipShellHelper.moveToDisplay(clusterId, reason);
        note(moved.ok ? "挪到仪表成" : "挪到仪表 " + (String) moved.detail);
        if (moved.ok || landedOnCluster(reason, clusterId)) {
            rememberMoveId(reason);
            lastErr = "";
            return true;
        }
        fail("正在跑的应用还在中控 " + (String) moved.detail);
        return false;
    }

    private boolean landedOnCluster(String reason, int clusterId) {
        return isPackageOnCluster(reason) || PipShellHelper.isOnDisplay(clusterId, reason);
    }

    /**
     * An empty name or an app already on display 0 counts as done. First moveToDisplay(0), polling
     * up to 5 s at 300 ms. Success also includes "no longer on the cluster". Then "am display
     * move-stack <id> 0" is run with the helper's task id, or the remembered lastStackId when the
     * target is lastPkg, followed by another poll.
     */
    private boolean retractToCenter(String reason, String taskId) {
        boolean ok;
        if (reason == null || reason.isEmpty()) return true;
        if (isOnCenter(reason)) return true;
        PipResult firstMove = PipShellHelper.moveToDisplay(DISPLAY_CENTER, reason);
        if (firstMove.ok) {
            waitUntil(WAIT_MOVE_LAND_MS, POLL_MOVE_MS, () -> isOnCenter(reason));
            if (isOnCenter(reason)) return true;
            if (!isStillOnCluster(reason)) return true;
        }
        String id = PipShellHelper.recordOf(reason).taskId;
        // lastStackId is only borrowed for the package it was recorded for.
        if (!isUsableMoveId(id) && reason.equals(lastPkg)) id = taskId;
        if (isUsableMoveId(id)) {
            if (id != null) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty() && trimmed.matches("\\d+")) {
                    // The command's output is drained and dropped. Whether it worked is judged
                    // only by the polling that follows.
                    String cmd = LauncherUtils.concat3("am display move-stack ", trimmed, " 0");
                    try {
                        Process process = Runtime.getRuntime().exec(cmd);
                        // Closing stdin and draining both streams lets the process exit before
                        // waitFor.
                        process.getOutputStream().close();
                        ByteArrayOutputStream sink = new ByteArrayOutputStream();
                        drain(process.getInputStream(), sink);
                        drain(process.getErrorStream(), sink);
                        process.waitFor();
                    } catch (Throwable e) {
                        PipShellHelper.truncate(120, String.valueOf(e.getMessage()));
                    }
                } else {
                    "bad id ".concat(trimmed);
                }
            }
            waitUntil(WAIT_MOVE_LAND_MS, POLL_MOVE_MS, () -> isOnCenter(reason));
            if (isOnCenter(reason)) return true;
        }
        // Last check: leaving the cluster counts as retracted even if display 0 does not show the
        // app.
        if (isOnCenter(reason) || !isStillOnCluster(reason)) {
            lastErr = "";
            return true;
        }
        // lastErr is set only when the first move left a non-empty detail. Otherwise false is
        // returned and lastErr stays as it was.
        String detail2 = (String) firstMove.detail;
        ok = !detail2.isEmpty();
        if (ok) fail(detail2);
        return false;
    }

    private boolean isOnCenter(String reason) { return PipShellHelper.isOnDisplay(DISPLAY_CENTER, reason); }

    private boolean isStillOnCluster(String reason) { return isPackageOnCluster(reason) || PipShellHelper.isOnDisplay(resolveClusterDisplayId(), reason); }

    /**
     * Accepts only ASCII-digit strings that parse to a positive int. "0" is rejected, and a value
     * too large for an int throws NumberFormatException and is rejected too.
     */
    private static boolean isUsableMoveId(String id) {
        if (id == null || id.isEmpty()) return false;
        for (int i = 0; i < id.length(); i++) if (!Character.isDigit(id.charAt(i))) return false;
        try {
            return Integer.parseInt(id) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * lastStackId is overwritten only by a usable id, so an earlier id survives when the helper
     * has none.
     */
    private void rememberMoveId(String reason) {
        DataRecord record = PipShellHelper.recordOf(reason);
        if (isUsableMoveId(record.taskId)) lastStackId = record.taskId;
    }

    /**
     * The three channels are tried in order and the first accepted one wins. Each success is
     * logged with the command's label.
     */
    private boolean sendCmd(int code) {
        String name = cmdLabel(code);
        if (sendViaBinder(code)) {
            note(LauncherUtils.concat(name, "底层已送"));
            return true;
        }
        if (sendViaService(code)) {
            note(LauncherUtils.concat(name, "服务号已送"));
            return true;
        }
        if (sendViaManager(code)) {
            note(LauncherUtils.concat(name, "管理器已送"));
            return true;
        }
        // When a channel already set lastErr, that more specific message is kept and only logged.
        // Otherwise a generic failure is recorded.
        if (lastErr.isEmpty()) fail(LauncherUtils.concat(name, "三口都没送出去"));
        else note(name + lastErr);
        return false;
    }

    /**
     * Exceptions here are only noted, not failed, so they do not set lastErr.
     */
    private boolean sendViaBinder(int code) {
        for (String service : serviceNames()) {
            try {
                if (transactSendInfo(service, code)) {
                    lastErr = "";
                    return true;
                }
            } catch (Throwable e) {
                note(LauncherUtils.builderOf("底层", service, "失败 ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    /**
     * Builds the same payload as transactSendInfo, transaction 2 with ints 1000 and code plus an
     * empty string16, as a shell "service call". Each rejected name sets lastErr.
     */
    private boolean sendViaService(int code) {
        for (String name : serviceNames()) {
            String cmd = "service call " + name + " 2 i32 1000 i32 " + code + " s16 \"\"";
            try {
                String out = execCapture(cmd);
                if (serviceCallAccepted(out)) {
                    lastErr = "";
                    return true;
                }
                fail("系统喊" + name + "未成功: " + clip(out));
            } catch (Throwable e) {
                fail(LauncherUtils.builderOf("系统喊", name, "失败: ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    /**
     * Acceptance only means none of three error phrases appear. Empty output counts as accepted.
     */
    private static boolean serviceCallAccepted(String out) {
        if (out == null) return false;
        String lower = out.toLowerCase();
        return !lower.contains("does not exist") && !lower.contains("unknown service") && !lower.contains("not found");
    }

    /**
     * The app context is tried first. Then the system context is fetched through reflection on
     * ActivityThread.
     */
    private Object resolveManager() {
        Object service = serviceFrom(sdkContext);
        if (service != null) return service;
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            return serviceFrom((Context) at.getMethod("getSystemContext").invoke(thread));
        } catch (Throwable e) {
            LauncherUtils.logWarn(e, new StringBuilder("system context failed: "), TAG);
            return null;
        }
    }

    /**
     * A context whose getResources returns null is treated as unusable. The primary service name
     * is tried first, then the alternate.
     */
    private static Object serviceFrom(Context context) {
        if (context == null) return null;
        try {
            if (context.getResources() == null) return null;
            try {
                Object service = context.getSystemService(SERVICE);
                if (service != null) return service;
            } catch (Throwable ignored) {
            }
            return context.getSystemService(SERVICE_ALT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Counts as sent whenever the reflected sendInfo(int, int, String) call does not throw. Its
     * return value is not checked.
     */
    private boolean sendViaManager(int code) {
        Object manager = resolveManager();
        if (manager == null) return false;
        try {
            manager.getClass().getMethod("sendInfo", int.class, int.class, String.class)
                    .invoke(manager, 1000, code, "");
            lastErr = "";
            return true;
        } catch (Throwable e) {
            note("管理器失败 " + e.getMessage());
            return false;
        }
    }

    /**
     * A name that is registered alone is the only one tried. When both or neither are registered,
     * looksDiLink5 decides which comes first.
     */
    private String[] serviceNames() {
        boolean upper = serviceRegistered(SERVICE);
        boolean altered = serviceRegistered(SERVICE_ALT);
        if (upper && !altered) return new String[]{SERVICE};
        if (altered && !upper) return new String[]{SERVICE_ALT};
        if (looksDiLink5()) return new String[]{SERVICE_ALT, SERVICE};
        return new String[]{SERVICE, SERVICE_ALT};
    }

    private static boolean serviceRegistered(String name) {
        try {
            Class<?> sm = Class.forName("android.os.ServiceManager");
            return sm.getMethod("getService", String.class).invoke(null, name) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up the binder, asks for its interface descriptor, then sends token, 1000, code and an
     * empty string as transaction T2 with flags 0, a synchronous call. A SecurityException in the
     * reply is rethrown for sendViaBinder to note; any other reply exception still returns true.
     */
    private static boolean transactSendInfo(String service, int code)
            throws ReflectiveOperationException, RemoteException {
        Class<?> sm = Class.forName("android.os.ServiceManager");
        Method get = sm.getMethod("getService", String.class);
        IBinder binder = (IBinder) get.invoke(null, service);
        if (binder == null) return false;
        String desc = interfaceDescriptor(binder);
        if (desc == null || desc.isEmpty()) return false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(desc);
            data.writeInt(1000);
            data.writeInt(code);
            data.writeString("");
            if (!binder.transact(T2, data, reply, 0)) return false;
            try {
                reply.readException();
            } catch (SecurityException e) {
                throw e;
            } catch (Throwable ignored) {
            }
            return true;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A service that answers without a descriptor gives null or empty, and transactSendInfo then
     * gives up on that name.
     */
    private static String interfaceDescriptor(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(TC, data, reply, 0);
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * This is not cached: each call runs the helper's detection again, then falls back to matching
     * fragments of ro.product.name.
     */
    private boolean looksDiLink5() {
        try {
            PipShellHelper.detectDiLink5();
            if (PipShellHelper.diLink5) return true;
        } catch (Throwable ignored) {
        }
        String name;
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.product.name");
            name = value instanceof String ? (String) value : "";
        } catch (Throwable ignored) {
            name = "";
        }
        String lower = name.toLowerCase();
        return lower.contains("dilink5") || lower.contains("dilink_5") || lower.contains("dx_byd");
    }

    /**
     * Trimmed property value, or empty when the read fails for any reason.
     */
    private static String readSystemProp(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, key);
            return value instanceof String ? ((String) value).trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The command runs through sh -c with system bin directories put first on PATH. Returns stdout
     * followed by stderr as UTF-8; the exit status is not checked.
     */
    private static String execCapture(String command) throws java.io.IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(new String[]{
                "/system/bin/sh", "-c", "PATH=/system/bin:/system/xbin:$PATH; " + command});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drain(process.getInputStream(), out);
        drain(process.getErrorStream(), out);
        process.waitFor();
        return out.toString("UTF-8");
    }

    /**
     * Reads until read returns 0 or less. Read errors are swallowed, and the stream is always
     * closed.
     */
    private static void drain(InputStream in, ByteArrayOutputStream out) {
        if (in == null) return;
        try {
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Throwable ignored) {
        }
        try { in.close(); } catch (Throwable ignored) {}
    }

    /**
     * Null when ActivityTaskManager or its getService cannot be reached. cleanZombieStacks then
     * does nothing.
     */
    private static Object activityTaskManager() {
        try {
            return Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // 清掉仪表屏上已无子任务的空栈（跳过全屏与桌面栈）
    private void cleanZombieStacks(int displayId) {
        // Ids of 0 or below are skipped, so the default display is never cleaned.
        if (displayId <= 0) return;
        Object atm = activityTaskManager();
        if (atm == null) return;
        List<?> list;
        try {
            list = atmTaskList(atm);
        } catch (Throwable e) {
            LauncherUtils.logWarn(e, new StringBuilder("读仪表栈失败: "), TAG);
            return;
        }
        // The first method named removeStack, or else removeTask, that takes one int.
        Method remove = findIntMethod(atm, "removeStack", "removeTask");
        if (remove == null) return;
        for (Object taskInfo : list) {
            if (taskInfo == null) continue;
            int id = stackOrTaskId(taskInfo);
            int display = intField(taskInfo, "displayId", -1);
            if (id > 0 && display == displayId) {
                int mode = windowingModeOf(taskInfo);
                int type = activityTypeOf(taskInfo);
                int children = childTaskCount(taskInfo);
                // A stack is removed only with exactly zero child tasks, a mode or type that is
                // known, and neither fullscreen nor home. Worked case: mode 5, type 1, children 0
                // is removed; children -1 (unknown) is kept.
                if (children < 0 || mode == WINDOWING_MODE_FULLSCREEN || type == ACTIVITY_TYPE_HOME
                        || mode < 0 && type < 0 || children != 0) {
                    continue;
                }
                try {
                    remove.invoke(atm, id);
                } catch (Throwable e) {
                    LauncherUtils.logWarn(e, LauncherUtils.builderWithNumber("清空栈失败 id=", id, " "), TAG);
                }
            }
        }
    }

    /**
     * A negative value sleeps 0. On interrupt the flag is set again and false is returned, so with
     * the flag still set each later sleep returns false at once and waitUntil makes a single
     * check.
     */
    private static boolean sleepQuiet(int milliseconds) {
        try {
            Thread.sleep(Math.max(0, milliseconds));
            return true;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Empty messages are ignored, so they never clear lastErr.
     */
    private void fail(String message) {
        if (message == null || message.isEmpty()) return;
        lastErr = message;
        note(message);
    }

    /**
     * Entries are joined with a full-width semicolon, and whole entries are dropped from the front
     * until the log fits 360 characters. A single entry longer than that keeps only its last 360
     * characters.
     */
    private void note(String message) {
        if (message == null || message.isEmpty()) return;
        Log.w(TAG, message);
        if (lastLog.length() > 0) lastLog.append("；");
        lastLog.append(message);
        while (lastLog.length() > 360) {
            int idx = lastLog.indexOf("；");
            if (idx < 0) {
                lastLog.delete(0, lastLog.length() - 360);
                break;
            }
            lastLog.delete(0, idx + 1);
        }
    }

    private static String cmdLabel(int code) {
        if (code == OPEN_FULL) return "全屏";
        if (code == ASSIST) return "辅助";
        if (code == CLOSE) return "关窗";
        return LauncherUtils.withNumber(code, "令");
    }

    /**
     * Newlines become spaces, and the result is cut to 80 characters.
     */
    private static String clip(String value) {
        if (value == null) return "";
        String t = value.replace('\n', ' ').trim();
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    /**
     * Only public fields are found, inherited ones included. Any failure returns null.
     */
    private static Object readField(Object target, String name) {
        if (target == null || name == null) return null;
        try {
            Field field = target.getClass().getField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int intField(Object target, String name, int fallback) {
        Object value = readField(target, name);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    /**
     * Reads a direct windowingMode field first, then the getter on
     * configuration.windowConfiguration, then its mWindowingMode field. -1 means unknown.
     */
    private static int windowingModeOf(Object taskInfo) {
        int direct = intField(taskInfo, "windowingMode", -1);
        if (direct >= 0) return direct;
        Object config = readField(taskInfo, "configuration");
        Object windowConfig = config == null ? null : readField(config, "windowConfiguration");
        if (windowConfig == null) return -1;
        try {
            Object value = windowConfig.getClass().getMethod("getWindowingMode").invoke(windowConfig);
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return intField(windowConfig, "mWindowingMode", -1);
        }
    }

    /**
     * Same fallback chain as windowingModeOf, applied to the activity type.
     */
    private static int activityTypeOf(Object taskInfo) {
        int direct = intField(taskInfo, "activityType", -1);
        if (direct >= 0) return direct;
        Object config = readField(taskInfo, "configuration");
        Object windowConfig = config == null ? null : readField(config, "windowConfiguration");
        if (windowConfig == null) return -1;
        try {
            Object value = windowConfig.getClass().getMethod("getActivityType").invoke(windowConfig);
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return intField(windowConfig, "mActivityType", -1);
        }
    }

    /**
     * Counts children from taskIds, then childTaskIds, as an int array or a List, then from a
     * tasks list. -1 means the count could not be read.
     */
    private static int childTaskCount(Object taskInfo) {
        Object ids = readField(taskInfo, "taskIds");
        if (ids == null) ids = readField(taskInfo, "childTaskIds");
        if (ids instanceof int[]) return ((int[]) ids).length;
        if (ids instanceof List) return ((List<?>) ids).size();
        Object tasks = readField(taskInfo, "tasks");
        if (tasks instanceof List) return ((List<?>) tasks).size();
        return -1;
    }

    /**
     * A positive stackId wins; otherwise taskId is used, or -1.
     */
    private static int stackOrTaskId(Object taskInfo) {
        int id = intField(taskInfo, "stackId", -1);
        return id > 0 ? id : intField(taskInfo, "taskId", -1);
    }

    /**
     * The order of names wins over method order, so removeStack is chosen over removeTask when
     * both exist.
     */
    private static Method findIntMethod(Object target, String... names) {
        Method[] methods = target.getClass().getMethods();
        for (String name : names) {
            for (Method method : methods) {
                Class<?>[] params = method.getParameterTypes();
                if (name.equals(method.getName()) && params.length == 1 && params[0] == int.class) return method;
            }
        }
        return null;
    }

    /**
     * Uses getAllStackInfos, or getAllRootTaskInfos when that method does not exist. A List or an
     * object array is returned as a list; anything else gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private static List<?> atmTaskList(Object atm) throws IllegalAccessException, NoSuchMethodException,
            java.lang.reflect.InvocationTargetException {
        Object value;
        try {
            value = atm.getClass().getMethod("getAllStackInfos").invoke(atm);
        } catch (NoSuchMethodException ignored) {
            value = atm.getClass().getMethod("getAllRootTaskInfos").invoke(atm);
        }
        if (value instanceof List) return (List<?>) value;
        if (value != null && value.getClass().isArray()) return Arrays.asList((Object[]) value);
        return Collections.emptyList();
    }

    /**
     * The package to probe is prev, or else lastPkg when it differs from the new target. Nothing
     * is done when that package is the target itself or this app's own package.
     */
    private void evictPrevious(String prev, String reason) {
        String old = prev;
        if (old.isEmpty() && lastPkg != null && !lastPkg.isEmpty() && !lastPkg.equals(reason)) old = lastPkg;
        if (old.isEmpty() || old.equals(reason)) return;
        if (sdkContext != null && old.equals(sdkContext.getPackageName())) return;
        PipResult stop = PipShellHelper.probePackage(old);
        if (!stop.ok) Log.w(TAG, "上一份没停掉 pkg=" + old);
        // Once the earlier cast package has been probed, it is forgotten, so a later retract does
        // not target it.
        if (old.equals(lastPkg)) {
            lastPkg = "";
            lastStackId = "";
        }
    }

    /**
     * Condition that waitUntil polls.
     */
    public interface Ready { boolean ok(); }

    /**
     * Receives "instrumentCastWindowReady" once the cluster window is up and before the app is
     * moved.
     */
    public interface EventBroadcaster {
        void broadcastEvent(String event, JSONObject payload);
    }
}
