/*
 * Turns GPS fixes and a native traffic-light library's answers into DeviceInfo results for display
 * listeners. start checks location permission and initialises the native library, scheduling up to
 * five delayed retries on failure. Once the library is ready, it registers GPS updates on the main
 * looper and posts one task to a worker thread and one delayed task to the main thread. Every
 * result, whether built from a crossing or from a DisplayStatus, goes through dispatch. dispatch
 * delivers on the main thread and drops any result whose generation was bumped meanwhile by
 * publishState or stop. stop cancels tasks, unregisters location, destroys the native instance,
 * quits the worker and clears all state and flags.
 */
package app.trafficlight

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import app.boot.AppContextHolder
import app.dock.pip.DelayedTaskRunnable
import app.cynetor.PeriodicTask
import app.rentalor.TaskRunnable
import androidx.core.content.ContextCompat
import app.tasks.main.ConsumeTouchListener
import com.fenvevia.qiangu.launcher.R
import com.xlsyn.light.LightHandler
import com.xlsyn.light.NativeUtils
import com.xlsyn.light.bean.CrossTli
import com.xlsyn.light.bean.LightInfoResult
import com.xlsyn.light.bean.LightPhase
import java.util.concurrent.CopyOnWriteArrayList

object TrafficLightManager {

    private const val TAG = "TrafficLightMon"
    const val LOCATION_TYPE_GPS = "gps"
    /**
     * GPS updates are requested at most once per this interval; with MIN_DIST_M at zero, movement
     * never holds an update back.
     */
    private const val MIN_TIME_MS = 1000L
    private const val MIN_DIST_M = 0.0f
    private const val SEED_RETRY_MS = 1000L
    /**
     * At most this many retries are scheduled, each NATIVE_RETRY_DELAY_MS after a failed init, so
     * five retries add 15 s of delays.
     */
    private const val NATIVE_RETRY_MAX = 5
    private const val NATIVE_RETRY_DELAY_MS = 3000L

    /**
     * Created lazily by ensureWorker; stop nulls the handler and quits the thread, so the next
     * start builds a fresh pair.
     */
    var workerThread: HandlerThread? = null
    var workerHandler: Handler? = null
    @Volatile
    var appContext: Context? = null
    /**
     * Task posted on the worker by scheduleSeed; cancelPending removes it from both handlers.
     */
    var pendingTask: Runnable? = null
    var seedTask: Runnable? = null
    var locationManager: LocationManager? = null
    /**
     * Delayed main-thread task set after a failed init; retryCount counts how many were scheduled
     * in the current round.
     */
    var retryTask: Runnable? = null
    var retryCount = 0
    /**
     * True only after nativeInit returned true; stopSdk and stop clear it before calling
     * nativeDestroy.
     */
    @Volatile var nativeReady = false

    /**
     * Copy-on-write, so dispatch iterates a snapshot even if listeners are added or removed during
     * delivery.
     */
    val listeners = CopyOnWriteArrayList<DisplayListener>()

    /** A listener told of every published result, on the main thread. */
    interface DisplayListener : (DeviceInfo) -> Unit {
        // Implementations supply only this; invoke and onInfo forward to it, which lets dispatch
        // call a listener as a function.
        fun onResultChanged(info: DeviceInfo?)

        override fun invoke(info: DeviceInfo) = onResultChanged(info)

        fun onInfo(info: DeviceInfo) = onResultChanged(info)
    }

    fun addDisplayListener(listener: DisplayListener) {
        // A listener added twice is kept once, so it is notified once per result.
        listeners.addIfAbsent(listener)
    }

    fun removeDisplayListener(listener: DisplayListener) {
        listeners.remove(listener)
    }

    /**
     * Written by dispatch on the main thread, and only for results that passed the generation
     * check.
     */
    var lastResult: DeviceInfo? = null
    /**
     * New copy of the crossing behind the latest built result; null whenever the result comes from
     * a status.
     */
    @Volatile var lastCross: CrossTli? = null
    @Volatile var dataReady = false
    /**
     * When set, replaces the crossing's inAngle in every built result.
     */
    @Volatile var angleOverride: Int? = null
    /**
     * Stored in DeviceInfo.stateVersion; publishState and stop increment it so dispatches queued
     * earlier are dropped.
     */
    var generation: Int
        get() = DeviceInfo.stateVersion
        set(value) { DeviceInfo.stateVersion = value }

    /**
     * Latches that let each kind of failure be noted once; stop clears all of them.
     */
    var errorReported = false
    var gpsWarned = false
    var noDataWarned = false
    var nativeFailWarned = false
    var permissionWarned = false
    var gpsDisabledWarned = false
    var retryExhausted = false

    /**
     * A single instance, so removeUpdates unregisters exactly the listener that
     * requestLocationUpdates registered.
     */
    val locationListener = TrafficLocationListener()

    val mainHandler = Handler(Looper.getMainLooper())

    /** True once a GPS fix arrived in this session. */
    @Volatile var hasLocation = false

    // The 1 s sampler (DelayedTaskRunnable kind 17) names these by its own words.
    val activeSampler: Runnable? get() = pendingTask
    /**
     * running, lastInfo and errorLogged only read or write nativeReady, lastResult and
     * errorReported.
     */
    val running: Boolean get() = nativeReady
    var lastInfo: DeviceInfo?
        get() = lastResult
        set(value) { lastResult = value }
    var errorLogged: Boolean
        get() = errorReported
        set(value) { errorReported = value }

    fun publish(info: DeviceInfo) = dispatch(info)

    fun setStatus(status: DisplayStatus) = publishState(status)

    fun parseLightInfo(result: LightInfoResult?): DeviceInfo = convertResult(result)

    fun stopLocationUpdates() = removeLocationUpdates()

    /**
     * Unlike stop, this leaves location updates, posted tasks, the worker thread and the
     * generation untouched. Any exception from nativeDestroy is swallowed.
     */
    fun stopSdk() {
        if (!nativeReady) return
        nativeReady = false
        try {
            LightHandler.getInstance().nativeDestroy()
        } catch (e: Throwable) {}
    }

    /**
     * Does not bump the generation, so a dispatch already queued still delivers and sets
     * lastResult again.
     */
    fun resetState() {
        lastResult = null
        lastCross = null
        dataReady = false
        hasLocation = false
    }

    fun dispatch(d: DeviceInfo) {
        // Captured at call time. For example, a worker call captures 4; stop then makes it 5, so
        // the posted action sees 4 != 5 and returns.
        val gen = generation
        val action = Runnable {
            // Results from a previous session are ignored.
            if (gen != generation) return@Runnable
            lastResult = d
            listeners.forEach { it(d) }
        }
        // On the main thread the action runs at once, so the generation check always passes there.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run()
        else mainHandler.post(action)
    }

    fun publishState(status: DisplayStatus) {
        // Bumped before dispatching, so worker results still queued are discarded and only this
        // status result survives.
        generation++
        lastCross = null
        dataReady = false
        dispatch(DeviceInfoFactory.resultFor(status))
    }

    fun ensureWorker() {
        // Idempotent: a second call while a worker exists does nothing.
        if (workerHandler != null) return
        val thread = HandlerThread("TrafficLightSdk").also { it.start() }
        workerThread = thread
        workerHandler = Handler(thread.looper)
    }

    fun cancelRetry() {
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
    }

    fun cancelPending() {
        pendingTask?.let {
            workerHandler?.removeCallbacks(it)
            mainHandler.removeCallbacks(it)
        }
        pendingTask = null
    }

    fun cancelSeed() {
        seedTask?.let { mainHandler.removeCallbacks(it) }
        seedTask = null
    }


    /**
     * A null result maps to SDK_ERROR. Otherwise only the first crossing is tried, and if it
     * yields no result, result.status picks the status. Every path that returns a status clears
     * lastCross.
     */
    fun convertResult(result: LightInfoResult?): DeviceInfo {
        if (result == null) {
            lastCross = null
            return DeviceInfoFactory.resultFor(DisplayStatus.SDK_ERROR)
        }
        val tli = result.crossTlis?.firstOrNull()
        val built = if (tli != null) buildResult(tli) else null
        if (built != null) {
            // Builds new CrossTli and LightPhase objects; tli is non-null here because built is
            // only non-null when tli was. Null phase entries stay null.
            lastCross = CrossTli().apply {
                dist = tli!!.dist
                inAngle = tli.inAngle
                lat = tli.lat
                lon = tli.lon
                lightType = tli.lightType
                guidelane = tli.guidelane
                phases = tli.phases?.map { src ->
                    src?.let {
                        LightPhase().apply {
                            curEndTime = it.curEndTime
                            curState = it.curState
                            flowDir = it.flowDir
                            nextEndTime = it.nextEndTime
                            nextState = it.nextState
                        }
                    }
                }?.toTypedArray()
            }
            return built
        }
        lastCross = null
        // For example, status 6 gives NO_NETWORK and status 8 gives GPS_MATCH; 0 and any unlisted
        // code such as 1 give NO_DATA.
        return when (result.status) {
            0 -> DeviceInfoFactory.resultFor(DisplayStatus.NO_DATA)
            2,
            3,
            4,
            5,
            7,
            9,
            10 -> DeviceInfoFactory.resultFor(DisplayStatus.SDK_ERROR)
            6 -> DeviceInfoFactory.resultFor(DisplayStatus.NO_NETWORK)
            8 -> DeviceInfoFactory.resultFor(DisplayStatus.GPS_MATCH)
            else -> DeviceInfoFactory.resultFor(DisplayStatus.NO_DATA)
        }
    }

    fun buildResult(cross: CrossTli): DeviceInfo? {
        // Rejects a crossing with both coordinates zero, a lightType of zero or below, no phases,
        // a null or zero-flowDir first phase, or no phase with both flowDir and curState non-zero.
        if (cross.lon == 0 && cross.lat == 0) return null
        if (cross.lightType <= 0) return null
        val phases = cross.phases
        if (phases.isNullOrEmpty()) return null
        val first = phases[0]
        if (first == null || first.flowDir == 0) return null
        if (phases.none { it != null && it.flowDir != 0 && it.curState != 0 }) return null
        // Without a context the labels cannot be read, so no result is built.
        val ctx = appContext ?: return null
        val res = AppContextHolder.wrap(ctx)
        val nowMs = System.currentTimeMillis()
        // Phases with zero flowDir or curState are skipped. The state comes from readState when it
        // returns a value and falls back to curState otherwise.
        val mappedPhases = cross.phases?.mapNotNull { p ->
            if (p == null) return@mapNotNull null
            if (p.flowDir == 0 || p.curState == 0) return@mapNotNull null
            val counted = DeviceInfoFactory.readState(p, nowMs)
            val state = counted?.state ?: p.curState
            val dur = DeviceInfoFactory.remainingMillis(p, nowMs)
            val current = DeviceInfoFactory.readState(p, nowMs)
            // While remainMillis is above zero, the count is the remainingMillis value as text.
            // Otherwise it is a word for the state: 1 green, 2 red, 3 or 4 yellow, anything else
            // empty. For example, remainMillis 0 with state 2 gives the red string.
            val count = when {
                current == null -> ""
                current.remainMillis > 0L -> DeviceInfoFactory.remainingMillis(p, nowMs).toString()
                current.state == 1 -> res.getString(R.string.traffic_light_green)
                current.state == 2 -> res.getString(R.string.traffic_light_red)
                current.state == 3 ||
                    current.state == 4 -> res.getString(R.string.traffic_light_yellow)
                else -> ""
            }
            TrafficLightPhase(count, p.flowDir, state, dur)
        } ?: emptyList()
        // Returning null makes convertResult fall back to the status mapping.
        if (mappedPhases.isEmpty()) return null
        // The override wins; otherwise inAngle is used only if it is in 0..359. For example, an
        // inAngle of 365 with no override gives -1.
        val angle = angleOverride ?: cross.inAngle.takeIf { it in 0..359 } ?: -1
        return DeviceInfo(cross.dist, mappedPhases, true, DisplayStatus.NONE, angle)
    }

    /**
     * Any throwable from startup cancels all three posted tasks and publishes SDK_ERROR, which
     * also bumps the generation.
     */
    fun start(context: Context) {
        try {
            startInternal(context)
        } catch (e: Throwable) {
            if (!errorReported) {
                errorReported = true
            }
            cancelRetry()
            cancelPending()
            cancelSeed()
            publishState(DisplayStatus.SDK_ERROR)
        }
    }

    fun startInternal(context: Context) {
        // Stored first because buildResult and the last-known-location seed need it.
        appContext = context.applicationContext
        // Without fine location permission, everything including location updates is torn down,
        // and the display shows WAITING_GPS.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "start: location permission missing")
            if (!permissionWarned) {
                permissionWarned = true
            }
            cancelRetry()
            cancelPending()
            cancelSeed()
            removeLocationUpdates()
            publishState(DisplayStatus.WAITING_GPS)
            return
        }
        permissionWarned = false
        // When already running with a location manager: a disabled GPS provider shows WAITING_GPS,
        // and both tasks already present means there is nothing to do. Any other case falls
        // through and restarts location and the tasks.
        if (nativeReady && appContext != null) {
            val manager = locationManager
            if (manager != null) {
                if (!manager.isProviderEnabled(LOCATION_TYPE_GPS)) {
                    cancelPending()
                    cancelSeed()
                    publishState(DisplayStatus.WAITING_GPS)
                    return
                }
                if (pendingTask != null && seedTask != null) return
            }
        }
        // Once retries are exhausted and none is pending, a new start call resets the counters, so
        // a fresh round of five retries can begin.
        if (!nativeReady && retryCount >= NATIVE_RETRY_MAX && retryTask == null) {
            retryCount = 0
            retryExhausted = false
            nativeFailWarned = false
        }
        if (!nativeReady) {
            try {
                // Numeric device ids are used as is, others fall back to a non-negative hash.
                val deviceId = NativeUtils.getDeviceUid(context.applicationContext).orEmpty().let { raw ->
                    raw.toLongOrNull() ?: (raw.hashCode().toLong() and 0x7fff_ffff_ffff_ffffL)
                }
                nativeReady = LightHandler.getInstance().nativeInit(
                    "YOUR_LIGHT_SDK_APP_KEY",
                    deviceId,
                    1,
                    2000,
                    "",
                )
                Log.i(TAG, "nativeInit ok=$nativeReady deviceId=$deviceId")
                if (!nativeReady && !nativeFailWarned) {
                    nativeFailWarned = true
                }
            } catch (e: Throwable) {
                Log.e(TAG, "nativeInit failed: ${e.message}")
                nativeReady = false
            }
            // The SDK_ERROR result is dispatched without bumping the generation. For example, with
            // retryCount at 4 it becomes 5 and one more retry is posted; the next failure only
            // logs exhaustion, once.
            if (!nativeReady) {
                dispatch(DeviceInfoFactory.resultFor(DisplayStatus.SDK_ERROR))
                if (retryCount >= NATIVE_RETRY_MAX) {
                    if (!retryExhausted) {
                        retryExhausted = true
                        Log.w(TAG, "nativeInit retry exhausted ($NATIVE_RETRY_MAX)")
                    }
                } else {
                    cancelRetry()
                    retryCount++
                    retryTask = TaskRunnable(retryCount, 10, false)
                    mainHandler.postDelayed(retryTask!!, NATIVE_RETRY_DELAY_MS)
                }
                return
            }
        }
        // Success ends the retry round, then starts location updates before scheduling the tasks,
        // because scheduleSeed needs locationManager set.
        cancelRetry()
        retryCount = 0
        startLocationUpdates(context.applicationContext)
        scheduleSeed()
    }

    /**
     * Checks permission again, because this is also callable directly.
     */
    fun startLocationUpdates(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "startLocation: permission missing")
            cancelPending()
            cancelSeed()
            publishState(DisplayStatus.WAITING_GPS)
            return
        }
        // Unregisters first, so the listener is never registered twice.
        removeLocationUpdates()
        ensureWorker()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        locationManager = manager
        // A disabled provider still falls through to requestLocationUpdates below, so fixes arrive
        // if GPS is turned on later.
        if (!manager.isProviderEnabled(LOCATION_TYPE_GPS)) {
            Log.w(TAG, "GPS provider disabled")
            if (!gpsDisabledWarned) {
                gpsDisabledWarned = true
            }
            publishState(DisplayStatus.WAITING_GPS)
        } else {
            gpsDisabledWarned = false
            runCatching { manager.getLastKnownLocation(LOCATION_TYPE_GPS) }
                .getOrNull()
                ?.let {
                    Log.i(TAG, "seed location from $LOCATION_TYPE_GPS")
                    // The last known fix is handed to the worker only when the native library is
                    // ready.
                    if (appContext != null && nativeReady) {
                        ensureWorker()
                        workerHandler?.post(ConsumeTouchListener(it, false, 5))
                    }
                }
        }
        runCatching {
            // Fixes are delivered on the main looper; a failure here is only logged.
            manager.requestLocationUpdates(LOCATION_TYPE_GPS, MIN_TIME_MS, MIN_DIST_M, locationListener, Looper.getMainLooper())
            Log.i(TAG, "location listening: $LOCATION_TYPE_GPS")
        }.onFailure {
            Log.e(TAG, "requestLocationUpdates $LOCATION_TYPE_GPS failed: ${it.message}")
        }
    }

    fun scheduleSeed() {
        // Returns when locationManager is null or GPS is off, so nothing is posted before
        // startLocationUpdates has run.
        if (locationManager?.isProviderEnabled(LOCATION_TYPE_GPS) != true) return
        cancelPending()
        ensureWorker()
        workerHandler?.let { handler ->
            val t = DelayedTaskRunnable(17, handler)
            pendingTask = t
            handler.post(t)
        }
        // Any earlier seed task is removed before the new one is posted.
        cancelSeed()
        val seed = PeriodicTask(3)
        seedTask = seed
        mainHandler.postDelayed(seed, SEED_RETRY_MS)
    }

    fun stop() {
        // Bumped first, so any dispatch still queued is dropped, including one posted by the
        // worker while it shuts down.
        generation++
        cancelRetry()
        retryCount = 0
        cancelPending()
        cancelSeed()
        removeLocationUpdates()
        if (nativeReady) {
            nativeReady = false
            try {
                LightHandler.getInstance().nativeDestroy()
            } catch (e: Throwable) {}
        }
        // Nulled before quitSafely, so ensureWorker creates a new thread next time. quitSafely
        // lets messages that are already due finish.
        workerHandler = null
        workerThread?.quitSafely()
        workerThread = null
        appContext = null
        lastResult = null
        lastCross = null
        dataReady = false
        hasLocation = false
        angleOverride = null
        errorReported = false
        gpsWarned = false
        noDataWarned = false
        nativeFailWarned = false
        permissionWarned = false
        gpsDisabledWarned = false
        retryExhausted = false
    }

    /**
     * Errors from removeUpdates are swallowed. Nulling locationManager makes scheduleSeed return
     * early and startInternal skip its already-running checks.
     */
    fun removeLocationUpdates() {
        try { locationManager?.removeUpdates(locationListener) } catch (_: Throwable) {}
        locationManager = null
    }
}
