/*
 * Maintains this process's Binder connection to a core service and a separate mirror endpoint, and
 * carries JSON commands and callback messages over them. A connect thread resolves the core handle
 * from ServiceManager or from a CORE_READY broadcast, links a death watcher, registers
 * callbackBinder and then marks the client connected. Commands are wrapped as
 * {"requestId","params"}, sent by numeric id, and their reply JSON is read back into a Pending
 * entry kept in the shared pending map. Synchronous sends are serialized by commandLock and run on
 * a pool with a wait limit; async sends run on a single scheduler thread and report on the main
 * thread, with a 15 s expiry. Binder death or a failed connect loop schedules a reconnect with
 * doubling delay, unless auto-reconnect is off or the vehicle is asleep.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私有启动器侧：通过 ServiceManager 或 CORE_READY 广播解析的 Binder
 * 与 CoreService 通信。
 *
 * <p>连接管理 + 远端回调回传均在此处完成。
 *
 * <h3>线程/锁设计</h3>
 * <ul>
 * <li>{@code connected}/{@code connecting} 为 AtomicBoolean。</li>
 * <li>{@code requestId} 为 AtomicLong 生成唯一请求 ID；{@code pending} 为 ConcurrentHashMap，
 *     键为 requestId → Pending（含 CountDownLatch 或异步 callback）。</li>
 * <li>{@code commandLock}：{@link #sendCommand} 同步通道互斥。异步并行请见 {@link #sendCommandAsync}。</li>
 * <li>异步命令在单线程调度器上执行，重连由调度器定时触发（见 {@link #sendCommandAsync}）。</li>
 * </ul>
 */
public class AcCoreServiceClient {

    private static final String TAG = "AcCoreServiceClient";

    /**
     * Status codes: 0 and -1 match the status that InstCastMirrorResult.fail() and missing()
     * produce; the pip methods here return -1 whenever Core is unreachable or the call throws.
     */
    public static final int INSTCAST_MIRROR_FAIL = 0;
    public static final int INSTCAST_MIRROR_MISSING = -1;
    public static final int INSTCAST_MIRROR_OK = 1;
    public static final int PIP_LAUNCH_FAIL = 0;
    public static final int PIP_LAUNCH_MISSING = -1;
    public static final int PIP_LAUNCH_RAN = 1;

    /**
     * Created lazily by the synchronized getInstance; clientAppContext and isCoreBinder read it
     * without the lock and simply see null before the first getInstance call.
     */
    private static AcCoreServiceClient instance;

    /** CORE_READY 广播送来的 Core Binder（非 ServiceManager）。 */
    private static volatile IBinder broadcastBinder;

    /** 最近一次解析成功的镜像 Binder，只保存在当前进程内存中。 */
    private static volatile IBinder liveMirrorBinder;

    /** {@code com.fenvevia.qiangu.launcher.MIRROR_READY} 广播送来的镜像 Binder；
     *  ServiceManager 中无可用 {@code qiangu.core.mirror} 时的后备通道。 */
    private static volatile IBinder mirrorBroadcastBinder;

    /**
     * sendCommandAsync refuses a new request once pending holds 64 entries; synchronous entries
     * live in the same map, so in-flight sync calls count toward this limit too.
     */
    private static final int MAX_PENDING_CALLBACKS = 64;

    /** 异步请求超时（回调 onError）的毫秒数。 */
    private static final long CALLBACK_TIMEOUT_MS = 15_000L;

    /**
     * Reconnect delays start at 3 s and double per scheduled retry up to 30 s: 3000, 6000, 12000,
     * 24000, then 30000. They reset to 3 s on a successful connect and on power-on.
     */
    private static final long RECONNECT_INITIAL_MS = 3_000L;
    private static final long RECONNECT_MAX_MS = 30_000L;

    /**
     * Set true only at the end of a successful connectInternal attempt, and cleared first in
     * disconnect so commands issued during teardown fail fast.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Ensures a single connect thread at a time; connectInternal clears it in its finally block.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Both flags gate scheduleReconnect; vehicleSleeping also cancels any reconnect already
     * queued.
     */
    private final AtomicBoolean autoReconnect = new AtomicBoolean(true);
    private final AtomicBoolean vehicleSleeping = new AtomicBoolean(false);
    /**
     * Registration is done at most once via compareAndSet; it is reset on failure so a later call
     * can retry.
     */
    private final AtomicBoolean readyReceiverRegistered = new AtomicBoolean(false);
    /**
     * Request ids look like "req_1", "req_2"; each send path takes a fresh value.
     */
    private final AtomicLong requestId = new AtomicLong(1L);
    /**
     * Keyed by request id; whoever removes an entry first (result, expiry or failAllPending) is
     * the one that reports it.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    // 见类注释：sendCommand 独占串行；并行请走 sendCommandAsync / sendCommandParallel。
    private final Object commandLock = new Object();
    /** 同步命令在此执行，调用方按 timeoutMs 等待；线程空闲后复用。 */
    private final ExecutorService commandExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AcCoreClient-Command");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * All listener and CommandCallback invocations in this class are posted through this
     * main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main thread iterate while listeners are added or removed from other
     * threads.
     */
    private final CopyOnWriteArrayList<Listener> notificationListeners = new CopyOnWriteArrayList<>();
    private volatile IBinder remoteBinder;
    private volatile Context appContext;
    /**
     * Paired with remoteBinder: set just before linkToDeath and used by disconnect and the connect
     * loop to unlink the same handle.
     */
    private IBinder.DeathRecipient deathRecipient;
    /**
     * Created lazily by ensureScheduler; runs async commands and reconnect timers on one thread,
     * so they run strictly one after another.
     */
    private ScheduledExecutorService scheduler;
    /**
     * At most one reconnect is kept queued; scheduleReconnect cancels the previous one before
     * replacing it.
     */
    private ScheduledFuture<?> reconnectFuture;
    private volatile long reconnectDelayMs = RECONNECT_INITIAL_MS;
    /** 上次解析 Binder 的来源标记，供日志/排错。 */
    private volatile String lastResolveSource = "none";

    /** 远端回调回传 Binder。 */
    private final ClientCallbackBinder callbackBinder = new ClientCallbackBinder();

    /**
     * Handles MIRROR_READY and CORE_READY; every other action is ignored.
     */
    private final BroadcastReceiver readyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String act = intent.getAction();
            // The mirror branch only stores the handle and returns; it never touches the core
            // connection state.
            if ("com.fenvevia.qiangu.launcher.MIRROR_READY".equals(act)) {
                try {
                    AcCoreBinderParcelable mirror = readBinderExtra(intent, "mirror");
                    // Only a non-null handle that answers pingBinder is accepted; a dead one
                    // leaves the previous handle in place.
                    if (mirror != null && mirror.binder != null && mirror.binder.pingBinder()) {
                        mirrorBroadcastBinder = mirror.binder;
                        // 清除缓存，下次解析时重新选用镜像 Binder。
                        liveMirrorBinder = null;
                        Log.i(TAG, "收到贴屏就绪钥匙");
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "MIRROR_READY parse: " + t.getMessage());
                }
                return;
            }
            // From here on only CORE_READY is handled.
            if (!"com.fenvevia.qiangu.launcher.CORE_READY".equals(act)) {
                return;
            }
            try {
                AcCoreBinderParcelable core = readBinderExtra(intent, "core");
                if (core == null || core.binder == null) {
                    return;
                }
                if (!core.binder.pingBinder()) {
                    return;
                }
                // Stored as the fallback used by resolveRemoteBinder when ServiceManager has no
                // usable core handle.
                broadcastBinder = core.binder;
                Log.i(TAG, "收到 CORE_READY Binder connected=" + connected.get());
                // connectAsync also ignores the call while a connect is already in flight, so
                // repeated broadcasts start at most one thread.
                if (!connected.get()) {
                    connectAsync();
                }
            } catch (Throwable t) {
                Log.w(TAG, "CORE_READY parse: " + t.getMessage());
            }
        }
    };

    /** 单条命令登记：同步路径带 latch，异步路径带 callback。 */
    public static final class Pending {
        final String command;
        /** 同步路径用的 latch；异步路径为 null。 */
        final CountDownLatch latch;
        /** 异步回调；同步路径为 null。 */
        final CommandCallback callback;
        /**
         * Volatile because results are written on the sending or disconnecting thread and read on
         * another.
         */
        volatile boolean success;
        volatile JSONObject data;
        volatile String error;

        /**
         * Synchronous form: latch starts at 1 and is counted down by failAllPending on disconnect.
         */
        public Pending(String command) {
            this.command = command;
            this.latch = new CountDownLatch(1);
            this.callback = null;
        }

        /**
         * Asynchronous form: no latch; results go to cb via the main handler.
         */
        public Pending(String command, CommandCallback cb) {
            this.command = command;
            this.latch = null;
            this.callback = cb;
        }

        public boolean isAsync() {
            return callback != null;
        }
    }

    /**
     * Immutable result: fail() leaves data null, ok() leaves error null.
     */
    public static final class Response {
        public final boolean success;
        public final JSONObject data;
        public final String error;

        private Response(boolean success, JSONObject data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }

        public static Response fail(String error) {
            return new Response(false, null, error);
        }

        public static Response ok(JSONObject data) {
            return new Response(true, data, null);
        }
    }

    /**
     * Invoked on the main thread; every async path posts to mainHandler before calling it.
     */
    public interface CommandCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    /**
     * Both methods are called on the main thread.
     */
    public interface Listener {
        void onConnectionChanged(boolean connected);
        void onNotification(String event, JSONObject data);
    }

    public static synchronized AcCoreServiceClient getInstance() {
        if (instance == null) {
            instance = new AcCoreServiceClient();
        }
        return instance;
    }

    /**
     * Checked only when scheduleReconnect runs; a reconnect already queued still fires.
     */
    public void setAutoReconnect(boolean enabled) {
        autoReconnect.set(enabled);
    }

    /**
     * 车辆熄火时暂停 Binder 重连，不断开现有连接；上电时恢复重连。
     */
    public void setVehicleSleeping(boolean sleeping) {
        // getAndSet detects whether the state actually changed.
        boolean prev = vehicleSleeping.getAndSet(sleeping);
        if (prev == sleeping) {
            // Repeating true still cancels any queued reconnect; repeating false does nothing.
            if (sleeping) {
                cancelReconnect();
            }
            return;
        }
        if (sleeping) {
            Log.i(TAG, "熄火：暂停 Binder 重连，会话保留");
            cancelReconnect();
        } else {
            Log.i(TAG, "上电：恢复 Binder 重连");
            // Resets backoff so a retry scheduled after this connect attempt waits 3 s, not the
            // previous growing delay.
            reconnectDelayMs = RECONNECT_INITIAL_MS;
            if (!connected.get() && autoReconnect.get()) {
                connectAsync();
            }
        }
    }

    public boolean isVehicleSleeping() {
        return vehicleSleeping.get();
    }

    /**
     * addIfAbsent ignores duplicates. When already connected, the new listener gets a posted
     * onConnectionChanged(true), skipped if it was removed before the post runs.
     */
    public void addNotificationListener(Listener listener) {
        if (listener != null) {
            notificationListeners.addIfAbsent(listener);
            if (connected.get()) {
                mainHandler.post(() -> {
                    if (notificationListeners.contains(listener)) {
                        listener.onConnectionChanged(true);
                    }
                });
            }
        }
    }

    public void removeNotificationListener(Listener listener) {
        if (listener != null) {
            notificationListeners.remove(listener);
        }
    }

    /**
     * 注册 {@code com.fenvevia.qiangu.launcher.CORE_READY} / {@code MIRROR_READY} 广播接收。
     * 须在进程内能接收广播的 Context 上调用（通常 Application）。
     */
    public void ensureReadyReceiver(Context context) {
        // A null context or an already registered receiver skips registration, but a non-null
        // context still refreshes appContext.
        if (context == null || !readyReceiverRegistered.compareAndSet(false, true)) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            return;
        }
        appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("com.fenvevia.qiangu.launcher.CORE_READY");
        filter.addAction("com.fenvevia.qiangu.launcher.MIRROR_READY");
        try {
            // On Android 13 and later a runtime receiver must state whether it is exported;
            // RECEIVER_EXPORTED lets broadcasts sent by other apps be delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(readyReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(readyReceiver, filter);
            }
            Log.i(TAG, "已注册 CORE_READY 接收");
        } catch (Throwable t) {
            // Clears the flag so a later ensureReadyReceiver can try again.
            readyReceiverRegistered.set(false);
            Log.w(TAG, "注册 CORE_READY 失败: " + t.getMessage());
        }
    }

    /** 异步连接；幂等（已连接/连接中直接返回）。 */
    public void connectAsync() {
        if (connected.get()) {
            return;
        }
        // compareAndSet lets only one caller start the connect thread; others return at once.
        if (!connecting.compareAndSet(false, true)) {
            return;
        }
        try {
            Thread t = new Thread(this::connectInternal, "AcCoreClient-Connect");
            t.start();
        } catch (Throwable t) {
            // Without clearing the flag a failed thread start would block every future connect.
            connecting.set(false);
            Log.w(TAG, "connectAsync enqueue failed: " + t.getMessage());
        }
    }

    /** 主动断开，清理全部 pending 与 Binder 句柄。 */
    public void disconnect() {
        disconnect("caller");
    }

    /**
     * Order matters: connected is cleared first so new sends fail fast, then any queued reconnect
     * is cancelled, the remote callback and death link are removed, handles dropped, and pending
     * requests failed. It never schedules a reconnect itself.
     */
    public void disconnect(String reason) {
        boolean wasConn = connected.get();
        connected.set(false);
        cancelReconnect();
        IBinder b = remoteBinder;
        if (b != null) {
            try {
                // Unregister and unlink errors are swallowed; the handle may already be dead.
                AcCoreServiceBinder.unregisterRemoteCallback(b, callbackBinder);
            } catch (Exception e) {
            }
            IBinder.DeathRecipient r = deathRecipient;
            if (r != null) {
                try {
                    b.unlinkToDeath(r, 0);
                } catch (Exception e) {
                }
            }
        }
        remoteBinder = null;
        deathRecipient = null;
        // Forgets the broadcast handle only if it is the one just dropped, so resolveRemoteBinder
        // will not pick it again.
        if (broadcastBinder == b) {
            broadcastBinder = null;
        }
        failAllPending("连接已断开");
        if (wasConn) {
            Log.w(TAG, "disconnect reason=" + reason + " wasConnected=true source=" + lastResolveSource);
        } else {
            Log.d(TAG, "disconnect reason=" + reason + " wasConnected=false");
        }
        // Posted even when nothing was connected, so listeners can receive false twice.
        notifyConnection(false);
    }

    public boolean isConnected() {
        return connected.get();
    }

    /** 是否已连接远端 Core（解析来源不是 local）。 */
    public boolean isRemoteConnected() {
        // Compares against "local", a value resolveRemoteBinder in this class does not set, so any
        // connected state counts here.
        return connected.get() && !"local".equals(lastResolveSource);
    }

    /** 返回上次解析 Binder 的来源标记（排错用）。 */
    public String getLastResolveSource() {
        return lastResolveSource;
    }

    /**
     * 向镜像 Binder 注入一次触摸事件；失败时清掉缓存的镜像 Binder。
     */
    public void injectInstrumentCastMotion(MotionEvent ev) {
        if (ev == null) return;
        // 优先使用已缓存的镜像 Binder。
        IBinder mirrorRemote = liveMirrorBinder;
        if (mirrorRemote == null) {
            mirrorRemote = resolveMirrorBinder();
        }
        if (mirrorRemote == null) return;
        try {
            InstrumentCastMirrorBinder.injectRemote(mirrorRemote, ev);
        } catch (Exception e) {
            // Clears the cache only if it still holds this handle, so a newer handle set meanwhile
            // is kept.
            if (liveMirrorBinder == mirrorRemote) {
                liveMirrorBinder = null;
            }
            Log.w(TAG, "instcast inject failed: " + e.getMessage());
        }
    }

    // ── Pip（小窗）IPC ────────────────────────────────────────────────────

    public int forceStopPipApp(String packageName) {
        // remoteBinder is read once into a local so a concurrent disconnect that nulls the field
        // cannot change the handle mid-call.
        IBinder b = remoteBinder;
        if (connected.get() && b != null && packageName != null && !packageName.isEmpty()) {
            try {
                return AcCoreServiceBinder.forceStopPipRemote(b, packageName);
            } catch (Exception e) {
                Log.w(TAG, "pip force-stop failed: " + e.getMessage());
                // Failure returns -1, the same value as PIP_LAUNCH_MISSING, so callers cannot tell
                // a thrown call from no Core.
                return -1;
            }
        }
        return -1;
    }

    /**
     * 在指定 displayId 上拉起小窗应用。
     *
     * @return -1 Core/Binder 不可用或调用失败；否则为远端返回值
     */
    public int launchPipOnDisplay(int displayId, String packageName) {
        IBinder b = remoteBinder;
        if (connected.get() && b != null && packageName != null && !packageName.isEmpty()) {
            try {
                return AcCoreServiceBinder.launchPipRemote(b, displayId, packageName);
            } catch (Exception e) {
                Log.w(TAG, "pip launch failed: " + e.getMessage());
                return -1;
            }
        }
        return -1;
    }

    public boolean injectPipMotion(int displayId, MotionEvent event) {
        IBinder b = remoteBinder;
        if (connected.get() && b != null && event != null) {
            try {
                return AcCoreServiceBinder.injectPipRemote(b, displayId, event);
            } catch (Exception e) {
                // Logged at debug level since this runs per motion event.
                Log.d(TAG, "pip inject failed: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    public String listRunningApps() {
        IBinder b = remoteBinder;
        if (connected.get() && b != null) {
            try {
                return AcCoreServiceBinder.listRunningAppsRemote(b);
            } catch (Exception e) {
                Log.w(TAG, "list running apps failed: " + e.getMessage());
                // null means either not connected or the remote call threw.
                return null;
            }
        }
        return null;
    }

    /**
     * Resolve the valid vehicle mirror endpoint, reusing a live in-memory copy
     * before the central bridge.
     */
    public static IBinder resolveMirrorBinder() {
        // Tries, in order: the live cache if it pings and is not the core handle, ServiceManager's
        // "qiangu.core.mirror", then the MIRROR_READY handle. The winner is cached in
        // liveMirrorBinder.
        IBinder live = liveMirrorBinder;
        if (live != null && live.pingBinder() && !isCoreBinder(live)) {
            return live;
        }
        // Cleared before lookup so a stale cache is not returned if both lookups fail.
        liveMirrorBinder = null;
        try {
            IBinder mirror = AcCoreServiceBinder.getFromServiceManager("qiangu.core.mirror");
            if (isMirrorProtocolBinder(mirror)) {
                liveMirrorBinder = mirror;
                return mirror;
            }
        } catch (Throwable ignored) {
            // Fall back to the broadcast binder.
        }
        IBinder fromBroadcast = mirrorBroadcastBinder;
        if (isMirrorProtocolBinder(fromBroadcast)) {
            liveMirrorBinder = fromBroadcast;
            return fromBroadcast;
        }
        return null;
    }

    /**
     * After this, resolveMirrorBinder can only succeed through ServiceManager until a new
     * MIRROR_READY arrives.
     */
    public static void dropMirrorBinder() {
        liveMirrorBinder = null;
        mirrorBroadcastBinder = null;
    }

    private static boolean isMirrorProtocolBinder(IBinder binder) {
        // Rejects null, dead, in-process and core handles, because the mirror name may resolve to
        // the same handle as the main channel.
        if (binder == null || !binder.pingBinder() || isLocalBinder(binder) || isCoreBinder(binder)) {
            return false;
        }
        // A negative protocol version means the handle does not speak the mirror protocol; it is
        // also evicted from the cache.
        if (InstrumentCastMirrorBinder.versionOf(binder) < 0) {
            if (binder == liveMirrorBinder) {
                liveMirrorBinder = null;
            }
            return false;
        }
        return true;
    }

    public static boolean isCurrentMirrorUp() {
        IBinder binder = resolveMirrorBinder();
        // Beyond protocol, the live version must match this build's version.
        return isMirrorProtocolBinder(binder) && isSameBuild(binder);
    }

    private static boolean isSameBuild(IBinder binder) {
        int local = InstrumentCastMirrorBinder.currentAppVersion(clientAppContext());
        int live = InstrumentCastMirrorBinder.versionOf(binder);
        // live must be positive; when the local version is unknown (0 or less, e.g. no context
        // yet) any positive live passes. Example: local 42, live 42 true; local 0, live 7 true;
        // live 0 false.
        return live > 0 && (local <= 0 || live == local);
    }

    private static Context clientAppContext() {
        AcCoreServiceClient client = instance;
        // null until getInstance has run and a context was given through ensureReadyReceiver.
        return client != null ? client.appContext : null;
    }

    /**
     * 是否存在可用的远程 Core Binder（非本进程）。
     */
    public static boolean hasRemoteBinder() {
        // Lookup errors fall through to the broadcast handle; both candidates must ping and not be
        // this process's own binder.
        try {
            IBinder sm = AcCoreServiceBinder.getFromServiceManager();
            if (sm != null && sm.pingBinder() && !isLocalBinder(sm)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        IBinder broad = broadcastBinder;
        return broad != null && broad.pingBinder() && !isLocalBinder(broad);
    }

    public static boolean hasResolvableBinder() {
        return hasRemoteBinder();
    }

    /**
     * 强制断开并等待解析出“非本地、且不同于当前”的 Binder。
     * 成功即已连接；超时返回 false。必须在后台线程调用。
     */
    public boolean reacquireFreshBinder(long timeoutMs) {
        // Captured before disconnect nulls remoteBinder, so later checks can reject the same
        // handle by identity.
        IBinder stale = remoteBinder;
        if (broadcastBinder == stale) {
            broadcastBinder = null;
        }
        disconnect("reacquireFresh");
        // 等待进行中的连接结束，避免错过 connectAsync
        long settleDeadline = System.currentTimeMillis() + 1_000L;
        // Waits up to 1 s for an in-flight connect to finish, because connectAsync returns without
        // doing anything while connecting is set.
        while (connecting.get() && System.currentTimeMillis() < settleDeadline) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Overall wait is at least 1 s even for smaller or negative timeoutMs.
        long deadline = System.currentTimeMillis() + Math.max(1_000L, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            IBinder direct = null;
            try {
                direct = AcCoreServiceBinder.getFromServiceManager();
            } catch (Throwable ignored) {
            }
            // Only a ServiceManager handle that pings, is not in-process and differs by identity
            // from the stale one counts as fresh.
            boolean fresh = direct != null && direct.pingBinder()
                    && !isLocalBinder(direct) && (stale == null || direct != stale);
            if (fresh) {
                connectAsync();
                // 等待新 Binder 连上
                long waitDl = Math.min(deadline, System.currentTimeMillis() + 3_000L);
                while (System.currentTimeMillis() < waitDl) {
                    IBinder now = remoteBinder;
                    if (connected.get() && now != null && now != stale) {
                        return true;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        IBinder now = remoteBinder;
        // One last check after the deadline in case the connect completed during the final sleep.
        return connected.get() && now != null && now != stale;
    }

    private static boolean isLocalBinder(IBinder binder) {
        if (binder == null) {
            return false;
        }
        try {
            // Identity comparison with the in-process service's binder; any exception counts as
            // not local.
            IBinder local = AcCoreService.getInstance().peekLocalBinder();
            if (local != null && local == binder) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isCoreBinder(IBinder binder) {
        if (binder == null) {
            return false;
        }
        try {
            // A handle is treated as core if it is the ServiceManager core handle or the one this
            // client is connected to.
            IBinder sm = AcCoreServiceBinder.getFromServiceManager();
            if (sm != null && sm == binder) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        AcCoreServiceClient client = instance;
        return client != null && binder == client.remoteBinder;
    }

    public Response sendCommand(String command, JSONObject params, long timeoutMs) {
        // Sync calls queue on commandLock. timeoutMs of 0 or less waits without limit; on timeout
        // the lock is released but the submitted task is not cancelled and may still reach the
        // remote.
        synchronized (commandLock) {
            Future<Response> task = commandExecutor.submit(() -> sendCommandNow(command, params));
            try {
                return timeoutMs > 0 ? task.get(timeoutMs, TimeUnit.MILLISECONDS) : task.get();
            } catch (TimeoutException e) {
                return Response.fail("超时: " + command);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Response.fail(e.getMessage());
            } catch (Exception e) {
                return Response.fail(e.getMessage());
            }
        }
    }

    public Response sendCommand(int cmdId, int subCode, JSONObject params, long timeoutMs) {
        // Checked again inside the lock because a disconnect may happen while waiting for it. This
        // form runs on the calling thread.
        if (!connected.get()) {
            return Response.fail("CoreService 未连接");
        }
        synchronized (commandLock) {
            if (!connected.get()) {
                return Response.fail("CoreService 未连接");
            }
            final String rid = "req_" + requestId.getAndIncrement();
            String name = CoreCmd.nameOf(cmdId);
            // 1004 按开关参数记为 startAc / stopAc
            if (cmdId == 1004) {
                if (subCode == 1) {
                    name = "startAc";
                } else {
                    name = "stopAc";
                }
            }
            // Falls back to a name like "cmd:1234" when CoreCmd has no name for the id.
            final Pending p = new Pending(name == null ? "cmd:" + cmdId : name);
            pending.put(rid, p);
            try {
                String json = executeCmdOnRemote(rid, cmdId, subCode, params);
                // Removed before parsing so a concurrent failAllPending no longer sees it; a JSON
                // parse error lands in the catch below.
                pending.remove(rid);
                applyResponseJson(json, p);
                return p.success ? Response.ok(p.data) : Response.fail(p.error != null ? p.error : "失败");
            } catch (Exception e) {
                pending.remove(rid);
                return Response.fail(e.getMessage());
            }
        }
    }

    /** 车外温度（空调 SDK 读数）；未连接或读取失败时为 {@link Double#NaN}。须在后台线程调用。 */
    public double getOutdoorTemp() {
        // A failed send, missing data or no "outdoorTemp" key all yield NaN.
        Response r = sendCommand("getAcOutdoorTemp", null, 3_000L);
        if (!r.success || r.data == null || !r.data.has("outdoorTemp")) {
            return Double.NaN;
        }
        return r.data.optDouble("outdoorTemp", Double.NaN);
    }

    /** 异步发送命令，结果在主线程回调。 */
    public void sendCommandAsync(String command, JSONObject params, CommandCallback cb) {
        if (cb == null) {
            return;
        }
        // Early rejections are also posted, so cb is not called on the caller's thread.
        if (!connected.get()) {
            mainHandler.post(() -> reportNotConnectedOnSend(cb));
            return;
        }
        if (pending.size() >= MAX_PENDING_CALLBACKS) {
            mainHandler.post(() -> reportPendingOverflow(cb));
            return;
        }

        final String rid = "req_" + requestId.getAndIncrement();
        final Pending p = new Pending(command, cb);
        // Registered before scheduling so expiry and failAllPending can find the request.
        pending.put(rid, p);
        ensureScheduler();
        try {
            scheduler.execute(() -> dispatchAsyncRequest(rid, command, params, cb));
            // The expiry runs on the main thread 15 s later and reports only if the entry is still
            // in pending.
            mainHandler.postDelayed(() -> expireAsyncPending(rid, command), CALLBACK_TIMEOUT_MS);
        } catch (Throwable t) {
            pending.remove(rid);
            Log.w(TAG, "sendCommandAsync enqueue failed: " + t.getMessage());
            mainHandler.post(() -> reportEnqueueFailed(cb));
        }
    }

    public Response sendCommandParallel(String command, JSONObject params) {
        // Runs on the caller's thread without commandLock and without a time limit, so it can
        // overlap with sendCommand.
        return sendCommandNow(command, params);
    }

    /** 同步路径真正的执行逻辑。 */
    private Response sendCommandNow(String command, JSONObject params) {
        // The Pending entry below lets a disconnect mark this request failed while the remote call
        // is running.
        if (!connected.get()) {
            return Response.fail("CoreService 未连接");
        }
        final String rid = "req_" + requestId.getAndIncrement();
        final Pending p = new Pending(command);
        pending.put(rid, p);
        try {
            String json = executeCommandOnRemote(rid, command, params);
            pending.remove(rid);
            applyResponseJson(json, p);
            return p.success ? Response.ok(p.data) : Response.fail(p.error != null ? p.error : "失败");
        } catch (Exception e) {
            pending.remove(rid);
            return Response.fail(e.getMessage());
        }
    }

    private String executeCommandOnRemote(String rid, String command, JSONObject params) throws RemoteException, JSONException {
        int cmdId = CoreCmd.idOf(command);
        // 0 from CoreCmd.idOf means an unknown name; the IllegalArgumentException is caught by the
        // callers and returned as a failure message.
        if (cmdId == 0) {
            throw new IllegalArgumentException("未知命令: " + command);
        }
        int subCode = CoreCmd.resolveArg(command, params);
        return executeCmdOnRemote(rid, cmdId, subCode, params);
    }

    private String executeCmdOnRemote(String rid, int cmdId, int subCode, JSONObject params) throws RemoteException, JSONException {
        // Envelope example: {"requestId":"req_7","params":{...}}; "params" is left out when params
        // is null.
        JSONObject env = new JSONObject();
        env.put("requestId", rid);
        if (params != null) {
            env.put("params", params);
        }
        IBinder binder = remoteBinder;
        // Checked before sending so a dead handle fails with RemoteException instead of a failed
        // transaction.
        if (binder == null || !binder.pingBinder()) {
            throw new RemoteException("CoreService 未连接");
        }
        return AcCoreServiceBinder.executeRemote(binder, cmdId, subCode, env.toString());
    }

    private void applyResponseJson(String json, Pending p) throws JSONException {
        // A null reply parses as {}, giving success false with null data and error, which callers
        // turn into "失败". Example: {"success":true,"data":{"outdoorTemp":21.5}} sets success true
        // and that data object.
        JSONObject obj = new JSONObject(json == null ? "{}" : json);
        p.success = obj.optBoolean("success", false);
        p.data = obj.optJSONObject("data");
        p.error = obj.optString("error", null);
    }

    private void failAllPending(String err) {
        // Entries are removed through the iterator; ones added during the loop may or may not be
        // seen.
        Iterator<Map.Entry<String, Pending>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Pending p = it.next().getValue();
            p.success = false;
            p.error = err;
            if (p.isAsync()) {
                CommandCallback cb = p.callback;
                if (cb != null) {
                    // Async callbacks get the error on the main thread; sync waiters are released
                    // through their latch.
                    mainHandler.post(() -> cb.onError(err));
                }
            } else if (p.latch != null) {
                p.latch.countDown();
            }
            it.remove();
        }
    }

    /**
     * Runs on a binder thread. Only "notification" messages are handled; missing data becomes an
     * empty object so listeners get a non-null JSONObject.
     */
    private void handleMessage(String message) {
        try {
            JSONObject root = new JSONObject(message);
            String type = root.optString("type", "");
            if ("notification".equals(type)) {
                final String event = root.optString("event", "");
                JSONObject data = root.optJSONObject("data");
                final JSONObject finalData = (data != null) ? data : new JSONObject();
                mainHandler.post(() -> dispatchNotification(event, finalData));
            }
        } catch (Exception e) {
            Log.d(TAG, "解析消息失败: " + e.getMessage());
        }
    }

    private void dispatchNotification(String event, JSONObject data) {
        for (Listener l : notificationListeners) {
            l.onNotification(event, data);
        }
    }

    private void notifyConnection(boolean isConnected) {
        // Always posted, even when the state did not change.
        mainHandler.post(() -> dispatchConnectionChanged(isConnected));
    }

    /** 主线程上把连接状态发给全部监听（投递用）。 */
    public static void dispatchConnectionChanged(AcCoreServiceClient client, boolean isConnected) {
        client.dispatchConnectionChanged(isConnected);
    }

    private void dispatchConnectionChanged(boolean isConnected) {
        for (Listener l : notificationListeners) {
            l.onConnectionChanged(isConnected);
        }
    }

    /** {@link BinderDeathWatcher} kind 1: the remote core died. */
    static void handleBinderDied(AcCoreServiceClient client, IBinder died) {
        client.handleBinderDied(died);
    }

    private void handleBinderDied(IBinder died) {
        // A death notice for an older handle, arriving after a reconnect, must not tear down the
        // current connection.
        if (died != remoteBinder) {
            Log.w(TAG, "ignore binderDied: stale binder");
            return;
        }
        Log.w(TAG, "Core Binder 死亡，稍后重连（不杀后台）");
        if (died == broadcastBinder) {
            broadcastBinder = null;
        }
        // 丢弃 pending（与主动 disconnect 同语义）
        disconnect("binderDied");
        if (autoReconnect.get() && !vehicleSleeping.get()) {
            scheduleReconnect();
        }
    }

    static Thread newSchedulerThread(Runnable r) {
        Thread thread = new Thread(r, "AcCoreClient-Scheduler");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * synchronized so concurrent callers do not create two executors; a shut-down executor is
     * replaced.
     */
    private synchronized void ensureScheduler() {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(AcCoreServiceClient::newSchedulerThread);
        }
    }

    private void scheduleReconnect() {
        // Not scheduled while auto-reconnect is off or the vehicle sleeps;
        // setVehicleSleeping(false) restarts connecting itself.
        if (!autoReconnect.get() || vehicleSleeping.get()) {
            Log.i(TAG, "skip reconnect auto=" + autoReconnect.get() + " sleep=" + vehicleSleeping.get());
            return;
        }
        cancelReconnect();
        ensureScheduler();
        long delay = reconnectDelayMs;
        // The current delay is used and the next one doubled: 3000 now, 6000 next, capped at
        // 30000.
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, RECONNECT_MAX_MS);
        Log.i(TAG, "安排重连 delayMs=" + delay);
        reconnectFuture = scheduler.schedule(this::connectAsync, delay, TimeUnit.MILLISECONDS);
    }

    private void cancelReconnect() {
        if (reconnectFuture != null) {
            // cancel(false) does not interrupt a connectAsync call that is already running.
            reconnectFuture.cancel(false);
            reconnectFuture = null;
        }
    }

    private IBinder resolveRemoteBinder() {
        IBinder broad = broadcastBinder;
        IBinder sm = null;
        try {
            sm = AcCoreServiceBinder.getFromServiceManager();
        } catch (Throwable ignored) {
        }
        // While the service runs in this process, no remote handle is resolved at all.
        boolean localRunning = AcCoreService.getInstance().isRunning();

        // 本进程 CoreService 已运行时不解析远端。
        if (localRunning) {
            lastResolveSource = "localRunning-skip";
            return null;
        }
        if (sm != null && sm.pingBinder() && !isLocalBinder(sm)) {
            lastResolveSource = "serviceManager";
            return sm;
        }

        // 其次使用 CORE_READY 广播送来的 Binder。
        if (broad != null && broad.pingBinder() && !isLocalBinder(broad)) {
            lastResolveSource = "broadcast";
            return broad;
        }
        // Diagnostic example: "none+deadSm" means ServiceManager returned a handle that failed
        // ping or was this process's own.
        lastResolveSource = "none"
                + (broad != null ? "+deadBroadcast" : "")
                + (sm != null ? "+deadSm" : "")
                + (AcCoreService.getInstance().isRunning() ? "+localUp" : "");
        return null;
    }

    private void connectInternal() {
        try {
            // Registers the receiver first so a CORE_READY sent during the loop can still deliver
            // a handle.
            if (appContext != null) {
                ensureReadyReceiver(appContext);
            }
            Log.i(TAG, "开始连接 Core…");
            // Up to 12 tries with 400 ms between them, about 4.4 s of sleeping before giving up.
            final int maxTry = 12;
            for (int i = 0; i < maxTry && !connected.get(); i++) {
                try {
                    if (i > 0) {
                        Thread.sleep(400L);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Interruption ends the loop without notifying or scheduling a reconnect;
                    // finally still clears connecting.
                    return;
                }
                try {
                    IBinder binder = resolveRemoteBinder();
                    if (binder != null && binder.pingBinder()) {
                        // Kind 1 routes death to handleBinderDied. Fields are set before
                        // linkToDeath so the catch below can unlink the same pair.
                        deathRecipient = new BinderDeathWatcher(this, binder, 1);
                        remoteBinder = binder;
                        try {
                            binder.linkToDeath(deathRecipient, 0);
                        } catch (RemoteException e) {
                            Log.w(TAG, "linkToDeath fail try=" + i + ": " + e.getMessage());
                            // 句柄可能已死，不清 broadcastBinder，继续重试解析
                            if (remoteBinder == binder) {
                                remoteBinder = null;
                                deathRecipient = null;
                            }
                            continue;
                        }
                        // 注册远端回调回传，失败则继续重试
                        AcCoreServiceBinder.registerRemoteCallback(binder, callbackBinder);
                        // connected flips only after link and callback registration have both
                        // succeeded.
                        connected.set(true);
                        reconnectDelayMs = RECONNECT_INITIAL_MS;
                        notifyConnection(true);
                        Log.i(TAG, "已连接 CoreService（Binder） try=" + i + " source=" + lastResolveSource + " remote=" + isRemoteConnected());
                        return;
                    }
                    // 解析未中时记录解析来源，便于排错
                    if (i == 0 || i == 5 || i == maxTry - 1) {
                        Log.w(TAG, "连接尝试" + i + " 无可用Binder source=" + lastResolveSource);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "连接失败 try=" + i + ": " + e.getMessage());
                    IBinder lb = remoteBinder;
                    IBinder.DeathRecipient lr = deathRecipient;
                    if (lb != null && lr != null) {
                        try {
                            lb.unlinkToDeath(lr, 0);
                        } catch (Exception ignored) {
                        }
                    }
                    // Leaves no half-set handle behind before the next try.
                    remoteBinder = null;
                    deathRecipient = null;
                }
            }
            Log.w(TAG, "连接未成功，安排重连 delayMs=" + reconnectDelayMs + " lastSource=" + lastResolveSource);
            notifyConnection(false);
            // A failed loop reports false and relies on the backoff timer for the next round.
            scheduleReconnect();
        } finally {
            connecting.set(false);
        }
    }

    /**
     * 在调度线程上执行异步命令，结果投递到主线程回调。
     */
    private final void dispatchAsyncRequest(String rid, String command, JSONObject params, CommandCallback cb) {
        // The connection may have dropped after enqueueing; it reports only if it still owns the
        // entry.
        if (!connected.get()) {
            if (pending.remove(rid) != null) {
                mainHandler.post(() -> reportNotConnected(cb));
            }
            return;
        }
        try {
            String json = executeCommandOnRemote(rid, command, params);
            Pending p = pending.remove(rid);
            // null means the expiry or failAllPending already removed and reported this request,
            // so the late result is dropped.
            if (p == null) {
                return;
            }
            applyResponseJson(json, p);
            CommandCallback cb2 = p.callback;
            if (cb2 == null) {
                return;
            }
            final CommandCallback f = cb2;
            if (p.success) {
                // Success always hands the callback a non-null object.
                final JSONObject data = p.data != null ? p.data : new JSONObject();
                mainHandler.post(() -> f.onSuccess(data));
            } else {
                final String err = p.error != null ? p.error : "失败";
                mainHandler.post(() -> f.onError(err));
            }
        } catch (Exception e) {
            pending.remove(rid);
            final String msg = e.getMessage() != null ? e.getMessage() : "发送失败";
            mainHandler.post(() -> cb.onError(msg));
        }
    }

    /**
     * 异步命令超时：仍未完成的请求回调超时错误。
     */
    private final void expireAsyncPending(String rid, String command) {
        // If the request already finished or was failed, the entry is gone and nothing is
        // reported.
        Pending p = pending.remove(rid);
        if (p == null || !p.isAsync()) {
            return;
        }
        CommandCallback cb = p.callback;
        if (cb != null) {
            mainHandler.post(() -> cb.onError("超时: " + command));
        }
    }

    private static AcCoreBinderParcelable readBinderExtra(Intent intent, String name) {
        // Android 13 and later use the typed getParcelableExtra; older releases cast the untyped
        // result, and a wrong type throws into the receiver's catch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, AcCoreBinderParcelable.class);
        }
        return readBinderExtraLegacy(intent, name);
    }

    private static AcCoreBinderParcelable readBinderExtraLegacy(Intent intent, String name) {
        return (AcCoreBinderParcelable) intent.getParcelableExtra(name);
    }

    /**
     * 远端回调回传：CoreService 以 {@code FIRST_CALL_TRANSACTION} 事务投递消息 JSON，
     * {@code INTERFACE_TRANSACTION} 返回接口描述符。
     */
    public final class ClientCallbackBinder extends Binder {

        private static final String DESCRIPTOR = "com.fenvevia.qiangu.launcher.ac.IAcCoreCallback";

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answers descriptor queries so the remote can check the interface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == FIRST_CALL_TRANSACTION) {
                // enforceInterface throws SecurityException when the caller's interface token
                // differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                String m = data.readString();
                // A null string becomes "", which fails to parse and is only logged by
                // handleMessage.
                handleMessage(m != null ? m : "");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Each helper calls the callback on the thread that runs it; this class runs them inside
     * mainHandler posts.
     */
    static void reportNotConnectedOnSend(CommandCallback cb) {
        cb.onError("CoreService 未连接");
    }

    static void reportNotConnected(CommandCallback cb) {
        cb.onError("CoreService 未连接");
    }

    static void reportPendingOverflow(CommandCallback cb) {
        cb.onError("待处理命令过多");
    }

    static void reportEnqueueFailed(CommandCallback cb) {
        cb.onError("命令排队失败");
    }

    static void reportSuccess(CommandCallback cb, JSONObject data) {
        cb.onSuccess(data);
    }

    static void reportPendingFailed(CommandCallback cb, String error) {
        cb.onError(error);
    }

    static void reportFailureMessage(CommandCallback cb, String error) {
        cb.onError(error);
    }

    static void reportFailure(CommandCallback cb, String error) {
        cb.onError(error);
    }

    static void reportTimeout(CommandCallback cb, String command) {
        cb.onError("超时: " + command);
    }

    /** 新加的监听在已连接时补收一次连接通知（仍在监听表里才发）。 */
    static void dispatchToListener(AcCoreServiceClient client, Listener listener) {
        if (client.notificationListeners.contains(listener)) {
            listener.onConnectionChanged(true);
        }
    }

    static void runConnectLoop(AcCoreServiceClient client) {
        // Runs the loop on the caller's thread; its finally clears connecting even if connectAsync
        // did not set it.
        client.connectInternal();
    }

    /** 返回镜像 Binder 状态摘要，供日志排错。 */
    public static String mirrorWaitHint() {
        IBinder sm = null;
        try {
            sm = AcCoreServiceBinder.getFromServiceManager("qiangu.core.mirror");
        } catch (Throwable ignored) {
        }
        IBinder bc = mirrorBroadcastBinder;
        int selfVer = InstrumentCastMirrorBinder.currentAppVersion(clientAppContext());
        // -2 marks "no ServiceManager handle", separate from the negative values versionOf uses
        // for non-mirror handles. Output example: "挂名=有 协议=3 本包=3 广播=无".
        int smProto = sm != null ? InstrumentCastMirrorBinder.versionOf(sm) : -2;
        boolean smCore = sm != null && isCoreBinder(sm);
        return "挂名=" + (sm == null ? "无" : smCore ? "被主通道占着" : "有")
                + " 协议=" + smProto
                + " 本包=" + selfVer
                + " 广播=" + ((bc != null && bc.pingBinder()) ? "有" : "无");
    }

    public InstCastMirrorResult startInstrumentCastMirror(int mainDisplayId, int mainW, int mainH, int viewWPx, int viewHPx,
            int layerStack, Surface outSurface, IBinder callerStderr) {
        IBinder binder = resolveMirrorBinder();
        // No resolvable mirror gives status -1 (INSTCAST_MIRROR_MISSING) with a message; a thrown
        // call gives status 0.
        if (binder == null) {
            return InstCastMirrorResult.missing("贴屏挂名还没有");
        }
        try {
            return InstCastMirrorResult.from(InstrumentCastMirrorBinder.startRemote(binder, mainDisplayId, mainW, mainH,
                    viewWPx, viewHPx, layerStack, outSurface, callerStderr));
        } catch (Exception e) {
            Log.w(TAG, "instcast mirror start failed: " + e.getMessage());
            return InstCastMirrorResult.fail();
        }
    }

    /** Stop the instrument-cast mirror on the resolved mirror Binder. */
    public int stopInstrumentCastMirror() {
        IBinder binder = resolveMirrorBinder();
        // Return values line up with INSTCAST_MIRROR_MISSING (-1) and INSTCAST_MIRROR_FAIL (0).
        if (binder == null) return -1; // 镜像 Binder 不可用
        try {
            return InstrumentCastMirrorBinder.stopRemote(binder);
        } catch (Exception e) {
            Log.w(TAG, "instcast mirror stop failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 轮询直到当前版本的镜像 Binder 可用。
     * 调用方须在后台线程。
     */
    public boolean waitMirrorService(long timeoutMs) {
        // Polls every 200 ms for at least 1 s, with one last check after the deadline.
        long deadline = System.currentTimeMillis() + Math.max(1_000L, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            if (isCurrentMirrorUp()) {
                return true;
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isCurrentMirrorUp();
    }

    /**
     * 镜像启动结果。
     */
    public static final class InstCastMirrorResult {
        public final int status;
        public final int displayId;
        public final int srcW;
        public final int srcH;
        public final int offX;
        public final int offY;
        public final int layerStack;
        public final String err;

        private InstCastMirrorResult(int status, int displayId, int srcW, int srcH,
                int offX, int offY, int layerStack, String err) {
            this.status = status;
            this.displayId = displayId;
            this.srcW = srcW;
            this.srcH = srcH;
            this.offX = offX;
            this.offY = offY;
            this.layerStack = layerStack;
            // err is normalized so it is never null.
            this.err = err != null ? err : "";
        }

        public static InstCastMirrorResult fail() {
            // status 0 matches INSTCAST_MIRROR_FAIL; all geometry fields are zero.
            return new InstCastMirrorResult(0, 0, 0, 0, 0, 0, 0, "");
        }

        public static InstCastMirrorResult missing() {
            return missing("");
        }

        public static InstCastMirrorResult missing(String err) {
            // status -1 matches INSTCAST_MIRROR_MISSING.
            return new InstCastMirrorResult(-1, 0, 0, 0, 0, 0, 0, err);
        }

        public static InstCastMirrorResult from(AcCoreServiceBinder.InstCastMirrorRemote r) {
            // A null remote result is reported as missing, not as failure.
            if (r == null) {
                return missing();
            }
            return new InstCastMirrorResult(
                    r.status, r.displayId, r.srcW, r.srcH,
                    r.offX, r.offY, r.layerStack, r.err);
        }
    }
}
