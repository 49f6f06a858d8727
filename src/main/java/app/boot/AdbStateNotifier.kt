package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.callback.ResultCallback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * State of the local ADB channel to the head unit's own adbd (127.0.0.1), with the one worker that
 * runs ADB work in order. Listeners hear every state change. The persisted "local_adb_authorized"
 * flag survives restarts; [connected] and [gateOpen] describe the live channel, which [checkLink]
 * and [requestAuthorization] test through the app's ADB client ([AdbExecutor]).
 */
object AdbStateNotifier {

    private const val TAG = "LocalAdb"

    /** The user authorized local ADB (live flag; the persisted one is "local_adb_authorized"). */
    @JvmField val authorized = AtomicBoolean(false)

    /** The channel to adbd is connected. */
    @JvmField val connected = AtomicBoolean(false)

    /** Authorized and connected: ADB work may run. */
    @JvmField val gateOpen = AtomicBoolean(false)

    /** Local ADB is switched on in the settings. */
    @JvmField val enabled = AtomicBoolean(false)

    /** A status banner about local ADB is shown. */
    @JvmField val active = AtomicBoolean(false)

    /** The worker is running a job; policy writes are re-posted behind it. */
    @JvmField val busy = AtomicBoolean(false)

    /** Set while a caller holds the channel for a blocking sequence. */
    @JvmField val blockingFlag = AtomicBoolean(false)

    /** True for the whole of one ADB work session. */
    @JvmField val workerActive = AtomicBoolean(false)

    /** Paused while the vehicle sleeps; wake clears it through [ensureConnected]. */
    @JvmField val paused = AtomicBoolean(false)

    @JvmField val listeners = CopyOnWriteArrayList<Runnable>()

    private val generation = AtomicInteger(0)
    private val sessionGeneration = AtomicInteger(0)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor(BootThreadFactory(7))

    @Volatile private var lastReport: String? = null
    @Volatile private var appContext: Context? = null

    fun addListener(listener: Runnable) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Runnable) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        for (listener in listeners) mainHandler.post(listener)
    }

    private fun updateGate() {
        val open = authorized.get() && connected.get() && !paused.get()
        if (gateOpen.getAndSet(open) != open) notifyListeners()
    }

    /** Runs [task] on the ADB worker, in order behind earlier work. */
    fun post(task: Runnable) {
        worker.execute {
            busy.set(true)
            try {
                task.run()
            } catch (t: Throwable) {
                Log.w(TAG, "adb task failed", t)
            } finally {
                busy.set(false)
            }
        }
    }

    /** Same for a task written as a function. */
    fun post(task: () -> Any?) = post(Runnable { task() })

    fun dispatch(task: Runnable) = post(task)

    /** Re-reads the persisted authorization and settings switch. */
    fun refresh(context: Context) {
        appContext = context.applicationContext
        val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        authorized.set(prefs.getBoolean("local_adb_authorized", false))
        enabled.set(prefs.getBoolean("local_adb_enabled", authorized.get()))
        updateGate()
    }

    /** Wake: the pause ends and the persisted state is read again. */
    fun ensureConnected(context: Context) {
        paused.set(false)
        refresh(context)
        checkLink()
    }

    /** The channel answers a command, signed in with the app's key (adbd offers or accepts it). */
    private fun linkAnswers(): Boolean {
        val context = appContext ?: return false
        return AdbExecutor.execute(AdbKeyProvider.get(), 2_000L, 5_000L, context.filesDir, listOf("true")).isSuccess
    }

    private fun setConnected(live: Boolean) {
        val changed = connected.getAndSet(live) != live
        updateGate()
        if (changed) notifyListeners()
    }

    /** Once authorized, tests the live channel on the worker; listeners hear when it went up or down. */
    fun checkLink() {
        if (!authorized.get() || paused.get()) return
        post(Runnable { setConnected(linkAnswers()) })
    }

    fun pauseForVehicleSleep() {
        paused.set(true)
        updateGate()
    }

    /** An ADB client reached adbd: the channel counts as connected and authorized. */
    fun notifyAdbReady(context: Context) {
        connected.set(true)
        authorized.set(true)
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("local_adb_authorized", true).apply()
        updateGate()
    }

    /** Records why a boot step could not use the channel; repeats of one reason log once. */
    fun report(reason: String) {
        if (lastReport == reason) return
        lastReport = reason
        Log.i(TAG, "report: $reason gate=${gateOpen.get()} authorized=${authorized.get()}")
        notifyListeners()
    }

    fun setCoreCold(reason: String) {
        Log.i(TAG, "core cold: $reason")
        report("core-cold")
    }

    /** The shell is up: the state is refreshed so a pending force-stop decision sees it. */
    fun setStateForcStop(context: Context) {
        refresh(context)
    }

    /** Starts a new generation of ADB work; older sessions see they were superseded. */
    fun prepare(newGeneration: Int) {
        generation.set(newGeneration)
    }

    fun enterSession(sessionId: Int) {
        sessionGeneration.set(sessionId)
    }

    /**
     * Asks for local ADB authorization: connects to the local adbd with the app's key. Accepted,
     * the channel is connected and the persisted flag is stored; the answer is that outcome.
     */
    fun requestAuthorization(kind: Int, callback: ResultCallback?) {
        post(Runnable {
            val ok = linkAnswers()
            if (ok) {
                authorized.set(true)
                appContext?.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean("local_adb_authorized", true)?.apply()
            }
            setConnected(ok)
            Log.i(TAG, "requestAuthorization kind=$kind ok=$ok")
            mainHandler.post { callback?.invoke(ok) }
        })
    }
}
