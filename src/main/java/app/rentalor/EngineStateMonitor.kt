/*
 * Holds the latest engine reading and passes it on to registered callbacks. start() and stop() are
 * reference-counted, so setup runs only on the first start and teardown only on the last stop.
 * Readings arrive two ways: internalPoll queries the core service, and CoreNotificationListener
 * pushes snapshots. Both end in updateSnapshot, which stores a changed snapshot and posts a
 * throttled dispatch to the main handler. Failures go through onEngineError, which either posts a
 * generation-tagged re-poll (TaskRunnable kind 0) or, after repeated build errors, replaces the
 * shell core. The worker is a single-thread executor, so tasks queued on it run one at a time in
 * order.
 */
package app.rentalor

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.launcher.task.LauncherTask2
import tasks.AcIntReader
import app.solvivia.SpeedEdgeNotifier
import app.log.Logger
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.vehicle.VehicleSdkGate
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object EngineStateMonitor {
    /**
     * Minimum gap between two listener dispatches posted by updateSnapshot.
     */
    private const val PUSH_THROTTLE_MS = 160L

    /**
     * Timeout passed with the getEngineSnapshot command in internalPoll.
     */
    private const val ENGINE_QUERY_TIMEOUT_MS = 2500L

    /**
     * Minimum gap between two shell-core replacements in onEngineError.
     */
    private const val RETRY_DEBOUNCE_MS = 30_000L

    val mainHandler: Handler = Handler(Looper.getMainLooper())

    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Counts start() calls not yet matched by stop(). internalPoll, scheduleRebuild,
     * updateSnapshot and the notification listener all return early while it is zero or below.
     */
    val refCount: AtomicInteger = AtomicInteger(0)

    /**
     * The compareAndSet calls in start and stop use this flag, so repeated starts or stops never
     * add or remove the hub listener twice.
     */
    val listenerRegistered: AtomicBoolean = AtomicBoolean(false)

    /**
     * Set while internalPoll runs, so a second call at the same time returns at once instead of
     * sending another query.
     */
    val querying: AtomicBoolean = AtomicBoolean(false)

    /** SnapshotCallback instances or plain `() -> Unit` callbacks. */
    val callbacks: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()
    /**
     * Filled by addCallback; addIfAbsent keeps each notifier in the list at most once.
     */
    val speedCallbacks: CopyOnWriteArrayList<SpeedEdgeNotifier> = CopyOnWriteArrayList()

    /**
     * Field order follows updateSnapshot's constructor call. The start value means no read
     * failures, both rpm values 0, and -1 for accel, brake and speed. It is volatile so other
     * threads see each replacement.
     */
    @Volatile
    var snapshot: EngineSnapshot = EngineSnapshot(
        false,
        false,
        0,
        0,
        -1,
        -1,
        -1
    )
    /**
     * Time of the last immediate dispatch; updateSnapshot measures the throttle window from it.
     */
    var lastDispatchMs: Long = 0L

    /**
     * Set when updateSnapshot queues a delayed dispatch, so only one such dispatch is pending at a
     * time.
     */
    var pollScheduled: Boolean = false

    /**
     * Limits the failure log in onEngineError to once per streak. It is cleared by start, by a
     * good poll and by a successful core replacement.
     */
    var readFailReported: Boolean = false

    /**
     * These three flags latch. Each is set once the core reports the matching condition, and only
     * start() clears them.
     */
    var speedListenerOff: Boolean = false
    var motorReadFailSeen: Boolean = false
    var rpmReadFailSeen: Boolean = false

    /**
     * Key of the last logged status; logEngineStatus skips a message whose key matches. Clearing
     * it forces the next status out.
     */
    var lastStatusKey: String = ""

    /**
     * Counts consecutive failed reads; a good poll or a pushed snapshot resets it to zero.
     */
    var failCount: Int = 0

    /**
     * Counts shell-core replacements since start(). onEngineError caps it at 3 and gives one back
     * if a replacement throws.
     */
    var retryCount: Int = 0

    var lastRetryMs: Long = 0L

    /**
     * Keeps two core replacements from overlapping; the finally block in onEngineError releases
     * it.
     */
    val resetInFlight: AtomicBoolean = AtomicBoolean(false)

    /**
     * Kept from the first start to the last stop; onEngineError needs it for preferences and for
     * the core replacement.
     */
    @Volatile
    var appContext: Context? = null

    /**
     * Each re-poll carries the value current when it was posted, and runs only if that value is
     * unchanged.
     */
    var generation: Int = 0
    /**
     * True while a re-poll is pending, so scheduleRebuild posts at most one. bumpGeneration clears
     * it so the next failure can post again.
     */
    var rebuildScheduled: Boolean = false

    val notificationListener: CoreNotificationListener =
        CoreNotificationListener()

    fun start(context: Context) {
        appContext = context.applicationContext
        // getAndIncrement returns the old count, so only the call that takes it from 0 to 1 resets
        // state, registers the listener and queues kind 9. Later calls only refresh appContext.
        val before = refCount.getAndIncrement()
        if (before != 0) return
        readFailReported = false
        speedListenerOff = false
        motorReadFailSeen = false
        rpmReadFailSeen = false
        lastStatusKey = ""
        failCount = 0
        retryCount = 0
        lastRetryMs = 0L
        bumpGeneration()
        resetInFlight.set(false)
        if (listenerRegistered.compareAndSet(false, true)) {
            CoreNotificationHub.addListener(notificationListener)
        }
        worker.execute(LauncherTask2(9))
    }

    fun stop() {
        // The count drops by one but never below zero, so a stop() without a matching start()
        // leaves it at 0 and reaches the teardown again.
        val remaining = refCount.updateAndGet { value -> if (value > 0) value - 1 else 0 }
        if (remaining > 0) return
        // Bumping drops any queued re-poll; the callback lists are left as they are.
        bumpGeneration()
        if (listenerRegistered.compareAndSet(true, false)) {
            CoreNotificationHub.removeListener(notificationListener)
        }
        appContext = null
    }

    fun hasListeners(): Boolean =
        callbacks.isNotEmpty() || speedCallbacks.isNotEmpty()

    val listenerCount: AtomicInteger get() = refCount

    @JvmName("currentSnapshot")
    fun getSnapshot(): EngineSnapshot = snapshot

    fun addCallback(callback: SpeedEdgeNotifier) {
        speedCallbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: SpeedEdgeNotifier) {
        speedCallbacks.remove(callback)
    }

    fun retryConnect() = scheduleRebuild()

    /** Main thread: hands the current snapshot to every callback. */
    fun dispatchSnapshot() {
        // Entries that are neither a SnapshotCallback nor a no-argument function are skipped
        // without notice.
        for (callback in callbacks) {
            when (callback) {
                is SnapshotCallback -> AcIntReader(3, callback).run()
                is Function0<*> -> callback.invoke()
            }
        }
        for (notifier in speedCallbacks) {
            AcIntReader(4, notifier).run()
        }
    }

    // A new generation invalidates any re-poll that is already queued.
    fun bumpGeneration() {
        generation = generation + 1
        rebuildScheduled = false
    }

    // Schedules one re-poll in 2 s, tied to the current generation.
    fun scheduleRebuild() {
        if (refCount.get() <= 0) return
        if (rebuildScheduled) return
        rebuildScheduled = true
        // Captured now, so a bump within the next 2 s makes TaskRunnable kind 0 see a different
        // value and do nothing.
        val currentGeneration = generation
        val handler = mainHandler
        handler.postDelayed(TaskRunnable(currentGeneration, 0), 2000L)
    }

    fun internalPoll() {
        if (refCount.get() <= 0) return
        // The query runs one at a time. Because run is inline, the returns inside it leave
        // internalPoll, but the finally block still clears the flag.
        if (!querying.compareAndSet(false, true)) return
        try { run {
            val core = AcCoreServiceClient.getInstance()
            // Without a connection no command is sent; the status is logged and a re-poll is
            // posted.
            if (!core.isConnected()) {
                logEngineStatus("没连上", "通道没连上", null)
                if (!readFailReported) {
                    readFailReported = true
                }
                scheduleRebuild()
                return
            }
            val resp = core.sendCommand("getEngineSnapshot", null, ENGINE_QUERY_TIMEOUT_MS)
            // A failed or empty response goes to onEngineError with its error text, or an empty
            // string if there is none.
            if (!resp.success || resp.data == null) {
                logEngineStatus("没读到", resp.error, resp.data)
                onEngineError(resp.error ?: "")
                return
            }
            // A good read ends the failure streak and bumps the generation, which drops any
            // re-poll still queued.
            failCount = 0
            bumpGeneration()
            val rpm = resp.data.optInt("rpm", 0)
            val motorRpm = resp.data.optInt("motorRpm", 0)
            val accel = resp.data.optInt("accel", -1)
            val brake = resp.data.optInt("brake", -1)
            // Once a flag is set, its key is no longer read. A missing key leaves the flag
            // unchanged.
            if (!speedListenerOff) {
                val obj = resp.data
                if (obj != null && obj.has("engineSpeedListener")) {
                    val on = obj.optBoolean("engineSpeedListener", true)
                    if (!on) {
                        speedListenerOff = true
                    }
                }
            }
            if (!motorReadFailSeen) {
                val obj = resp.data
                if (obj != null && obj.has("engineMotorReadFail")) {
                    val fail = obj.optBoolean("engineMotorReadFail", false)
                    if (fail) {
                        motorReadFailSeen = true
                    }
                }
            }
            if (!rpmReadFailSeen) {
                val obj = resp.data
                if (obj != null && obj.has("engineRpmReadFail")) {
                    val fail = obj.optBoolean("engineRpmReadFail", false)
                    if (fail) {
                        rpmReadFailSeen = true
                    }
                }
            }
            // Clearing this lets the next failure write its log line again.
            readFailReported = false
            logEngineStatus("读到了", null, resp.data)
            updateSnapshot(
                rpm = rpm,
                motorRpm = motorRpm,
                accel = accel,
                brake = brake,
                motorReadFail = if (resp.data.has("engineMotorReadFail")) resp.data.optBoolean("engineMotorReadFail", false) else null,
                engineReadFail = if (resp.data.has("engineRpmReadFail")) resp.data.optBoolean("engineRpmReadFail", false) else null,
                speedKmh = if (resp.data.has("speedKmh")) resp.data.optInt("speedKmh", -1) else null
            )
        } }
        catch (t: Throwable) {
            // Any exception from the client is handled like a failed response, using its message
            // or an empty string.
            logEngineStatus("读出错", t.message, null)
            onEngineError(t.message ?: "")
        } finally {
            querying.set(false)
        }
    }

    // On repeated "core not built" errors, replaces the shell core (at most 3 times, 30 s apart)
    // when local ADB is authorized; otherwise schedules a plain re-poll.
    fun onEngineError(error: String) {
        // An error matched by VehicleSdkGate.isMissing stops here. It is not counted, not logged
        // and posts no re-poll.
        if (VehicleSdkGate.isMissing(error)) {
            if (!readFailReported) {
                readFailReported = true
            }
            return
        }
        failCount++
        val notLoaded = error.contains("还在排队")
        val needsRetry = error.contains("未知命令")
                || error.contains("没建上")
                || error.contains("还没建好")
                || error.contains("建失败")
        if (!readFailReported) {
            readFailReported = true
            // A blank error gives the base message with nothing appended.
            val humanError = if (error.isBlank()) "发动机没读到" else "发动机没读到：$error"
            Logger.info(humanError)
        }
        if (notLoaded) {
            scheduleRebuild()
            return
        }
        if (!needsRetry) {
            scheduleRebuild()
            return
        }
        // A build error must happen twice in a row. With failCount 1 it only re-polls; at 2 or
        // more it goes on to the replacement checks.
        if (failCount < 2) {
            scheduleRebuild()
            return
        }
        if (refCount.get() <= 0) return
        val ctx = appContext ?: run {
            scheduleRebuild()
            return
        }
        // Example: after three replacements retryCount is 3, so later build errors only re-poll
        // until start() resets it.
        if (failCount < 2 || retryCount >= 3) {
            scheduleRebuild()
            return
        }
        val now = System.currentTimeMillis()
        // Example: a replacement at 100000 ms blocks another until 130000 ms; build errors in
        // between only re-poll.
        if (now - lastRetryMs < RETRY_DEBOUNCE_MS) {
            scheduleRebuild()
            return
        }
        val prefs = ctx.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // A replacement needs local_adb_authorized set in launcher_prefs; without it the error
        // only re-polls.
        if (!prefs.getBoolean("local_adb_authorized", false)) {
            scheduleRebuild()
            return
        }
        // The time stamp and count are taken before the attempt, so a replacement that throws
        // still starts the 30 s wait, while the catch gives the count back.
        lastRetryMs = now
        retryCount = retryCount + 1
        bumpGeneration()
        // If another replacement is already running, this error falls back to a re-poll.
        if (!resetInFlight.compareAndSet(false, true)) {
            scheduleRebuild()
            return
        }
        try {
            // refCount is checked between steps, so a stop() partway through ends the sequence;
            // the finally block still releases resetInFlight.
            if (refCount.get() <= 0) return
            AcCoreServiceLauncher.replaceShellCore(ctx)
            if (refCount.get() <= 0) return
            CoreLifecycleCoordinator.ensureConnected(ctx, true, 8000L)
            if (refCount.get() <= 0) return
            // After a reconnect that does not throw, the streak is reset and the next status is
            // logged even if it is the same as before.
            failCount = 0
            readFailReported = false
            lastStatusKey = ""
        } catch (t: Throwable) {
            retryCount = maxOf(0, retryCount - 1)
            scheduleRebuild()
            return
        } finally {
            resetInFlight.set(false)
        }
        if (refCount.get() <= 0) return
        // Kind 13 is queued only after a replacement that did not throw and while there are still
        // holders.
        worker.execute(LauncherTask2(13))
    }

    // Logs the engine status only when status, reason or API version changed.
    fun logEngineStatus(statusText: String, reason: String?, payload: JSONObject?) {
        val apiVersion = payload?.optInt("engineApiVersion", -1) ?: -1
        // Example: two failures with the same status and reason and no payload both give a key
        // ending in |-1, so only the first is logged.
        val key = statusText + "|" + (reason ?: "") + "|" + apiVersion
        if (key == lastStatusKey) return
        lastStatusKey = key
        val snap = snapshot
        // Values missing from the payload, or a null payload, fall back to the stored snapshot.
        val rpm = payload?.optInt("rpm", snap.rpm) ?: snap.rpm
        val motorRpm = payload?.optInt("motorRpm", snap.motorRpm) ?: snap.motorRpm
        val accel = payload?.optInt("accel", snap.accel) ?: snap.accel
        val brake = payload?.optInt("brake", snap.brake) ?: snap.brake
        val sl = if (payload?.has("engineSpeedListener") == true)
            payload.optBoolean("engineSpeedListener", false).toString()
        else
            "未知"
        val reasonText = if (!reason.isNullOrBlank()) " 原因=$reason" else ""
        val msg = statusText +
                " 版本=$apiVersion" +
                " 听车速=$sl" +
                " 发动机=$rpm" +
                " 前电机=$motorRpm" +
                " 油门=$accel" +
                " 刹车=$brake" +
                reasonText
        Logger.info(msg)
    }

    fun updateSnapshot(
        rpm: Int,
        motorRpm: Int,
        accel: Int,
        brake: Int,
        motorReadFail: Boolean?,
        engineReadFail: Boolean?,
        speedKmh: Int?
    ) {
        if (refCount.get() <= 0) return
        // A null flag is inferred. Example: motorReadFail null with motorRpm 1200 gives false,
        // while motorRpm 0 keeps the previous flag.
        val motorFail = motorReadFail ?: if (motorRpm > 0) false else snapshot.motorReadFail
        val engineFail = engineReadFail ?: if (rpm > 0) false else snapshot.engineReadFail
        // A null speed keeps the previous speed.
        val speed = speedKmh ?: snapshot.speedKmh
        val newSnapshot = EngineSnapshot(
            motorFail,
            engineFail,
            rpm,
            motorRpm,
            accel,
            brake,
            speed
        )
        if (newSnapshot == snapshot) return
        snapshot = newSnapshot
        // The snapshot is stored even with no listeners; only the dispatch is skipped.
        if (refCount.get() <= 0 || !hasListeners()) return
        // Listener pushes are throttled to one per PUSH_THROTTLE_MS.
        val now = System.currentTimeMillis()
        // Example: with lastDispatchMs = 1000 and now = 1100, delay is 60, so one delayed push is
        // queued. While pollScheduled is set, later changes queue nothing more.
        val delay = PUSH_THROTTLE_MS - (now - lastDispatchMs)
        if (delay > 0L) {
            if (!pollScheduled) {
                pollScheduled = true
                val handler = mainHandler
                handler.postDelayed(LauncherTask2(10), delay)
            }
        } else {
            // Outside the window the dispatch is posted at once, and the window restarts from now.
            lastDispatchMs = now
            val handler = mainHandler
            handler.post(LauncherTask2(11))
        }
    }
}
