/*
 * Keeps one shared AVH state for all callers. Reference-counted acquire/release start and end a
 * session. During a session, a main-thread timer queues getAvhState queries on a single worker
 * thread, and Core push notifications feed the same publish path. publish drops unknown values,
 * stores the first known value silently as a baseline, and posts only real changes to the main
 * thread, tagged with the session epoch. Query failures are sorted by error text to slow polling,
 * stop it, or, after repeated failures, replace the shell core. Session fields are reset when the
 * first acquire starts a session and when the final release ends it.
 */
package com.fenvevia.qiangu.launcher.avh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.vehicle.VehicleSdkGate
import app.log.Logger
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 全局唯一轮询 + 通知。
 */
object AvhStateBus {

    private const val TAG = "AvhBus"
    private const val POLL_MS = 1000L
    /**
     * Used instead of POLL_MS while sdkUnavailable is set.
     */
    private const val POLL_MS_UNAVAILABLE = 15000L
    /**
     * Together with MAX_UNKNOWN_RESTARTS, this allows at most three stale-core restarts per
     * session, at least 30 s apart. A failed restart gives its slot back.
     */
    private const val UNKNOWN_RESTART_COOLDOWN_MS = 30000L
    private const val MAX_UNKNOWN_RESTARTS = 3

    fun interface StateListener {
        fun onAvhStateChanged(previousState: Int, newState: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs every query, bootstrap and recovery one after another, so the blocking
     * sendCommand and ensureConnected calls never overlap and never run on the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Counts outstanding acquire calls. Almost every path checks it again after blocking work and
     * stops once it reaches zero.
     */
    private val refCount = AtomicInteger(0)
    /**
     * Makes sure the hub listener is added once per session and removed once.
     */
    private val coreListenerRegistered = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<StateListener>()
    @Volatile private var appContext: Context? = null

    /**
     * Holds the current repeating task so cancelPoll can remove it from mainHandler.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Stays false until the first known state of a session is published. That value is stored
     * without notifying anyone.
     */
    @Volatile private var baselineReady = false
    @Volatile private var lastState = -1
    /** acquire/release 时递增；主线程回调中比对，丢弃旧会话的通知。 */
    private val sessionEpoch = AtomicInteger(0)
    /**
     * Allows one failure log entry until a success or a push clears the flag.
     */
    private var loggedQueryFail = false
    private var lastUnknownRestartAtMs = 0L
    private var unknownRestartCount = 0
    private var sdkUnavailable = false
    /** 上次收到 Core 主动推送 avhStateChanged 的时间 */
    private var lastPushAtMs = 0L
    /**
     * Counts consecutive failures since the last success. recoverStaleCore needs at least 4.
     */
    private var queryFailCount = 0

    private val coreListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            // Queries again after a reconnect so lastState catches up with changes missed while
            // disconnected.
            if (connected && refCount.get() > 0) {
                worker.execute { queryState() }
            }
        }

        override fun onNotification(event: String, payload: JSONObject?) {
            if (refCount.get() <= 0 || payload == null) return
            if (event != "avhStateChanged") return
            // Recording the push time lets the poll tick skip queries while pushes keep arriving.
            lastPushAtMs = System.currentTimeMillis()
            loggedQueryFail = false
            sdkUnavailable = false
            AvhStartupDebug.logHelperData(payload)
            // A missing "state" gives -1, which publish then runs through the same isKnownState
            // filter as any other value.
            val state = payload.optInt("state", -1)
            publish(state, notifyListeners = true)
        }
    }

    fun addListener(listener: StateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: StateListener) {
        listeners.remove(listener)
    }

    fun currentState(): Int = lastState

    fun acquire(context: Context) {
        appContext = context.applicationContext
        // Only the change from 0 to 1 starts a session. Nested acquires just raise the count.
        if (refCount.getAndIncrement() == 0) {
            baselineReady = false
            lastState = -1
            loggedQueryFail = false
            lastUnknownRestartAtMs = 0L
            unknownRestartCount = 0
            sdkUnavailable = false
            lastPushAtMs = 0L
            queryFailCount = 0
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(coreListener)
            }
            // Bootstrap runs on the worker because ensureConnected may block for up to 4 s.
            // Polling starts separately, so queries still run if bootstrap fails.
            worker.execute { bootstrapCore() }
            schedulePoll()
        }
    }

    /** Floors at zero, so an unmatched release never drives the count negative. */
    @JvmStatic
    fun decrementCount(count: Int): Int = if (count > 0) count - 1 else 0

    fun release() {
        // Every caller except the last returns here. An unmatched release leaves the count at 0
        // and runs the teardown again.
        if (refCount.updateAndGet { count -> if (count <= 1) 0 else count - 1 } > 0) return
        cancelPoll()
        baselineReady = false
        lastState = -1
        loggedQueryFail = false
        lastUnknownRestartAtMs = 0L
        unknownRestartCount = 0
        sdkUnavailable = false
        lastPushAtMs = 0L
        queryFailCount = 0
        sessionEpoch.incrementAndGet()
        if (coreListenerRegistered.compareAndSet(true, false)) {
            CoreNotificationHub.removeListener(coreListener)
        }
        appContext = null
    }

    fun forceQuery() {
        if (refCount.get() <= 0) return
        // The query waits behind any worker task already queued.
        worker.execute { queryState() }
    }

    private fun bootstrapCore() {
        val ctx = appContext ?: return
        if (refCount.get() <= 0) return
        runCatching {
            CoreLifecycleCoordinator.ensureConnected(ctx, allowRestart = true, timeoutMs = 4000L)
            // Checking again after the blocking connect stops a session released in the meantime
            // from querying.
            if (refCount.get() <= 0) return@runCatching
            queryState()
        }.onFailure { t -> Logger.d(TAG, t) { "avh_bus bootstrap failed" } }
    }

    private fun queryState() {
        if (refCount.get() <= 0) return
        val client = AcCoreServiceClient.getInstance()
        // When disconnected, returns without counting a failure. onConnectionChanged runs the
        // query after reconnecting.
        if (!client.isConnected) return
        try {
            val response = client.sendCommand("getAvhState", null, 2500)
            if (refCount.get() <= 0) return
            if (!response.success || response.data == null) {
                handleQueryFail(response.error.orEmpty())
                return
            }
            loggedQueryFail = false
            sdkUnavailable = false
            queryFailCount = 0
            val data = response.data
            AvhStartupDebug.logHelperData(data)
            val raw = response.data.optInt("state", -1)
            // Negative raw states are dropped here, after the failure counters were already
            // cleared.
            if (raw < 0) return
            publish(raw, notifyListeners = true)
        } catch (t: Throwable) {
            if (refCount.get() <= 0) return
            handleQueryFail(t.message.orEmpty())
        }
    }

    private fun handleQueryFail(error: String) {
        if (refCount.get() <= 0) return
        queryFailCount++
        if (VehicleSdkGate.isMissing(error)) {
            if (!loggedQueryFail) {
                loggedQueryFail = true
                Logger.d(TAG) { "AVH avh_bus missing_sdk: error=$error" }
            }
            sdkUnavailable = true
            cancelPoll()
            return
        }
        // If one of these substrings matches, a restart through recoverStaleCore may follow,
        // unless the skipRestart substring also appears.
        val noDeviceState = error.contains("未知命令") ||
            error.contains("ADASDeviceManager not available") ||
            error.contains("没建上") ||
            error.contains("还没建好")
        val skipRestart = error.contains("还在排队")
        // Switches to the 15 s interval. schedulePoll is posted to the main handler, where it
        // replaces the running 1 s task.
        if (error.contains("SDK 未就绪") || error.contains("未就绪")) {
            if (!sdkUnavailable) {
                sdkUnavailable = true
                mainHandler.post { schedulePoll() }
            }
        }
        if (!loggedQueryFail) {
            loggedQueryFail = true
            AvhStartupDebug.logHelperEmpty(error)
        }
        if (noDeviceState && !skipRestart) {
            recoverStaleCore(error)
        }
    }

    private fun recoverStaleCore(error: String) {
        if (refCount.get() <= 0) return
        val ctx = appContext ?: return
        // Example: the fourth consecutive failure at t=0 restarts. Failures before t=30 s return
        // at the cooldown check, and after the third restart the cap check returns.
        if (queryFailCount < 4) return
        if (unknownRestartCount >= MAX_UNKNOWN_RESTARTS) return
        val now = System.currentTimeMillis()
        if (now - lastUnknownRestartAtMs < UNKNOWN_RESTART_COOLDOWN_MS) return
        // The time is stamped before the preference check. So without local ADB authorization, the
        // check repeats at most once per cooldown and uses no restart slot.
        lastUnknownRestartAtMs = now
        if (!ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getBoolean("local_adb_authorized", false)
        ) return
        unknownRestartCount++
        runCatching {
            // A return inside the inline runCatching leaves recoverStaleCore itself and skips the
            // follow-up query.
            if (refCount.get() <= 0) return
            AcCoreServiceLauncher.replaceShellCore(ctx)
            if (refCount.get() <= 0) return
            CoreLifecycleCoordinator.ensureConnected(ctx, allowRestart = true, timeoutMs = 8000L)
            if (refCount.get() <= 0) return
            queryFailCount = 0
            loggedQueryFail = false
        }.onFailure { t ->
            lastUnknownRestartAtMs = 0L
            // Clearing the cooldown and giving back the slot lets the next qualifying failure
            // retry at once.
            unknownRestartCount = (unknownRestartCount - 1).coerceAtLeast(0)
            Logger.d(TAG, t) { "avh_bus stale_core recover failed" }
            return
        }
        if (refCount.get() > 0) {
            // This code already runs on the worker, so the new query waits until the current one
            // finishes.
            worker.execute { queryState() }
        }
    }

    /**
     * Both the worker and the Core notification callback call this. Synchronizing keeps the read,
     * compare and write of lastState together.
     */
    @Synchronized
    private fun publish(state: Int, notifyListeners: Boolean) {
        if (refCount.get() <= 0) return
        if (!AvhValues.isKnownState(state)) {
            Log.w(TAG, "drop unknown state=$state")
            return
        }
        // Example: values 2, 2, 3 arrive. The first 2 becomes the silent baseline, the second is
        // ignored, and 3 posts the change (2, 3).
        if (!baselineReady) {
            lastState = state
            baselineReady = true
            Log.i(TAG, "baseline=$state")
            return
        }
        val prev = lastState
        if (state == prev) return
        lastState = state
        Log.i(TAG, "avh $prev -> $state")
        // lastState is updated even with no listeners, so a listener added later only hears
        // changes made after it was added.
        if (!notifyListeners || listeners.isEmpty()) return
        val epoch = sessionEpoch.get()
        mainHandler.post(AcIntReader(epoch, prev, state, 0))
    }

    @JvmStatic
    fun notifyStateChanged(epoch: Int, previousState: Int, newState: Int) {
        // A task from an older session, or one arriving after the final release, delivers nothing.
        if (epoch != sessionEpoch.get()) return
        if (refCount.get() <= 0) return
        for (listener in listeners) {
            listener.onAvhStateChanged(previousState, newState)
        }
    }

    private fun schedulePoll() {
        // Cancelling first keeps at most one poll chain on mainHandler.
        cancelPoll()
        if (refCount.get() <= 0) return
        val interval = currentPollMs()
        val task = object : Runnable {
            override fun run() {
                if (refCount.get() <= 0) return
                // Example: with a 1000 ms interval and the last push 400 ms ago, the query is
                // skipped. With the push 1200 ms ago, or no push yet, a query is queued.
                val sincePush = System.currentTimeMillis() - lastPushAtMs
                val needPoll = currentPollMs()
                if (lastPushAtMs == 0L || sincePush >= needPoll) {
                    worker.execute { queryState() }
                }
                // The interval is read again on each tick, so a change to sdkUnavailable applies
                // to the next delay. The task reposts itself until cancelPoll runs or refCount
                // reaches zero.
                mainHandler.postDelayed(this, needPoll)
            }
        }
        pollRunnable = task
        mainHandler.postDelayed(task, interval)
        Log.i(TAG, "poll started interval=${interval}ms")
    }

    private fun cancelPoll() {
        pollRunnable?.let(mainHandler::removeCallbacks)
        pollRunnable = null
    }

    private fun currentPollMs(): Long =
        if (sdkUnavailable) POLL_MS_UNAVAILABLE else POLL_MS
}
