/*
 * Keeps the latest indoor and outdoor PM2.5 readings from the core service and passes changes on
 * to registered callbacks. Callers pair acquire with release: the first acquire bumps the session
 * epoch, hooks the core listener into CoreNotificationHub and runs bootstrap on the worker thread,
 * which connects and queries once. Later values arrive as pm2p5ValueChanged notifications or from
 * a fresh query after a reconnect, and both paths go through publishFromJson. That method stores
 * the values and posts a main-thread task tagged with the current epoch. Each async path rechecks
 * refCount, so work that outlives the last release does nothing.
 */
package com.fenvevia.qiangu.launcher.pm2p5

import app.log.LogHelper

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

import app.rentalor.ClampedStateOperator
import app.rentalor.TaskRunnable

/**
 * ──────────────────────────────────────────────────
 * Singleton PM2.5 data bus for CoreService indoor / outdoor values.
 * ──────────────────────────────────────────────────
 */
object Pm2p5StateBus {

    private const val TAG = "Pm2p5Bus"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs bootstrap and query in order, so two blocking service queries never
     * overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Counts outstanding acquire calls. Zero means no session, and every callback and query
     * returns early.
     */
    private val refCount = AtomicInteger(0)
    /**
     * Makes sure the hub listener is added once per session and removed once, even if acquire and
     * release race.
     */
    private val coreListenerRegistered = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<(Int?, Int?) -> Unit>()

    /**
     * Session generation. Incremented when the first reference is acquired
     * and when the last one is released.
     * notifyListeners() checks this to suppress stale callbacks.
     */
    private val sessionEpoch = AtomicInteger(0)

    /**
     * Set only while a session is active and cleared on the last release, so a late bootstrap
     * finds null and returns.
     */
    @Volatile private var appContext: Context? = null

    @Volatile
    @get:JvmName("currentIndoor")
    var indoor: Int? = null
        private set
    @Volatile
    @get:JvmName("currentOutdoor")
    var outdoor: Int? = null
        private set

    fun getIndoor(): Int? = indoor

    fun getOutdoor(): Int? = outdoor

    interface Listener {
        fun onPm2p5Changed(indoor: Int?, outdoor: Int?)
    }

    /**
     * addIfAbsent drops duplicates of the same lambda instance, and removeListener needs that same
     * instance. If either value is already known, the new listener is called at once on the
     * caller's thread instead of waiting for the next change.
     */
    fun addListener(listener: (Int?, Int?) -> Unit) {
        listeners.addIfAbsent(listener)
        if (indoor != null || outdoor != null) {
            listener(indoor, outdoor)
        }
    }

    fun acquire(context: Context) {
        appContext = context.applicationContext
        // getAndIncrement returns the old count, so only the 0 to 1 step starts a session. For
        // example, two acquires see prev 0 and then 1, and only the first bootstraps.
        val prev = refCount.getAndIncrement()
        if (prev == 0) {
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(coreListener)
            }
            worker.execute(::bootstrap)
        }
    }

    fun release() {
        val next = refCount.updateAndGet(ClampedStateOperator(2))
        // A result of zero or less ends the session: the epoch moves on, so tasks already posted
        // are dropped, and notifications stop.
        if (next <= 0) {
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(true, false)) {
                CoreNotificationHub.removeListener(coreListener)
            }
            appContext = null
        }
    }

    /** Floors at zero, so an unmatched release never drives the count negative. */
    @JvmStatic
    fun decrementCount(count: Int): Int = if (count > 0) count - 1 else 0

    fun removeListener(listener: (Int?, Int?) -> Unit) {
        listeners.remove(listener)
    }

    private val coreListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            // A reconnect during a session queues a fresh query on the worker so the stored values
            // are refreshed.
            if (connected && refCount.get() > 0) {
                worker.execute(Pm2p5StateBus::query)
            }
        }
        override fun onNotification(event: String, data: JSONObject?) {
            // Notifications are ignored outside a session, when they have no payload, or when they
            // carry any other event.
            if (refCount.get() <= 0) return
            if (data == null) return
            if (event != "pm2p5ValueChanged") return
            publishFromJson(data)
        }
    }

    private fun bootstrap() {
        try {
            if (refCount.get() <= 0) return
            val ctx = appContext ?: return
            // Waits up to 4000 ms for the connection. refCount is checked again afterwards because
            // release may run during the wait.
            CoreLifecycleCoordinator.ensureConnected(ctx, true, 4000L)
            if (refCount.get() <= 0) return
            query()
        } catch (_: Throwable) {
        }
    }

    private fun publishFromJson(data: JSONObject) {
        if (refCount.get() <= 0) return
        // A missing key keeps the previous value, so a partial payload updates one side only. For
        // example, {"indoor":35} with outdoor 20 gives (35, 20). A present but non-numeric value
        // becomes 0 through optInt.
        val newIn = if (data.has("indoor")) data.optInt("indoor") else indoor
        val newOut = if (data.has("outdoor")) data.optInt("outdoor") else outdoor
        // An unchanged pair posts nothing, so listeners only hear real changes.
        if (newIn == indoor && newOut == outdoor) return
        indoor = newIn
        outdoor = newOut
        // The epoch is captured at publish time so a task that outlives its session can be
        // recognised as stale.
        val epoch = sessionEpoch.get()
        mainHandler.post(TaskRunnable(epoch, 2))
    }

    fun notifyListeners(epoch: Int) {
        // Listeners get the fields as they are when this runs, not the values from publish time.
        if (epoch != sessionEpoch.get() || refCount.get() <= 0) return
        for (l in listeners) l(indoor, outdoor)
    }

    // ── OP-specific calls ──

    private fun query() {
        if (refCount.get() <= 0) return
        val core = AcCoreServiceClient.getInstance()
        if (!core.isConnected()) return
        try {
            // Blocking call with a 2500 ms timeout, which is why it runs only on the worker. A
            // result that arrives after release is discarded.
            val response = core.sendCommand("getPm2p5Value", null, 2500L)
            if (refCount.get() <= 0) return
            if (response.success) {
                response.data?.let { publishFromJson(it) }
            }
        } catch (t: Throwable) {
            LogHelper.log("query: ", t.message, TAG)
        }
    }
}
