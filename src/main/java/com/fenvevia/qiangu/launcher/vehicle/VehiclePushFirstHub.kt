/*
 * Keeps one slot per vehicle data channel with its latest valid value, and passes each change to
 * the UI callbacks registered for that channel. Values come from core-service push notifications,
 * which are handled one at a time on a single worker thread. They also come from fallback reads
 * that try the app cache, then a file read, then an IPC read, stopping once the channel needs no
 * more data. Activating a channel while the hub is stopped attaches the notification listener and
 * connects the core service; deactivating the last active channel stops the hub. A changed value
 * is written to the app cache before callbacks run, so a later cold start can seed from it.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import app.launcher.task.NamedThreadFactory
import app.launcher.task.PushRunnable
import com.fenvevia.qiangu.launcher.gearbox.GearboxTaskRunner

internal object VehiclePushFirstHub : AcCoreServiceClient.Listener {

    private const val JOURNEY_CHANNEL_ID = "journeyStats"
    private const val TAG = "VehiclePushFirstHub"
    private const val TYRE_CHANNEL_ID = "tyre"

    /**
     * Keyed by channel id. register uses computeIfAbsent, so the first registration for an id wins
     * and a later one with another accumulator is ignored.
     */
    private val slots = ConcurrentHashMap<String, Slot<*>>()
    /**
     * Set before any start work so only one caller starts the hub, and reset if starting throws so
     * the next activation retries.
     */
    private val hubStarted = AtomicBoolean(false)
    /**
     * Tracked apart from hubStarted: if connecting throws after the listener was added, the
     * listener stays attached and is not added a second time.
     */
    private val listenerAttached = AtomicBoolean(false)
    /**
     * Runs queued tasks one at a time, in the order they were submitted, including every
     * notification dispatch.
     */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(26))

    /**
     * Written on the caller's thread by activate and forceFallback, and read on the worker;
     * volatile makes the newest context visible there.
     */
    @Volatile
    private var appContext: Context? = null

    private fun isValidAny(channel: VehicleDataChannel<*>, value: Any): Boolean =
        (channel as VehicleDataChannel<Any>).isValid(value)

    /**
     * Returns null when the cache has no entry or the channel rejects it; otherwise returns the
     * value merged through the accumulator.
     */
    private fun readCacheOnly(slot: Slot<*>, context: Context): Any? {
        val raw = slot.channel.readAppCache(context) ?: return null
        if (!isValidAny(slot.channel, raw)) return null
        return mergeRead(slot, raw)
    }

    private fun asAnyChannel(channel: VehicleDataChannel<*>): VehicleDataChannel<Any> =
        channel as VehicleDataChannel<Any>

    /**
     * Without an accumulator, or when its mergeRead returns null, the raw read is returned
     * unchanged.
     */
    private fun mergeRead(slot: Slot<*>, read: Any): Any {
        val accumulator = slot.accumulator as? VehiclePushAccumulator<Any>
        return accumulator?.mergeRead(read) ?: read
    }

    /**
     * Prefers the slot snapshot and falls back to the accumulator's value; each must pass isValid.
     * After deactivateChannel clears the snapshot, an accumulator that still holds a value
     * supplies it.
     */
    private fun currentValue(slot: Slot<*>): Any? =
        (slot.anySnapshot()?.takeIf { isValidAny(slot.channel, it) })
            ?: slot.accumulator?.current()?.takeIf { isValidAny(slot.channel, it) }

    private fun <T : Any> currentValueTyped(slot: Slot<T>): T? =
        (slot.typedSnapshot()?.takeIf { slot.channel.isValid(it) })
            ?: slot.accumulator?.current()?.takeIf { slot.channel.isValid(it) }

    /**
     * Refreshes the snapshot and lastUpdateMs even when the value is unchanged, so the watchdog in
     * needsFallback counts a repeated value as fresh. The cache write and UI dispatch happen only
     * on a real change.
     */
    private fun applySnapshot(slot: Slot<*>, value: Any, source: String) {
        if (!slot.active) return
        val channel = slot.channel
        if (!isValidAny(channel, value)) return
        // Uses equals, so values with equal content count as unchanged.
        val unchanged = slot.anySnapshot() == value
        slot.putSnapshot(value)
        slot.lastUpdateMs = System.currentTimeMillis()
        if (unchanged) return
        appContext?.let { ctx -> asAnyChannel(channel).writeAppCache(ctx, value) }
        dispatchUi(slot, value)
    }

    /**
     * Runs on the caller's thread. It runs the full fallback, IPC included, for each active slot
     * that lacks data or has gone stale; IPC is still limited by shouldTryIpc.
     */
    fun reconcileFallbacks() {
        for ((_, slot) in slots) {
            if (!slot.active) continue
            if (needsFallback(slot)) {
                runFallback(slot, allowIpc = true, reason = "reconnect")
            }
        }
    }

    /**
     * Skips the needsFallback check, but the IPC step is still limited by shouldTryIpc.
     */
    fun forceFallbackChannel(channelId: String) {
        val slot = slots[channelId] ?: return
        if (!slot.active) return
        runFallback(slot, allowIpc = true, reason = "force")
    }

    private fun ensureHubStarted() {
        if (!hubStarted.compareAndSet(false, true)) return
        val context = appContext ?: return
        runCatching {
            attachCoreListener()
            connectCoreOnce(context)
            Log.i(TAG, "hub started connected=${AcCoreServiceClient.getInstance().isConnected()}")
        }.onFailure { e ->
            hubStarted.set(false)
            Log.w(TAG, "hub start failed: ${e.message}")
        }
    }

    private fun stopHub() {
        if (!hubStarted.compareAndSet(true, false)) return
        if (listenerAttached.compareAndSet(true, false)) {
            runCatching { CoreNotificationHub.removeListener(this) }
        }
        Log.i(TAG, "hub stopped")
    }

    private fun attachCoreListener() {
        if (!listenerAttached.compareAndSet(false, true)) return
        CoreNotificationHub.addListener(this)
    }

    /**
     * Returns at once when the client is connected and the core reports usable. Under the SHELL
     * policy it waits with 8000L, then, if still disconnected, connects again and waits with
     * 5000L. Otherwise it waits once with 2000L.
     */
    private fun connectCoreOnce(context: Context) {
        val client = AcCoreServiceClient.getInstance()
        client.ensureReadyReceiver(context)
        if (client.isConnected() && AcCoreServiceLauncher.isUsableCoreUp()) return
        if (needsShellCore()) {
            AcCoreServiceLauncher.ensureShellCoreForSdk(context)
            NavBarAcCoreConnection.ensureShellCoreConnected(
                context,
                client,
                8000L,
            )
            if (!client.isConnected()) {
                client.connectAsync()
                NavBarAcCoreConnection.waitConnected(client, 5000L)
            }
            return
        }
        AcCoreServiceLauncher.ensureCoreAvailable(context)
        if (!client.isConnected()) {
            client.connectAsync()
            NavBarAcCoreConnection.waitConnected(client, 2000L)
        }
    }

    /**
     * Runs on whichever thread applied the snapshot. Iterating a CopyOnWriteArrayList walks a
     * fixed copy, so a callback may remove itself during dispatch.
     */
    private fun dispatchUi(slot: Slot<*>, value: Any) {
        slot.callbacks.forEach { cb ->
            @Suppress("UNCHECKED_CAST")
            (cb as (Any) -> Unit).invoke(value)
        }
    }

    /**
     * Per-channel state. The snapshot is held as Any? so the hub's untyped paths can write it, and
     * typedSnapshot casts it back without a check.
     */
    class Slot<T : Any>(
        val channel: VehicleDataChannel<T>,
        val accumulator: VehiclePushAccumulator<T>?,
    ) {
        /**
         * Gates every write path. It is checked again after each step because deactivateChannel
         * can clear it in the meantime.
         */
        @Volatile var active = false
        /**
         * Time of the last IPC read that was allowed; 0 means there has been none.
         */
        @Volatile var lastIpcMs = 0L
        @Volatile var lastUpdateMs = 0L
        @Volatile private var snapshot: Any? = null
        val callbacks = CopyOnWriteArrayList<(T) -> Unit>()

        fun anySnapshot(): Any? = snapshot

        fun putSnapshot(value: Any?) {
            snapshot = value
        }

        @Suppress("UNCHECKED_CAST")
        fun typedSnapshot(): T? = snapshot as T?
    }

    fun <T : Any> register(channel: VehicleDataChannel<T>, accumulator: VehiclePushAccumulator<T>?) {
        slots.computeIfAbsent(channel.id) { Slot(channel, accumulator) }
    }

    /**
     * Unknown ids are ignored. A callback already in the list is not added twice. The current
     * valid value is delivered at once, so a new subscriber does not wait for the next push.
     */
    fun <T : Any> addUiCallback(channelId: String, callback: (T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val slot = slots[channelId] as? Slot<T> ?: return
        if (callback !in slot.callbacks) slot.callbacks.add(callback)
        currentValueTyped(slot)?.let(callback::invoke)
    }

    fun <T : Any> removeUiCallback(channelId: String, callback: (T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val slot = slots[channelId] as? Slot<T> ?: return
        slot.callbacks.remove(callback)
    }

    fun isChannelActive(channelId: String): Boolean = slots[channelId]?.active == true

    /**
     * Tries the in-memory or accumulator value first, then the validated app cache, then
     * emptyValue. Unlike readCacheOnly, the cache value is not merged through the accumulator.
     */
    fun <T : Any> readSnapshot(channelId: String, context: Context, emptyValue: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        val slot = slots[channelId] as? Slot<T> ?: return emptyValue()
        return currentValueTyped(slot)
            ?: slot.channel.readAppCache(context.applicationContext)?.takeIf(slot.channel::isValid)
            ?: emptyValue()
    }

    fun activate(channelId: String, context: Context) {
        appContext = context.applicationContext
        worker.execute(PushRunnable(channelId, 1))
    }

    /**
     * The slot is marked active before the hub starts, so needsShellCore already counts it when
     * the connect policy is chosen.
     */
    fun activateChannel(channelId: String) {
            val slot = slots[channelId] ?: return
            val wasActive = slot.active
            slot.active = true
            val ctx = appContext!!
            if (!hubStarted.get()) {
                ensureHubStarted()
            } else if (needsShellCore()) {
                connectCoreOnce(ctx)
            }
            // Deactivation during the hub start aborts the seeding.
            if (!slot.active) return
            // Only a newly activated channel gets the cold-start seeding.
            if (!wasActive) {
                seedColdStart(slot)
            }
    }

    fun deactivate(channelId: String) {
        worker.execute(PushRunnable(channelId, 2))
    }

    /**
     * Clearing the snapshot and lastUpdateMs makes needsFallback treat the slot as never updated
     * and lets a later activation seed again. Accumulator state is kept.
     */
    fun deactivateChannel(channelId: String) {
            val slot = slots[channelId] ?: return
            slot.active = false
            slot.putSnapshot(null)
            slot.lastUpdateMs = 0L
            if (!hasActiveChannel()) {
                stopHub()
            }
    }

    fun forceFallback(channelId: String, context: Context) {
        appContext = context.applicationContext
        worker.execute(PushRunnable(channelId, 3))
    }

    /**
     * Only the first active slot whose pushEvent matches receives the payload. If two active
     * channels share an event, the other one gets nothing.
     */
    private fun dispatchNotification(event: String, payload: JSONObject) {
        val slot = slots.values.firstOrNull { it.active && it.channel.pushEvent == event } ?: return
        handlePush(slot, payload)
    }

    /**
     * The accumulator's merge wins; channel.parsePush, given the current value to build on, is
     * used when there is no accumulator or its merge returns null.
     */
    private fun handlePush(slot: Slot<*>, payload: JSONObject) {
        if (!slot.active) return
        val channel = asAnyChannel(slot.channel)
        val current = currentValue(slot)
        val accumulator = slot.accumulator as? VehiclePushAccumulator<Any>
        val merged =
            accumulator?.mergePush(payload)
                ?: channel.parsePush(payload, current)
        merged?.takeIf { isValidAny(channel, it) }?.let { applySnapshot(slot, it, "push") }
    }

    override fun onConnectionChanged(connected: Boolean) {
        if (connected && hubStarted.get()) {
            worker.execute(GearboxTaskRunner(20))
        }
    }

    /**
     * Events that arrive before the hub starts, or that carry null fields, are dropped. The rest
     * are moved to the worker so dispatch runs in order.
     */
    override fun onNotification(event: String?, payload: JSONObject?) {
        if (!hubStarted.get() || event == null || payload == null) return
        worker.execute { dispatchNotification(event, payload) }
    }

    /**
     * Example: with watchdogStaleMs 5000 and the last update 7000 ms ago, 7000 >= 5000 returns
     * true. A staleMs of 0 or less turns the staleness check off.
     */
    private fun needsFallback(slot: Slot<*>): Boolean {
        if (needsMoreData(slot)) return true
        val snapshotValue = currentValue(slot) ?: return true
        if (!isValidAny(slot.channel, snapshotValue)) return true
        val staleMs = slot.channel.watchdogStaleMs
        if (staleMs <= 0L) return false
        if (slot.lastUpdateMs <= 0L) return true
        return System.currentTimeMillis() - slot.lastUpdateMs >= staleMs
    }

    private fun needsMoreData(slot: Slot<*>): Boolean {
        val snapshotValue = currentValue(slot) ?: return true
        if (!isValidAny(slot.channel, snapshotValue)) return true
        return needsSupplementalRead(slot, snapshotValue)
    }

    private fun needsShellCore(): Boolean {
        return slots.values.any { slot ->
            slot.active && slot.channel.connectPolicy == VehicleCoreConnectPolicy.SHELL
        }
    }

    private fun needsSupplementalRead(slot: Slot<*>, snapshotValue: Any): Boolean =
        asAnyChannel(slot.channel).needsSupplementalRead(snapshotValue)

    /**
     * Goes from cache to file (read with false) to IPC (read with true). Each stage applies its
     * value and returns once needsMoreData is false. File and IPC results are merged before they
     * are validated.
     */
    private fun runFallback(slot: Slot<*>, allowIpc: Boolean, reason: String) {
        if (!slot.active) return
        val context = appContext ?: return
        val channel = slot.channel
        var merged = readCacheOnly(slot, context)
        if (merged != null) {
            applySnapshot(slot, merged, "$reason-cache")
            if (!slot.active || !needsMoreData(slot)) return
        }
        if (!slot.active) return
        val fileValue = VehicleDataSources.read(context, asAnyChannel(channel), false)
        if (fileValue != null) {
            if (!slot.active) return
            merged = mergeRead(slot, fileValue)
            if (isValidAny(channel, merged)) {
                applySnapshot(slot, merged, "$reason-file")
                if (!slot.active || !needsMoreData(slot)) return
            }
        }
        if (!slot.active) return
        if (allowIpc && shouldTryIpc(slot)) {
            val ipcValue = VehicleDataSources.read(context, asAnyChannel(channel), true)
            if (ipcValue != null) {
                if (!slot.active) return
                merged = mergeRead(slot, ipcValue)
                if (isValidAny(channel, merged)) {
                    applySnapshot(slot, merged, "$reason-ipc")
                }
            }
        }
    }

    /**
     * The time is recorded whenever IPC is allowed, even if the read returns null. Example:
     * ipcMinIntervalMs 3000 and the last IPC 1000 ms ago returns false.
     */
    private fun shouldTryIpc(slot: Slot<*>): Boolean {
        val now = System.currentTimeMillis()
        if (now - slot.lastIpcMs < slot.channel.ipcMinIntervalMs) return false
        slot.lastIpcMs = now
        return true
    }

    /**
     * Seeds from the cache, then runs a fallback without IPC, then one with IPC, each only while
     * more data is needed. Each fallback reads the cache again first.
     */
    private fun seedColdStart(slot: Slot<*>) {
        if (!slot.active) return
        val context = appContext ?: return
        readCacheOnly(slot, context)?.let { applySnapshot(slot, it, "cold-cache") }
        if (!slot.active) return
        if (needsMoreData(slot)) {
            runFallback(slot, allowIpc = false, reason = "cold-file")
        }
        if (!slot.active) return
        if (needsMoreData(slot)) {
            runFallback(slot, allowIpc = true, reason = "cold-ipc")
        }
    }

    private fun hasActiveChannel(): Boolean = slots.values.any { it.active }

    /**
     * Builds a daemon thread, named after the hub, that runs the given task.
     */
    @JvmStatic
    fun createThread(task: Runnable): Thread =
        Thread(task, "VehiclePushFirstHub").apply { isDaemon = true }

}
