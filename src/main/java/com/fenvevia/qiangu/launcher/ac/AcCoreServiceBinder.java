/*
 * Hand-written Binder bridge to a core service, used on both sides. Static helpers build client
 * Parcels for each transaction code and read the replies. On the serving side, onTransact unpacks
 * the same layouts, so the write order in each helper must match the read order in its case.
 * Generic requests go to a CommandDispatcher, and the launch, force-stop, listing and motion-event
 * codes go to PipShellHelper and MotionInjector. Registered client callbacks are kept in a
 * copy-on-write list that receives pushed JSON notifications and is pruned on unregister or when
 * the remote process dies. Services are found and published through ServiceManager by reflection.
 */
package com.fenvevia.qiangu.launcher.ac;

import app.log.LogHelper;
import app.pip.MotionInjector;
import app.pip.PipShellHelper;
import pip.StackInfo;
import result.PipResult;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 手写 Binder，无 AIDL，事务码硬编码。
 */
final class AcCoreServiceBinder extends Binder {

    private static final String TAG = "AcCoreServiceBinder";

    /**
     * Both peers rely on these fixed codes, so renumbering any one breaks a peer that still uses
     * the old values; each must stay between FIRST_CALL_TRANSACTION and LAST_CALL_TRANSACTION.
     */
    private static final int TRANSACTION_REQUEST = IBinder.FIRST_CALL_TRANSACTION;          // 1
    private static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int TRANSACTION_UNREGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_INJECT_MOUSE = IBinder.FIRST_CALL_TRANSACTION + 3; // 4
    private static final int TRANSACTION_LAUNCH_PIP = IBinder.FIRST_CALL_TRANSACTION + 4;   // 5
    private static final int TRANSACTION_FORCE_STOP_PIP = IBinder.FIRST_CALL_TRANSACTION + 5; // 6
    private static final int TRANSACTION_LIST_RUNNING_APPS = IBinder.FIRST_CALL_TRANSACTION + 6; // 7

    /**
     * Every client helper writes this token first, and every server case checks it with
     * enforceInterface, which throws before any argument is read if the token does not match.
     */
    private static final String DESCRIPTOR = "com.fenvevia.qiangu.launcher.ac.IAcCore";

    /**
     * The owner of the serving binder implements this. dispatchRequest answers
     * TRANSACTION_REQUEST, and a null answer is sent back as an empty string. The two hooks run
     * after a callback has been added to or removed from the list.
     */
    public interface CommandDispatcher {
        String dispatchRequest(int domain, int action, String payloadJson);
        void onCallbackRegistered(RemoteCallback cb);
        void onCallbackUnregistered(RemoteCallback cb);
    }

    /**
     * 远端 callback binder 的 push 封装：直接 transact 回调 TRANSACTION 1。
     */
    public static final class RemoteCallback {
        /**
         * unregisterCallback compares this with equals to find a remote binder's entry, so it is
         * the identity key of the callback list.
         */
        final IBinder binder;
        /**
         * Kept so that unlink detaches exactly the recipient that registerCallback linked.
         */
        private final IBinder.DeathRecipient death;

        public RemoteCallback(IBinder binder, IBinder.DeathRecipient death) {
            this.binder = binder;
            this.death = death;
        }

        /**
         * Sends one notification under the callback interface token as call code 1. FLAG_ONEWAY
         * makes transact return without waiting, so the reply parcel stays empty. A
         * RemoteException is only logged, so a dead peer stays in the list until its death
         * recipient removes it.
         */
        public void push(String json) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.fenvevia.qiangu.launcher.ac.IAcCoreCallback");
                data.writeString(json);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                Log.d(TAG, "push failed: " + e.getMessage());
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Any error is swallowed, so clearCallbacks can call this on every entry without failing
         * on one whose link is already gone.
         */
        public void unlink() {
            try {
                binder.unlinkToDeath(death, 0);
            } catch (Exception ignored) {}
        }
    }

    private final CommandDispatcher dispatcher;
    /**
     * Copy-on-write lets broadcastNotificationJson and the removal loops iterate a snapshot while
     * Binder threads add or remove entries at the same time.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<RemoteCallback> callbacks =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The dispatcher is needed by TRANSACTION_REQUEST and by every callback add and remove.
     */
    public AcCoreServiceBinder(CommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    // ===== 静态辅助：取远端 binder =====

    /** 默认 service 名 */
    private static final String DEFAULT_SERVICE_NAME = "qiangu.core.api";

    /**
     * Looks up the same default name that publishToServiceManager uses.
     */
    public static IBinder getFromServiceManager() {
        return getFromServiceManager(DEFAULT_SERVICE_NAME);
    }

    public static IBinder getFromServiceManager(String name) {
        try {
            // ServiceManager is a hidden platform class, so getService is reached by reflection. A
            // missing class or method, a refused call or any other Throwable is logged and becomes
            // null.
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Method get = sm.getDeclaredMethod("getService", String.class);
            get.setAccessible(true);
            Object o = get.invoke(null, name);
            // A null lookup result (no such service) fails the instanceof check and returns null,
            // so callers must check the result before use.
            if (o instanceof IBinder) return (IBinder) o;
            return null;
        } catch (Throwable t) {
            LogHelper.logError(t, LogHelper.builderOf("getService ", name, " failed: "), TAG);
            return null;
        }
    }

    // ===== 静态辅助：把自己的 binder 注册到 ServiceManager（服务端用）=====

    /** 用默认名注册本端 binder。 */
    public static boolean publishToServiceManager(android.os.IBinder binder) {
        return publishToServiceManager(binder, DEFAULT_SERVICE_NAME);
    }

    public static boolean publishToServiceManager(android.os.IBinder binder, String name) {
        // Returns false for a null binder or a null or empty name, without touching
        // ServiceManager.
        if (binder == null || name == null || name.isEmpty()) return false;
        try {
            Class<?> smCls = Class.forName("android.os.ServiceManager");
            // 优先四参数 addService，不存在时退回两参数版本
            try {
                // The four-argument form is passed false and 0 for its extra boolean and int
                // parameters. Only NoSuchMethodException falls through to the two-argument form. A
                // failure inside invoke reaches the outer catch and returns false.
                Method add = smCls.getDeclaredMethod(
                        "addService",
                        String.class, IBinder.class, boolean.class, int.class);
                add.setAccessible(true);
                add.invoke(null, name, binder, Boolean.FALSE, 0);
            } catch (NoSuchMethodException nsme) {
                Method add = smCls.getDeclaredMethod("addService", String.class, IBinder.class);
                add.setAccessible(true);
                add.invoke(null, name, binder);
            }
            android.util.Log.i(TAG, "addService " + name + " ok");
            return true;
        } catch (Throwable t) {
            android.util.Log.e(TAG, "addService " + name + " failed: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Writes domain, action and payload in the order the TRANSACTION_REQUEST case reads them, with
     * a null payload sent as an empty string. readException rethrows any exception the server
     * wrote, such as the SecurityException from the caller check, before the result string is
     * read.
     */
    public static String executeRemote(IBinder binder, int domain, int action, String payloadJson)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(domain);
            data.writeInt(action);
            data.writeString(payloadJson != null ? payloadJson : "");
            binder.transact(TRANSACTION_REQUEST, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** 调用 core 端的强制停止，传包名 */
    public static int forceStopPipRemote(IBinder binder, String packageName)
            throws RemoteException {
        // Returns -1 for a missing binder or package name, or when transact reports that the code
        // was not handled. Otherwise it returns 1 if the server's int is nonzero and 0 if it is
        // zero.
        if (binder == null || packageName == null || packageName.isEmpty()) return -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            if (!binder.transact(TRANSACTION_FORCE_STOP_PIP, data, reply, 0)) return -1;
            reply.readException();
            int ok = reply.readInt();
            String msg = "";
            // The message is read defensively and, if it is not empty, logged under the qg.pip
            // tag.
            try { msg = reply.readString(); } catch (Throwable ignored) {}
            if (msg != null && !msg.isEmpty()) android.util.Log.w("qg.pip", msg);
            return ok != 0 ? 1 : 0;
        } finally {
            data.recycle(); reply.recycle();
        }
    }

    /** 拉起 App 到指定 displayId。传 displayId + 组件名。
     *  返回 1=成功, 0=失败, -1=err 或需要重拉 */
    public static int launchPipRemote(IBinder binder, int displayId, String className)
            throws RemoteException {
        // The same -1 rule as forceStopPipRemote applies to missing arguments and an unhandled
        // code.
        if (binder == null || className == null || className.isEmpty()) return -1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(displayId);
            data.writeString(className);
            if (!binder.transact(TRANSACTION_LAUNCH_PIP, data, reply, 0)) return -1;
            reply.readException();
            int ok = reply.readInt();
            String msg = "";
            try { msg = reply.readString(); } catch (Throwable ignored) {}
            if (msg != null && !msg.isEmpty()) android.util.Log.w("qg.pip", msg);
            // Trace: ok=1 with message "v9 pkg=com.a displayId=2 already-on-display" returns 1.
            // ok=1 with "off stack=4 move=ok" has no v9 prefix, but alreadyInWindow accepts it, so
            // 1 is returned. ok=1 with a null message or an unmatched one returns -1.
            if (ok == 0) return 0;
            // 非 v9 通道的结果：已进窗口算成功，否则交给调用方重拉
            if (msg == null || !msg.startsWith("v9 ")) {
                if (!alreadyInWindow(msg)) {
                    android.util.Log.w("qg.pip", "通道还是旧的挪法，准备重拉");
                    return -1;
                }
                android.util.Log.w("qg.pip", "通道偏旧但已经进窗口，不再重开");
            }
            return 1;
        } finally {
            data.recycle(); reply.recycle();
        }
    }

    /**
     * "already-on-display" counts as in the window at once. Otherwise the text needs "off stack="
     * plus a "moveStack=" or "move=" entry, with no "exception" in any letter case and no
     * "move-failed". For example, "off stack=7 moveStack=ok" gives true and "off stack=7
     * move=Exception" gives false.
     */
    private static boolean alreadyInWindow(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        if (msg.contains("already-on-display")) return true;
        if (!msg.contains("off stack=")) return false;
        boolean gotMove = msg.contains("moveStack=") || msg.contains("move=");
        return gotMove && !msg.toLowerCase().contains("exception") && !msg.contains("move-failed");
    }

    /**
     * Writes displayId, a presence flag of 1 and then the event, which is the layout the
     * TRANSACTION_INJECT_MOUSE case reads. Returns the server's injection result, or false for
     * missing arguments or an unhandled code.
     */
    public static boolean injectPipRemote(IBinder binder, int displayId, MotionEvent event)
            throws RemoteException {
        if (binder == null || event == null) return false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(displayId);
            data.writeInt(1);
            event.writeToParcel(data, 0);
            if (!binder.transact(TRANSACTION_INJECT_MOUSE, data, reply, 0)) return false;
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Returns null for a null binder or an unhandled code. The leading int the server writes
     * (always 1 in this class) is read only to reach the JSON string.
     */
    public static String listRunningAppsRemote(IBinder binder) throws RemoteException {
        if (binder == null) return null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (!binder.transact(TRANSACTION_LIST_RUNNING_APPS, data, reply, 0)) return null;
            reply.readException();
            reply.readInt();
            return reply.readString();
        } finally {
            data.recycle(); reply.recycle();
        }
    }

    /**
     * The server removes any earlier registration of the same binder first, so registering it
     * twice leaves one entry.
     */
    public static void registerRemoteCallback(IBinder binder, IBinder callbackBinder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(callbackBinder);
            binder.transact(TRANSACTION_REGISTER_CALLBACK, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The server removes the entry whose binder equals callbackBinder; an unknown binder changes
     * nothing.
     */
    public static void unregisterRemoteCallback(IBinder binder, IBinder callbackBinder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(callbackBinder);
            binder.transact(TRANSACTION_UNREGISTER_CALLBACK, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // ===== 本端 stub 收发 =====

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // This is answered before the caller check, so any process can query the descriptor, as
        // the framework does with this code.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        // Like the mirror binder, the core answers only this process, the system and the app.
        final int caller = Binder.getCallingUid();
        // A rejected call still returns true with a SecurityException written to the reply, so the
        // client's readException throws it instead of the client seeing an unhandled code.
        if (!InstrumentCastMirrorBinder.isAllowedCaller(caller)) {
            Log.w(TAG, "rejected uid=" + caller + " code=" + code);
            if (reply != null) {
                reply.writeException(new SecurityException("caller not permitted"));
            }
            return true;
        }

        switch (code) {
            // Null JSON is passed on as an empty string and a null result is sent back as an empty
            // string, so executeRemote never receives null from this handler.
            case TRANSACTION_REQUEST: {
                data.enforceInterface(DESCRIPTOR);
                int domain = data.readInt();
                int action = data.readInt();
                String json = data.readString();
                String result = dispatcher.dispatchRequest(domain, action, json != null ? json : "");
                reply.writeNoException();
                reply.writeString(result != null ? result : "");
                return true;
            }
            case TRANSACTION_REGISTER_CALLBACK: {
                data.enforceInterface(DESCRIPTOR);
                IBinder cbBinder = data.readStrongBinder();
                // registerCallback ignores a null binder and drops a callback whose linkToDeath
                // fails; the reply reports no exception either way.
                registerCallback(cbBinder);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_UNREGISTER_CALLBACK: {
                data.enforceInterface(DESCRIPTOR);
                IBinder cbBinder = data.readStrongBinder();
                unregisterCallback(cbBinder);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_INJECT_MOUSE: {
                data.enforceInterface(DESCRIPTOR);
                int displayId = data.readInt();
                MotionEvent event = null;
                // A zero presence flag leaves event null, and that null is what
                // MotionInjector.inject receives.
                if (data.readInt() != 0) {
                    event = MotionEvent.CREATOR.createFromParcel(data);
                }
                boolean ok = false;
                try {
                    ok = MotionInjector.inject(true, displayId, event);
                } finally {
                    // The event built from the parcel is owned here and is recycled even if inject
                    // throws.
                    if (event != null) event.recycle();
                }
                if (reply != null) {
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                }
                return true;
            }
            case TRANSACTION_LAUNCH_PIP: {
                data.enforceInterface(DESCRIPTOR);
                int displayId = data.readInt();
                String className = data.readString();
                Pattern linePattern = PipShellHelper.LINE_PATTERN;
                PipResult r;
                // Labelled block: every early exit sets r and breaks out, so exactly one PipResult
                // reaches the reply code below. The steps are: validate, refuse packages on
                // displays 1 and 3, start the component, wait for its stacks, succeed if it
                // already shows on the target, and otherwise pick a task or stack id and move it.
                launch: {
                    // A negative display id or a missing class name fails with "bad args" before
                    // any shell work.
                    if (displayId < 0 || className == null) {
                        r = new PipResult("bad args", false);
                        break launch;
                    }
                    String component = className.trim();
                    // The trimmed name must fully match COMPONENT_PATTERN, and this check runs
                    // before the name is put into any command string.
                    if (component.isEmpty() || !PipShellHelper.COMPONENT_PATTERN.matcher(component).matches()) {
                        r = new PipResult("bad component ".concat(component), false);
                        break launch;
                    }
                    // The shell session is opened lazily, by the first launch request that passes
                    // validation.
                    if (PipShellHelper.shellSession == null) {
                        PipShellHelper.openShellSession();
                    }
                    // The package is the text before the first slash: "com.a/.Main" gives slash 5
                    // and pkg "com.a". With no slash (-1) or a leading slash (0), the whole
                    // component is used.
                    int slash = component.indexOf('/');
                    String pkg = slash <= 0 ? component : component.substring(0, slash);
                    StringBuilder log = new StringBuilder();
                    // Every message from here on starts with "v9 pkg=", which launchPipRemote
                    // checks for.
                    log.append("v9 pkg=").append(pkg).append(" displayId=").append(displayId).append(' ');
                    try {
                        // 已在 1、3 号屏上的包不抢
                        if (PipShellHelper.isPackageOnDisplay(1, pkg) || PipShellHelper.isPackageOnDisplay(3, pkg)) {
                            log.append("on-cluster skip");
                            Log.w("qg.pip", log.toString());
                            r = new PipResult(log.toString(), false);
                            break launch;
                        }
                        String startOut = PipShellHelper.exec(
                                "am start -W --display " + displayId + " " + component, 10000L);
                        log.append("start=").append(PipShellHelper.truncate(160, startOut)).append("; ");
                        String lower = startOut != null ? startOut.toLowerCase() : "";
                        boolean startError = lower.contains("error") || lower.contains("exception")
                                || lower.contains("permission denial") || lower.contains("does not exist");
                        // If the first start output looks like an error, or isStartFailed reports
                        // a failure, the command is tried once more with -n before the component,
                        // and that output replaces startOut.
                        if (startError || PipShellHelper.isStartFailed(startOut)) {
                            startOut = PipShellHelper.exec(
                                    "am start -W --display " + displayId + " -n " + component, 10000L);
                            log.append("start-n=").append(PipShellHelper.truncate(160, startOut)).append("; ");
                        }
                        // startOk is only logged; success is judged by the display checks below,
                        // not by the start output.
                        log.append("startOk=").append(PipShellHelper.isStartOk(startOut)).append("; ");
                        // 导航类 App 启动慢，等待更久
                        boolean navApp = component.contains("com.fenvevia.launchermap")
                                || component.contains("com.fenvevia.naviauto")
                                || component.contains("com.autonavi.amapauto")
                                || component.contains("com.baidu.naviauto");
                        // The wait is given 6000 for the listed navigation packages and 2000
                        // otherwise, and returns the stack text used by both checks that follow.
                        String stacks = PipShellHelper.waitForStacks(displayId, navApp ? 6000 : 2000, pkg, log);
                        // Any one of three checks counts as success without a move: the package is
                        // on the target display, it is resumed there, or one of its stacks lists
                        // that display.
                        if (PipShellHelper.isPackageOnDisplay(displayId, pkg)
                                || PipShellHelper.isResumedOnDisplay(displayId, pkg)
                                || PipShellHelper.anyStackOnDisplay(displayId,
                                        PipShellHelper.findPackageStacks(stacks, pkg))) {
                            log.append("already-on-display");
                            Log.w("qg.pip", log.toString());
                            r = new PipResult(log.toString(), true);
                            break launch;
                        }
                        StackInfo offStack = PipShellHelper.findStackOffDisplay(displayId,
                                PipShellHelper.findPackageStacks(stacks, pkg));
                        // A stack found on display 1 or 3 is left where it is, the same rule as
                        // the check before the start, and the launch fails.
                        if (offStack != null && ("1".equals(offStack.displayId) || "3".equals(offStack.displayId))) {
                            log.append("skip-steal-cluster from=").append(offStack.displayId);
                            Log.w("qg.pip", log.toString());
                            r = new PipResult(log.toString(), false);
                            break launch;
                        }
                        // Two candidate task ids are gathered, one from the am lookup and one from
                        // the recents dump, before the id to move is chosen.
                        String amTaskId = PipShellHelper.findTaskIdFromAm(pkg);
                        String moveId = PipShellHelper.findTaskIdInRecents(
                                PipShellHelper.exec("dumpsys activity recents", 0L), pkg);
                        // With an off-display stack, the order is: the am id if that stack holds
                        // it, else the recents id if that stack holds it, else the stack's own id.
                        // Without such a stack, the order is the am id, then the recents id, then
                        // nothing. For example, no off stack, an empty am id and recents id "42"
                        // moves 42.
                        if (offStack != null) {
                            if (PipShellHelper.stackContainsTask(amTaskId, offStack)) {
                                moveId = amTaskId;
                            } else if (!PipShellHelper.stackContainsTask(moveId, offStack)) {
                                moveId = PipShellHelper.stackIdOf(offStack);
                            }
                            log.append("off from=").append(offStack.displayId)
                                    .append(" moveId=").append(moveId).append("; ");
                        } else if (!amTaskId.isEmpty()) {
                            log.append("fallback-am=").append(amTaskId).append("; ");
                            moveId = amTaskId;
                        } else if (!moveId.isEmpty()) {
                            log.append("fallback-recents=").append(moveId).append("; ");
                        } else {
                            log.append("no-off-task; ");
                            moveId = "";
                        }
                        // With no id to move, the launch fails with "no-move".
                        if (moveId.isEmpty()) {
                            log.append("no-move");
                            Log.w("qg.pip", log.toString());
                            r = new PipResult(log.toString(), false);
                        } else {
                            String moveOut = PipShellHelper.exec(
                                    "am display move-stack " + moveId + " " + displayId, 0L);
                            log.append("move=").append(PipShellHelper.truncate(100, moveOut));
                            // The stack list is read again after the move so the checks below see
                            // the new placement.
                            String stackList = PipShellHelper.exec("am stack list", 0L);
                            StackInfo stillOff = PipShellHelper.findStackOffDisplay(displayId,
                                    PipShellHelper.findPackageStacks(stackList, pkg));
                            // If the package still has a stack off the target display under a
                            // different id, one more move is tried and the list is re-read. The
                            // same id is never retried.
                            if (stillOff != null) {
                                String retryId = PipShellHelper.stackIdOf(stillOff);
                                if (!retryId.isEmpty() && !retryId.equals(moveId)) {
                                    log.append("; still from=").append(stillOff.displayId)
                                            .append(" retryId=").append(retryId)
                                            .append(" retry=").append(PipShellHelper.truncate(80,
                                                    PipShellHelper.exec("am display move-stack " + retryId
                                                            + " " + displayId, 0L)));
                                    stackList = PipShellHelper.exec("am stack list", 0L);
                                } else {
                                    log.append("; still-same from=").append(stillOff.displayId);
                                }
                            }
                            // moved applies the same three checks as the earlier success test to
                            // the latest stack list, and becomes the result.
                            boolean moved = PipShellHelper.isPackageOnDisplay(displayId, pkg)
                                    || PipShellHelper.isResumedOnDisplay(displayId, pkg)
                                    || PipShellHelper.anyStackOnDisplay(displayId,
                                            PipShellHelper.findPackageStacks(stackList, pkg));
                            if (!moved) {
                                log.append(" still-off");
                            }
                            Log.w("qg.pip", log.toString());
                            r = new PipResult(log.toString(), moved);
                        }
                    } catch (Throwable e) {
                        log.append("err=").append(e.getMessage());
                        Log.w("qg.pip", log.toString(), e);
                        r = new PipResult(log.toString(), false);
                    }
                }
                // The reply layout is an int success flag followed by the message string, which is
                // what launchPipRemote reads.
                if (reply != null) {
                    reply.writeNoException();
                    reply.writeInt(r.success ? 1 : 0);
                    reply.writeString((String) r.message);
                }
                return true;
            }
            case TRANSACTION_FORCE_STOP_PIP: {
                data.enforceInterface(DESCRIPTOR);
                String pkg = data.readString();
                // The package string is passed to forceStop as received; the client helper refuses
                // null or empty names before sending.
                PipResult r = PipShellHelper.forceStop(pkg);
                if (reply != null) {
                    reply.writeNoException();
                    reply.writeInt(r.success ? 1 : 0);
                    reply.writeString((String) r.message);
                }
                return true;
            }
            case TRANSACTION_LIST_RUNNING_APPS: {
                data.enforceInterface(DESCRIPTOR);
                // The leading 1 keeps the same int-then-string layout as the launch and force-stop
                // replies; the client discards it.
                String json = PipShellHelper.listRunningApps();
                if (reply != null) {
                    reply.writeNoException();
                    reply.writeInt(1);
                    reply.writeString(json);
                }
                return true;
            }
            default:
                // Binder's default handling returns false for codes it does not know, so client
                // helpers that check transact report -1, false or null.
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Any entry for the same binder is removed first, so re-registering never duplicates it. A
     * binder that is already dead makes linkToDeath throw and is never added. The dispatcher is
     * told only after the entry is in the list.
     */
    private void registerCallback(IBinder binder) {
        if (binder == null) return;
        unregisterCallback(binder);
        IBinder.DeathRecipient death = new BinderDeathWatcher(this, binder, 0);
        try {
            binder.linkToDeath(death, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "linkToDeath failed: " + e.getMessage());
            return;
        }
        RemoteCallback cb = new RemoteCallback(binder, death);
        callbacks.add(cb);
        dispatcher.onCallbackRegistered(cb);
        Log.i(TAG, "callback registered, count=" + callbacks.size());
    }

    // 远端 binder 死亡时由 BinderDeathWatcher（kind 0）自动注销对应回调
    public static void unregisterCallbackOf(AcCoreServiceBinder self, IBinder binder) {
        // Static entry point that lets BinderDeathWatcher reach the private removal on a given
        // instance.
        self.unregisterCallbackFromLambda(binder);
    }

    private void unregisterCallbackFromLambda(IBinder binder) {
        unregisterCallback(binder);
    }

    /**
     * Iterates a snapshot, so removing inside the loop is allowed. It stops at the first match,
     * which is the only one because registerCallback removes duplicates. The entry is removed,
     * then unlinked, then reported to the dispatcher. An unknown binder does nothing.
     */
    private void unregisterCallback(IBinder binder) {
        if (binder == null) return;
        for (RemoteCallback cb : callbacks) {
            if (cb.binder.equals(binder)) {
                callbacks.remove(cb);
                cb.unlink();
                dispatcher.onCallbackUnregistered(cb);
                Log.i(TAG, "callback unregistered, count=" + callbacks.size());
                return;
            }
        }
    }

    /**
     * Pushes to a snapshot of the current callbacks. Each push is one-way and logs its own
     * failure, so one dead peer does not stop the rest.
     */
    public void broadcastNotificationJson(String notificationJson) {
        for (RemoteCallback cb : callbacks) {
            cb.push(notificationJson);
        }
    }

    public int callbackCount() { return callbacks.size(); }

    /**
     * Each callback is unlinked and reported to the dispatcher before the list is emptied.
     */
    public void clearCallbacks() {
        for (RemoteCallback cb : callbacks) {
            cb.unlink();
            dispatcher.onCallbackUnregistered(cb);
        }
        callbacks.clear();
    }

    /**
     * 镜像投屏的结构化结果：状态、displayId、源尺寸、偏移和 layerStack。
     */
    public static final class InstCastMirrorRemote {
        final int status; // 1 成功 · -1 缺失 · 0 失败
        final int displayId, srcW, srcH, offX, offY, layerStack;
        final String err;

        /**
         * Failure and missing results carry zero for every dimension; the no-argument forms use an
         * empty error.
         */
        public static InstCastMirrorRemote fail() {
            return fail("");
        }

        public static InstCastMirrorRemote missing() {
            return missing("");
        }

        public static InstCastMirrorRemote fail(String err) {
            return new InstCastMirrorRemote(0, 0, 0, 0, 0, 0, 0, err);
        }

        public static InstCastMirrorRemote missing(String err) {
            return new InstCastMirrorRemote(-1, 0, 0, 0, 0, 0, 0, err);
        }

        public static InstCastMirrorRemote ok(int displayId, int srcW, int srcH, int offX, int offY,
                                              int layerStack, String err) {
            return new InstCastMirrorRemote(1, displayId, srcW, srcH, offX, offY, layerStack, err);
        }

        private InstCastMirrorRemote(int status, int displayId, int srcW, int srcH, int offX, int offY,
                                     int layerStack, String err) {
            this.status = status;
            this.displayId = displayId;
            this.srcW = srcW;
            this.srcH = srcH;
            this.offX = offX;
            this.offY = offY;
            this.layerStack = layerStack;
            // A null error is stored as an empty string, so err is never null.
            this.err = err != null ? err : "";
        }
    }
}
