/*
 * Starts, replaces and checks a shell-identity Core process, and a mirror process from the same
 * entry point, by sending `app_process` commands over local ADB. Public entry points first check
 * whether a Core is already usable through AcCoreServiceClient, and only then dispatch a start.
 * Starts run on one background worker, gated by elapsed-realtime timestamps and an atomic flag. A
 * successful dispatch is followed by an async client connect.
 */
package com.fenvevia.qiangu.launcher.ac

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.AdbStateNotifier
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 拉起、替换与检查 shell Core（[AcCoreService.main]，经本机 ADB 以 `app_process` 运行，shell 身份）
 * 以及仪表照屏进程（同一入口带 `--mirror`）。ADB 通道未授权时拉不起来，只能等已有的 Core。
 */
object AcCoreServiceLauncher {

    private const val TAG = "AcCoreLauncher"
    /**
     * Passed to `app_process` as the class whose main runs, so it must stay in step with the real
     * class name.
     */
    private const val CORE_CLASS = "com.fenvevia.qiangu.launcher.ac.AcCoreService"

    /** 两次拉起之间至少隔这么久（force 除外），避免 Core 还在起时重复拉。 */
    private const val START_GUARD_MS = 6_000L
    /** 照屏进程拉起后算作"仍在启动"的时长。 */
    private const val MIRROR_START_WINDOW_MS = 8_000L
    /**
     * Connect and overall limits handed to AdbExecutor.execute, so a single dispatch blocks at
     * most about 20 seconds.
     */
    private const val ADB_CONNECT_TIMEOUT_MS = 5_000L
    private const val ADB_TOTAL_TIMEOUT_MS = 20_000L

    /**
     * A daemon single thread keeps ADB starts in order and off the caller's thread, and does not
     * hold the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "AcCoreLauncher").apply { isDaemon = true } }
    /**
     * True while a requestStart job is queued or running; cleared in its finally block even if the
     * ADB call throws.
     */
    private val starting = AtomicBoolean(false)

    /**
     * These three hold elapsedRealtime values, where 0 means never set; the first two feed the
     * six-second start guard.
     */
    @Volatile private var lastStartAt = 0L
    @Volatile private var lastUsableSeenAt = 0L
    @Volatile private var mirrorStartAt = 0L

    /** 能解析到远端 Core 的 Binder（ServiceManager 或 CORE_READY 广播）。 */
    @JvmStatic
    fun isCoreBinderAvailable(): Boolean = AcCoreServiceClient.hasResolvableBinder()

    /** Core 可用：已连上远端 Core，或远端 Binder 可解析。 */
    @JvmStatic
    fun isUsableCoreUp(): Boolean {
        val client = AcCoreServiceClient.getInstance()
        return (client.isConnected() && client.isRemoteConnected()) || isCoreBinderAvailable()
    }

    /** 调用方确认 Core 可用（例如命令成功），近期内不再重复拉起。 */
    @JvmStatic
    fun noteUsableCoreSeen() {
        lastUsableSeenAt = SystemClock.elapsedRealtime()
    }

    /**
     * 确保有可用 Core：已可用则只连接；否则经 ADB 拉起 shell Core（后台执行）并开始连接。
     * [force] 为 true 时不受拉起间隔限制。返回调用时 Core 是否已可用。
     */
    @JvmStatic
    @JvmOverloads
    fun ensureCoreAvailable(context: Context, force: Boolean = false): Boolean {
        val app = context.applicationContext ?: context
        val client = AcCoreServiceClient.getInstance()
        // The ready receiver is registered before the usability check so that a Core started from
        // here can later be resolved by broadcast.
        client.ensureReadyReceiver(app)
        if (isUsableCoreUp()) {
            noteUsableCoreSeen()
            if (!client.isConnected()) client.connectAsync()
            return true
        }
        requestStart(app, force, replace = false)
        // Connecting starts even when requestStart returned early because of a guard, so an
        // already-starting Core is still picked up.
        client.connectAsync()
        return false
    }

    /** 车控 SDK 只在 shell Core 里可用：需要时拉起它。 */
    @JvmStatic
    fun ensureShellCoreForSdk(context: Context): Boolean = ensureCoreAvailable(context, false)

    /** 写空调前确保 shell Core 在。 */
    @JvmStatic
    fun prepareShellCoreForWrite(context: Context): Boolean = ensureCoreAvailable(context, false)

    /** 结束当前 shell Core 并拉起新的（旧 Core 不可用但还占着名时用）。 */
    @JvmStatic
    fun replaceShellCore(context: Context) {
        val app = context.applicationContext ?: context
        AcCoreServiceClient.getInstance().ensureReadyReceiver(app)
        requestStart(app, force = true, replace = true)
    }

    /** 强制重拉 shell Core；[waitForBinder] 为 true 时在当前（后台）线程等新 Binder 挂上，最多 8 秒。 */
    @JvmStatic
    fun forceRestartShellCore(context: Context, waitForBinder: Boolean) {
        val app = context.applicationContext ?: context
        val client = AcCoreServiceClient.getInstance()
        client.ensureReadyReceiver(app)
        // The pid is read over the current connection; -1 makes killCommand empty, so only the
        // start runs.
        val pid = corePid(client)
        runAdb(app, killCommand(pid) + startCommand(app, false))
        // Stamping the start time makes requestStart skip non-forced starts for the next six
        // seconds.
        lastStartAt = SystemClock.elapsedRealtime()
        if (waitForBinder) {
            // Blocks the calling thread for up to 8000 ms.
            client.reacquireFreshBinder(8_000L)
        }
    }

    /**
     * 确保仪表照屏进程在：当前版本已挂名则直接 true；正在启动也算 true；否则经 ADB 拉起。
     * 返回 false 表示无法派发拉起（ADB 不通）。
     */
    @JvmStatic
    @JvmOverloads
    fun ensureInstrumentCastMirror(context: Context, force: Boolean = false): Boolean {
        val app = context.applicationContext ?: context
        AcCoreServiceClient.getInstance().ensureReadyReceiver(app)
        if (!force && AcCoreServiceClient.isCurrentMirrorUp()) return true
        if (!force && isMirrorStillStarting()) return true
        // The time is set before dispatch so that overlapping calls count as still starting. It is
        // cleared on failure so the next call retries.
        mirrorStartAt = SystemClock.elapsedRealtime()
        val ok = runAdb(app, startCommand(app, true))
        if (!ok) mirrorStartAt = 0L
        return ok
    }

    /** 照屏进程拉起后还在启动窗口内且尚未挂名。 */
    @JvmStatic
    fun isMirrorStillStarting(): Boolean =
        mirrorStartRemainingMs() > 0L && !AcCoreServiceClient.isCurrentMirrorUp()

    /** 照屏进程启动窗口的剩余毫秒；没有在启动为 0。 */
    @JvmStatic
    fun mirrorStartRemainingMs(): Long {
        val at = mirrorStartAt
        if (at <= 0L) return 0L
        // For example, a start at 10000 checked at 15000 gives 10000+8000-15000 = 3000 ms; checked
        // at 19000 gives -1000, raised to 0.
        return (at + MIRROR_START_WINDOW_MS - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }

    private fun requestStart(app: Context, force: Boolean, replace: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // For example, a last start at 100000 and now 104000 gives 4000 < 6000, so the call is
        // ignored.
        if (!force && lastStartAt > 0L && now - lastStartAt < START_GUARD_MS) return
        if (!force && lastUsableSeenAt > 0L && now - lastUsableSeenAt < START_GUARD_MS && isCoreBinderAvailable()) return
        // Only one start can be in flight; a losing caller returns without touching lastStartAt.
        if (!starting.compareAndSet(false, true)) return
        lastStartAt = now
        worker.execute {
            try {
                val client = AcCoreServiceClient.getInstance()
                // The pid must be read before disconnect, because corePid needs a live connection.
                val kill = if (replace) killCommand(corePid(client)) else ""
                if (replace) client.disconnect("replaceShellCore")
                if (runAdb(app, kill + startCommand(app, false))) {
                    client.connectAsync()
                }
            } finally {
                starting.set(false)
            }
        }
    }

    /** 当前 Core 进程号（心跳里的 pid），取不到为 -1。 */
    private fun corePid(client: AcCoreServiceClient): Int {
        if (!client.isConnected()) return -1
        val r = client.sendCommand("heartbeat", null, 2_000L)
        // A send failure, a missing data object or a missing field all give -1.
        return if (r.success) r.data?.optInt("pid", -1) ?: -1 else -1
    }

    /**
     * The one-second sleep gives the old process time to exit before the start in the same shell
     * line runs.
     */
    private fun killCommand(pid: Int): String = if (pid > 0) "kill $pid; sleep 1; " else ""

    /** `app_process` 以 shell 身份运行 Core（或照屏进程），脱离 ADB 会话常驻。 */
    private fun startCommand(app: Context, mirror: Boolean): String {
        val apk = app.applicationInfo.sourceDir
        val args = app.packageName + if (mirror) " --mirror" else ""
        // nohup and the trailing & detach the process from the ADB session, and its output is
        // discarded.
        return "CLASSPATH=$apk nohup app_process /system/bin $CORE_CLASS $args >/dev/null 2>&1 &"
    }

    private fun runAdb(app: Context, command: String): Boolean {
        val key = AdbKeyProvider.get()
        val result = AdbExecutor.execute(key, ADB_CONNECT_TIMEOUT_MS, ADB_TOTAL_TIMEOUT_MS, app.filesDir, listOf(command))
        if (result.isFailure) {
            Log.w(TAG, "拉起失败（ADB未授权或未连接）: ${result.exceptionOrNull()?.message}")
            return false
        }
        Log.i(TAG, "已派发: $command")
        // Reached only after a successful dispatch.
        AdbStateNotifier.notifyAdbReady(app)
        return true
    }
}
