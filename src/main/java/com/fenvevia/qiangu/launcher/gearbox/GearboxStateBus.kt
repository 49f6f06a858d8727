/*
 * Tracks the vehicle gear and park-brake state for reference-counted users. Core push
 * notifications feed it, and a poll loop on the main handler backs them up. Pushes and poll reads
 * are handled on a single worker thread, which updates lastGear and displayGear and posts the
 * display and change callbacks to the main thread. acquire must come first: the first acquire
 * resets state, registers the core listener and starts bootstrap and polling, and the last release
 * undoes this. gearEpoch and sessionEpoch are bumped when the session changes, so readings and
 * callbacks started earlier are dropped.
 */
package com.fenvevia.qiangu.launcher.gearbox

import com.fenvevia.qiangu.launcher.avh.AcIntReader
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.vehicle.VehicleSdkGate
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 档位总线：核心推送档位变化；轮询兜底（无人展示档位时间隔较长）。
 * 监听回调在主线程。
 */
object GearboxStateBus {
    private const val TAG = "GearboxBus"
    /** 兜底轮询间隔（ms），无展示监听器时使用。 */
    private const val POLL_MS = 5_000L

    /** 有档位展示 UI 时的轮询间隔，比 [POLL_MS] 勤。 */
    private const val DISPLAY_POLL_MS = 500L

    /** 车辆 SDK 缺少档位数据时的轮询间隔。 */
    private const val SDK_MISSING_POLL_MS = 15_000L

    /**
     * All listener callbacks and the poll loop run through this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 单线程执行 IPC 读取与推送处理。 */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** 车辆 SDK 缺少档位数据时为 true，轮询随之降频。 */
    private var sdkMissing = false

    private var loggedSdkMissing = false

    /**
     * Counts acquire calls not yet released; the bus is active only while this is above zero,
     * which the core listener, schedulePoll and each poll tick check.
     */
    private val refCount = AtomicInteger(0)
    /**
     * Keeps coreListener added to CoreNotificationHub at most once across acquire/release cycles.
     */
    private val coreListenerRegistered = AtomicBoolean(false)
    /**
     * Set while queryStatesIfIdle runs, so an overlapping poll tick skips its read.
     */
    private val querying = AtomicBoolean(false)

    /** 档位 / 驻车变化监听器。 */
    private val gearListeners = CopyOnWriteArrayList<GearListener>()
    private val parkListeners = CopyOnWriteArrayList<ParkBrakeListener>()

    /**
     * 展示层订阅当前档位。
     * [DisplayListener.onGear] 在主线程。
     */
    private val displayListeners = CopyOnWriteArrayList<DisplayListener>()

    /**
     * Last accepted gear, compared with new readings to detect a change; -1 before the baseline.
     */
    @Volatile private var lastGear = -1
    /**
     * Time of the last known gear push at the current epoch; 0 means none yet, and then every poll
     * tick reads.
     */
    @Volatile private var lastPushAtMs = 0L
    /**
     * False until the first valid reading, which only sets the baseline and the display and fires
     * no gear listener.
     */
    @Volatile private var gearBaselineReady = false
    /** 当前展示的档位；新订阅者会先收到这一帧。 */
    @Volatile private var displayGear = -1

    /**
     * Park uses the same baseline rule: the first 0 or 1 reading is stored without a callback.
     */
    private var parkBaselineReady = false
    private var lastParkBrake = -1

    /**
     * 档位会话号：acquire / release、连接断开、档位推送时递增。
     * [queryStates] 在 IO 线程读完后若会话号已变，则丢弃结果。
     */
    private val gearEpoch = AtomicInteger(0)

    /** acquire / release 时递增；晚到的驻车回调比对不符时丢弃。 */
    private val sessionEpoch = AtomicInteger(0)

    /** 供 [bootstrapCore] 连接核心用。 */
    @Volatile
    private var appContext: Context? = null

    /**
     * The current poll loop; a Runnable that finds itself replaced here stops rescheduling.
     */
    private var pollRunnable: Runnable? = null

    /**
     * Receives connection and push events from CoreNotificationHub; connection changes are ignored
     * once refCount is zero.
     */
    private val coreListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            if (refCount.get() <= 0) return
            if (!connected) {
                // Bumping the epoch before the posts invalidates any read already in flight on the
                // worker.
                gearEpoch.incrementAndGet()
                mainHandler.post { cancelPoll() }
                worker.execute { invalidateDisplay("通道断了", resetBaseline = true) }
                return
            }
            // 重连：补读一次，并恢复轮询。
            worker.execute { queryStates() }
            mainHandler.post { schedulePoll() }
        }

        override fun onNotification(event: String, payload: JSONObject?) {
            if (payload == null) return
            if (event == "gearboxGearChanged") {
                // Each push takes a new epoch, so a poll read that started earlier fails its epoch
                // check and cannot overwrite the pushed gear.
                val epoch = gearEpoch.incrementAndGet()
                val g = payload.optInt("gear", -1)
                worker.execute(GearboxTask(g, epoch, 0))
            } else if (event == "gearboxParkBrakeChanged") {
                val s = payload.optInt("parkBrake", -1)
                // Park pushes carry no epoch; publishPark discards any value other than 0 and 1.
                worker.execute { publishPark(s, notifyListeners = true) }
            }
        }
    }

    /**
     * Runs on the worker: it connects with restart allowed and a 4000 ms timeout, then reads once.
     * On failure it clears the display and the baseline, so the next reading starts a new
     * baseline.
     */
    private fun bootstrapCore() {
        val ctx = appContext ?: return
        try {
            CoreLifecycleCoordinator.ensureConnected(ctx, allowRestart = true, timeoutMs = 4000L)
            queryStates()
        } catch (t: Throwable) {
            Log.w(TAG, "bootstrapCore", t)
            invalidateDisplay("通道没连上", resetBaseline = true)
        }
    }

    /** 清空展示档位；resetBaseline 时同时重置档位基线。 */
    private fun invalidateDisplay(reason: String, resetBaseline: Boolean) {
        if (resetBaseline) {
            gearBaselineReady = false
            lastGear = -1
        }
        // Listeners are notified only if a known gear was shown, so repeated invalidations send -1
        // only once.
        if (displayGear < 0) return
        displayGear = -1
        notifyDisplay()
    }

    /**
     * 读不到档位时不改 [displayGear]，继续显示最后一档；
     * 没有已知档位时才清空展示。
     */
    private fun keepLastGearOnMiss(reason: String) {
        if (displayGear >= 0) return
        invalidateDisplay(reason, resetBaseline = false)
    }

    /** SDK 缺失：只记一次，并按 [SDK_MISSING_POLL_MS] 重排轮询。 */
    private fun noteSdkMissing() {
        // Stays set until a successful read or the next first acquire clears it.
        if (sdkMissing) return
        sdkMissing = true
        if (!loggedSdkMissing) {
            loggedSdkMissing = true
        }
        // Posted because the poll loop lives on the main handler; from then on pollIntervalMs
        // returns SDK_MISSING_POLL_MS.
        mainHandler.post { schedulePoll() }
    }

    /**
     * displayGear is read inside the posted block, so listeners get the value current when it
     * runs; several quick changes can deliver the same final gear more than once.
     */
    private fun notifyDisplay() {
        if (displayListeners.isEmpty()) return
        mainHandler.post {
            if (displayListeners.isEmpty()) return@post
            val g = displayGear
            for (l in displayListeners) l.onGear(g)
        }
    }

    /** 轮询间隔：SDK 缺失时最长，有展示监听器时最短。 */
    private fun pollIntervalMs(): Long = when {
        sdkMissing -> SDK_MISSING_POLL_MS
        displayListeners.isNotEmpty() -> DISPLAY_POLL_MS
        else -> POLL_MS
    }

    /** 轮询兜底：距上次推送超过窗口时补读一次。 */
    private fun schedulePoll() {
        // Every call replaces the loop, so a new interval takes effect at once; the first tick of
        // the new loop waits a full interval.
        cancelPoll()
        if (refCount.get() <= 0) return
        val client = AcCoreServiceClient.getInstance()
        if (!client.isConnected) return

        val r = object : Runnable {
            override fun run() {
                // A Runnable that was replaced or cancelled exits without rescheduling.
                if (pollRunnable !== this || refCount.get() <= 0) return
                val client = AcCoreServiceClient.getInstance()
                if (!client.isConnected) {
                    cancelPoll()
                    return
                }
                // Example: with a display listener attached, a push 300 ms ago is inside the 500
                // ms window, so the tick skips the read but still reschedules.
                val sincePush = System.currentTimeMillis() - lastPushAtMs
                // The SDK-missing case is left out here; it changes only the spacing of ticks
                // through pollIntervalMs.
                val pollWindow = if (displayListeners.isNotEmpty()) DISPLAY_POLL_MS else POLL_MS
                if (lastPushAtMs == 0L || sincePush >= pollWindow) {
                    worker.execute { queryStatesIfIdle() }
                }
                if (pollRunnable === this && refCount.get() > 0) {
                    mainHandler.postDelayed(this, pollIntervalMs())
                }
            }
        }
        pollRunnable = r
        mainHandler.postDelayed(r, pollIntervalMs())
    }

    private fun queryStatesIfIdle() {
        // Only one read runs at a time; a tick that arrives during a read is dropped, not queued.
        if (!querying.compareAndSet(false, true)) return
        try {
            queryStates()
        } finally {
            querying.set(false)
        }
    }

    /**
     * removeCallbacks only removes the Runnable while it is still pending; a tick already running
     * stops at its own pollRunnable check.
     */
    private fun cancelPoll() {
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
    }

    /** A pushed gear, on the worker thread: published unless a newer reading came since. */
    @JvmStatic
    fun dispatchChange(gear: Int, epoch: Int) {
        // Only a known gear at the current epoch counts as a push for the poll window, so invalid
        // or stale pushes do not hold polling back.
        if (epoch == gearEpoch.get() && GearboxValues.isKnownGear(gear)) {
            lastPushAtMs = System.currentTimeMillis()
        }
        publishGear(gear, notifyListeners = true, epoch)
    }

    /** On the main thread; checked again there, so a release or disconnect after the post still suppresses it. */
    @JvmStatic
    fun dispatchGearChanged(epoch: Int, prev: Int, newGear: Int) {
        if (epoch != gearEpoch.get()) return
        for (l in gearListeners) l.onGearChanged(prev, newGear)
    }

    @JvmStatic
    fun notifyValueChanged(epoch: Int, prev: Int, newParkBrake: Int) {
        // Checked against sessionEpoch rather than gearEpoch, so gear pushes do not drop pending
        // park callbacks; only acquire and release do.
        if (epoch != sessionEpoch.get()) return
        for (l in parkListeners) l.onParkBrakeChanged(prev, newParkBrake)
    }

    private fun publishGear(newGear: Int, notifyListeners: Boolean, epoch: Int) {
        // Example: a read that captured epoch 7 is dropped if a push has since moved gearEpoch to
        // 8.
        if (epoch != gearEpoch.get()) return        // 会话已变，丢弃
        if (!GearboxValues.isKnownGear(newGear)) {
            keepLastGearOnMiss("读数无效")
            return
        }
        if (!gearBaselineReady) {
            lastGear = newGear
            displayGear = newGear
            gearBaselineReady = true
            Log.i(TAG, "gear baseline=$newGear")
            notifyDisplay()
            return
        }
        // A reading equal to both stored values changes nothing; when only displayGear differs,
        // the display is refreshed but gear listeners stay silent because prev equals newGear.
        if (newGear == lastGear && newGear == displayGear) return
        val prev = lastGear
        lastGear = newGear
        displayGear = newGear
        Log.i(TAG, "gear $prev -> $newGear")
        notifyDisplay()
        if (prev == newGear) return
        if (notifyListeners && gearListeners.isNotEmpty()) {
            // Posts an AcIntReader with the epoch, the previous and new gear, and 1; park changes
            // use 2.
            mainHandler.post(AcIntReader(epoch, prev, newGear, 1))
        }
    }

    private fun publishPark(newParkBrake: Int, notifyListeners: Boolean) {
        // Only 0 and 1 are accepted; -1 from a missing key, or any other value, leaves the state
        // untouched.
        if (newParkBrake != 1 && newParkBrake != 0) return
        if (!parkBaselineReady) {
            lastParkBrake = newParkBrake
            parkBaselineReady = true
            return
        }
        val prev = lastParkBrake
        if (newParkBrake == prev) return
        lastParkBrake = newParkBrake
        if (notifyListeners && parkListeners.isNotEmpty()) {
            // Taken when the change is posted, so a release before the main thread runs it leaves
            // this epoch stale.
            val epoch = sessionEpoch.get()
            mainHandler.post(AcIntReader(epoch, prev, newParkBrake, 2))
        }
    }

    /**
     * Reads the gear, then the park brake only if park listeners exist, each with a 2500 ms
     * timeout.
     */
    private fun queryStates() {
        val client = AcCoreServiceClient.getInstance()
        if (!client.isConnected) {
            keepLastGearOnMiss("通道断了")
            // Stops polling until a reconnect schedules it again.
            mainHandler.post { cancelPoll() }
            return
        }
        val epoch = gearEpoch.get()
        try {
            val gearResp = client.sendCommand("getCurrentGear", null, 2500L)
            // Drops the result if a push, acquire, release or disconnect bumped the epoch during
            // the call.
            if (epoch != gearEpoch.get()) return   // 读取途中会话已变
            val gd = if (gearResp.success) gearResp.data else null
            if (gd != null) {
                // A good read clears the SDK-missing flag, but the poll interval changes only at
                // the next schedulePoll.
                sdkMissing = false
                publishGear(gd.optInt("gear", -1), notifyListeners = true, epoch)
            } else {
                if (VehicleSdkGate.isMissing(gearResp.error)) noteSdkMissing()
                keepLastGearOnMiss("没读到")
            }
        } catch (t: Throwable) {
            if (epoch != gearEpoch.get()) return   // 读取途中会话已变
            Log.w(TAG, "query gear", t)
            if (VehicleSdkGate.isMissing(t) || VehicleSdkGate.isMissing(t.message)) noteSdkMissing()
            keepLastGearOnMiss("没读到")
        }
        // Park errors are only logged and never clear the gear display.
        if (parkListeners.isEmpty()) return
        try {
            val parkResp = client.sendCommand("getParkBrakeSwitch", null, 2500L)
            if (parkResp.success) {
                parkResp.data?.optInt("parkBrake", -1)?.let { publishPark(it, notifyListeners = true) }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "query park", t)
        }
    }

    /** 展示订阅：回调当前展示档位，-1 表示未知。 */
    interface DisplayListener {
        fun onGear(gear: Int)
    }

    fun interface GearListener {
        /** previous/current 为档位码。 */
        fun onGearChanged(previous: Int, current: Int)
    }

    fun interface ParkBrakeListener {
        /** previous/current 为驻车状态（1 或 0）。 */
        fun onParkBrakeChanged(previous: Int, current: Int)
    }

    /**
     * Only the change from 0 to 1 resets state and starts the bus; later calls only count and
     * refresh appContext.
     */
    fun acquire(context: Context) {
        appContext = context.applicationContext
        if (refCount.getAndIncrement() == 0) {
            gearBaselineReady = false
            parkBaselineReady = false
            lastGear = -1
            displayGear = -1
            lastParkBrake = -1
            sdkMissing = false
            loggedSdkMissing = false
            gearEpoch.incrementAndGet()
            sessionEpoch.incrementAndGet()
            if (coreListenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(coreListener)
            }
            worker.execute { bootstrapCore() }
            // Returns without starting a loop if the client is not yet connected;
            // onConnectionChanged(true) then starts it.
            schedulePoll()
            Log.i(TAG, "bus started")
        }
    }

    /** Floors at zero, so an unmatched release never drives the count negative. */
    @JvmStatic
    fun decrementCount(count: Int): Int = if (count > 0) count - 1 else 0

    fun release() {
        // Clamps at zero, so an extra release leaves the count at 0 and runs the teardown again.
        val n = refCount.updateAndGet { if (it > 0) it - 1 else 0 }
        if (n > 0) return
        cancelPoll()
        gearBaselineReady = false
        parkBaselineReady = false
        lastGear = -1
        displayGear = -1
        lastParkBrake = -1
        gearEpoch.incrementAndGet()   // 让在途的读数作废
        sessionEpoch.incrementAndGet()
        if (coreListenerRegistered.compareAndSet(true, false)) {
            CoreNotificationHub.removeListener(coreListener)
        }
        // Without a context, bootstrapCore returns at once until the next acquire.
        appContext = null
        Log.i(TAG, "bus stopped")
    }

    fun addDisplayListener(listener: DisplayListener) {
        val firstListener = displayListeners.isEmpty()
        // addIfAbsent registers a listener only once, but adding it again still posts the current
        // gear to it.
        displayListeners.addIfAbsent(listener)
        mainHandler.post {
            if (!displayListeners.contains(listener)) return@post
            // Sends displayGear as it is when the post runs, and skips listeners removed in the
            // meantime.
            listener.onGear(displayGear)
        }
        // 首个展示接入时按 DISPLAY_POLL_MS 重排轮询。
        if (firstListener && refCount.get() > 0) schedulePoll()
    }

    fun removeDisplayListener(listener: DisplayListener) {
        displayListeners.remove(listener)
        // 全撤时重排轮询，间隔回到 POLL_MS。
        if (displayListeners.isEmpty() && refCount.get() > 0) schedulePoll()
    }

    fun addGearListener(listener: GearListener) {
        gearListeners.addIfAbsent(listener)
    }

    fun removeGearListener(listener: GearListener) {
        gearListeners.remove(listener)
    }

    fun addParkBrakeListener(listener: ParkBrakeListener) {
        parkListeners.addIfAbsent(listener)
    }

    fun removeParkBrakeListener(listener: ParkBrakeListener) {
        parkListeners.remove(listener)
    }

    /**
     * Gives the shown gear, or -1 when it is unknown or the bus is stopped.
     */
    fun currentGear(): Int = displayGear

    /** 投递用入口（[GearboxTaskRunner] 0..5）：起总线、停轮询、空闲时补读。 */
    fun bootstrap() = bootstrapCore()

    fun stopPolling() = cancelPoll()

    fun queryIfIdle() = queryStatesIfIdle()

    internal fun invalidateOnDisconnect() = invalidateDisplay("通道断了", resetBaseline = true)

    internal fun queryNow() = queryStates()

    internal fun forwardPark(state: Int) = publishPark(state, notifyListeners = true)

}
