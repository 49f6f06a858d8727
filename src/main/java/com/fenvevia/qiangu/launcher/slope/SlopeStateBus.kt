/*
 * Reference-counted holder of the latest slope degrees from the core service, which hands changes
 * to listeners on the main thread. The first acquire starts a session: it bumps the epoch,
 * registers SlopeCoreListener and queues a task on the worker. A release that takes the count to
 * zero or below ends the session, bumps the epoch again and unregisters. Query replies and pushes
 * both go through publishFromJson, which keeps only valid, changed values and posts a task tagged
 * with the current epoch.
 */
package com.fenvevia.qiangu.launcher.slope

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.rentalor.ClampedStateOperator
import app.rentalor.TaskRunnable

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * Singleton slope data bus for CoreService degrees (same pattern as Pm2p5StateBus).
 */
object SlopeStateBus {

    private const val TAG = "SlopeBus"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so worker tasks run one at a time in the order they were submitted.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val refCount = AtomicInteger(0)
    /**
     * compareAndSet on this flag lets only one caller add or remove SlopeCoreListener.
     */
    private val coreListenerRegistered = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<(Int?) -> Unit>()

    /** Bumped on the first acquire and the last release; notifyListeners drops stale epochs. */
    private val sessionEpoch = AtomicInteger(0)

    @Volatile private var appContext: Context? = null

    @Volatile private var degrees: Int? = null

    fun getDegrees(): Int? = degrees

    fun isActive(): Boolean = refCount.get() > 0

    fun addListener(listener: (Int?) -> Unit) {
        listeners.addIfAbsent(listener)
        // A listener added once a value is known gets it at once, on the caller's thread; before
        // that it waits for the next change.
        degrees?.let { listener(it) }
    }

    fun removeListener(listener: (Int?) -> Unit) {
        listeners.remove(listener)
    }

    fun acquire(context: Context) {
        appContext = context.applicationContext
        // Only the step from 0 to 1 starts a session; nested acquires only refresh the stored
        // application context.
        if (refCount.getAndIncrement() == 0) {
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(SlopeCoreListener)
            }
            worker.execute(GearboxTaskRunner(22))
        }
    }

    fun release() {
        val next = refCount.updateAndGet(ClampedStateOperator(5))
        if (next <= 0) {
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(true, false)) {
                CoreNotificationHub.removeListener(SlopeCoreListener)
            }
            // With no context, a later bootstrap returns before connecting.
            appContext = null
        }
    }

    @JvmStatic
    fun decrementCount(count: Int): Int = if (count > 0) count - 1 else 0

    /** Runs on the worker: connects (up to 4000 ms), then queries once. */
    fun bootstrap() {
        try {
            if (refCount.get() <= 0) return
            val ctx = appContext ?: return
            CoreLifecycleCoordinator.ensureConnected(ctx, true, 4000L)
            // The session can end while the connect blocks for up to 4000 ms, so the count is
            // checked again before querying.
            if (refCount.get() <= 0) return
            query()
        } catch (_: Throwable) {
        }
    }

    fun query() {
        if (refCount.get() <= 0) return
        val core = AcCoreServiceClient.getInstance()
        if (!core.isConnected()) return
        try {
            val response = core.sendCommand(SlopeIpc.CMD_GET_SLOPE, null, 2500L)
            // sendCommand can block for up to 2500 ms; a reply that arrives after the last release
            // is dropped.
            if (refCount.get() <= 0) return
            if (response.success) {
                response.data?.let { publishFromJson(it) }
            }
        } catch (t: Throwable) {
            android.util.Log.w(TAG, "query: ${t.message}")
        }
    }

    fun publishFromJson(data: JSONObject) {
        if (refCount.get() <= 0) return
        if (!data.has(SlopeIpc.KEY_DEGREES)) return
        val value = data.optInt(SlopeIpc.KEY_DEGREES, Int.MIN_VALUE)
        if (!SlopeIpc.isValidDegrees(value)) return
        // A repeat of the stored value posts nothing, so listeners see only changes.
        if (value == degrees) return
        degrees = value
        mainHandler.post(TaskRunnable(sessionEpoch.get(), 7))
    }

    fun notifyListeners(epoch: Int) {
        if (epoch != sessionEpoch.get() || refCount.get() <= 0) return
        for (l in listeners) l(degrees)
    }
}
