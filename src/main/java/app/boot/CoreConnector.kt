package app.boot

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.localmusic.CoreBootstrapTask
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Brings the vehicle Core up and connects its client: one ensure at a time runs on a worker
 * ([CoreBootstrapTask] mode 1, up to 3 attempts), and the callbacks handed to [connect] run on the
 * main thread once it finished.
 */
object CoreConnector {

    private const val TAG = "CoreConnector"

    val handler = Handler(Looper.getMainLooper())
    val isConnecting = AtomicBoolean(false)
    val connectionId = AtomicInteger(0)
    val attemptCounter = AtomicInteger(0)
    val bootDone = AtomicBoolean(false)
    @JvmField val retryDelaysMs = longArrayOf(1500L, 4000L)

    @Volatile var failures = 0

    /** True while an ensure task is queued or running; guarded by this object. */
    @Volatile var ensureRunning = false

    private val worker = Executors.newSingleThreadExecutor(BootThreadFactory(8))
    private val pendingCallbacks = CopyOnWriteArrayList<() -> Any?>()

    /**
     * Starts (or joins) a connect round after [delayMs]; [onReady] runs on the main thread when the
     * round has finished. [shouldListenGlobal] false keeps the round from announcing the Core
     * state to the rest of the app.
     */
    fun connect(
        context: Context,
        delayMs: Long = 0L,
        reason: String = "connect",
        onReady: (() -> Any?)? = null,
        shouldListenGlobal: Boolean = true,
    ) {
        val appContext = context.applicationContext
        if (onReady != null) pendingCallbacks.add(onReady)
        listenGlobal = shouldListenGlobal
        isConnecting.set(true)
        connectionId.incrementAndGet()
        scheduleRetry(appContext, delayMs, reason, null)
    }

    @Volatile private var listenGlobal = true

    /** Queues one ensure attempt after [delayMs] unless one is already queued or running. */
    fun scheduleRetry(context: Context, delayMs: Long, reason: String, onReady: (() -> Any?)?) {
        if (onReady != null) pendingCallbacks.add(onReady)
        synchronized(this) {
            if (ensureRunning) return
            ensureRunning = true
        }
        lateinit var task: Runnable
        task = Runnable {
            if (pendingRetry === task) pendingRetry = null
            worker.execute {
                runCatching { CoreBootstrapTask(context, reason, 1).invoke() }.onFailure {
                    Log.w(TAG, "ensure failed: ${it.message}")
                    synchronized(this) { ensureRunning = false }
                    releaseEnsure()
                    onEnsureFinished(context)
                }
            }
        }
        if (delayMs > 0L) {
            pendingRetry = task
            handler.postDelayed(task, delayMs)
        } else {
            task.run()
        }
    }

    /** The ensure attempt waiting for its delay, if any. */
    @Volatile private var pendingRetry: Runnable? = null

    /** Drops a queued ensure attempt, so the next trigger starts again at attempt 1. */
    fun cancelPendingRetry() {
        val task = pendingRetry ?: return
        pendingRetry = null
        handler.removeCallbacks(task)
        synchronized(this) { ensureRunning = false }
        attemptCounter.set(0)
        releaseEnsure()
    }

    /** Waits up to [timeoutMs] for a usable Core with a connected client. */
    fun waitForCore(context: Context, timeoutMs: Long): Boolean {
        val client = AcCoreServiceClient.getInstance()
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            if (AcCoreServiceLauncher.isUsableCoreUp() && client.isConnected()) return true
            if (SystemClock.elapsedRealtime() >= deadline) return false
            runCatching { Thread.sleep(100L) }
        }
    }

    /** Connects the client when the Core is there, so listeners see the new state. */
    fun notifyCoreState(context: Context) {
        if (listenGlobal) CoreLifecycleCoordinator.connectAsyncIfNeeded()
    }

    /** The round finished (either way): the waiting callbacks run on the main thread. */
    fun onEnsureFinished(context: Context) {
        val callbacks = pendingCallbacks.toList()
        for (callback in callbacks) pendingCallbacks.remove(callback)
        for (callback in callbacks) {
            handler.post { runCatching { callback() }.onFailure { Log.w(TAG, "callback failed", it) } }
        }
    }

    fun releaseEnsure() {
        isConnecting.set(false)
    }

    /** Runs [action] after [delayMs] once the Core is usable, connecting it first when needed. */
    fun runWhenReady(context: Context, delayMs: Long, reason: String, action: () -> Unit) {
        if (AcCoreServiceLauncher.isUsableCoreUp() && AcCoreServiceClient.getInstance().isConnected()) {
            handler.postDelayed({ action() }, delayMs)
            return
        }
        connect(context, delayMs, reason, { action() })
    }

    /** Opens the system's home-app chooser so the user can pick this launcher. */
    fun selectDefaultLauncher(context: Context) {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }.onFailure {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
