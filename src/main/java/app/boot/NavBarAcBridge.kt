/*
 * Keeps a cached copy of the vehicle's AC state, keeps a connection to the AC core service alive,
 * pushes state changes to registered UI listeners and carries out AC writes once the channel and a
 * power reading are available. attachListener starts the engine, which queues a BootReadyTask on
 * the single-thread executor, and brings up a live connection; reads are posted to the main
 * handler as readTask, and pushed snapshots land in applySnapshot or handlePowerState. Those
 * update the volatile cache fields, and publishStateIfChanged compares them with the
 * last-published fields so listeners are only called on a real change. Writes go through
 * set*WhenReady loops that retry every 700 ms with a falling retry count, check an optional
 * ThemeCallback gate, then call prepareWrite and a NavBarAcWrite method with a WriteResultHandler.
 * prepareWrite refuses every write until appContext has been set by attachListener, setCompressor
 * or startEngine.
 */
package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.callback.ResultCallback
import app.dispatch.MathUtils
import app.launcher.ui.ActionRunnable
import app.localmusic.BooleanStateRunnable
import app.music.IntCallbackTask
import app.music.StartupTask
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import com.fenvevia.qiangu.launcher.ac.BydPermissionHelper
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.ac.nav.AcDesktopDebugLog
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCompressor
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcControlMode
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCycle
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcDefrost
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcStateApply
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcVentilation
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcWrite
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcZone
import com.fenvevia.qiangu.launcher.vehicle.NotificationTask
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registers itself with CoreNotificationHub at most once, whether attachListener or startEngine
 * gets there first, guarded by listenerRegistered.
 */
object NavBarAcBridge : AcCoreServiceClient.Listener {

        /**
         * Every delayed step goes through this handler: retry loops, connect polls, reads, idle
         * shutdown and listener callbacks made from background threads.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * A single thread means BootReadyTask runs queued by startEngine and ensureLiveConnection
         * execute one after another, never in parallel.
         */
        val commandExecutor = Executors.newSingleThreadExecutor(BootThreadFactory(3))
        val pendingBootFlag = AtomicBoolean(false)
        val bootCounter = AtomicInteger(0)

        /**
         * The property getter would compile to getClient(), which clashes with the explicit
         * getClient() below, so it is given a different JVM name.
         */
        @get:JvmName("clientInstance")
        val client: AcCoreServiceClient
            get() = AcCoreServiceClient.getInstance()

        fun getClient(): AcCoreServiceClient = client

        /**
         * Set only by the compare-and-set in startEngine; reads, connect polls and
         * resyncCachedState do nothing while it is false.
         */
        val engineRunning = AtomicBoolean(false)
        val listenerRegistered = AtomicBoolean(false)
        /**
         * Copy-on-write lets listeners be added or removed during a publish; addIfAbsent keeps a
         * listener from being registered twice, and an empty list makes every notify method return
         * early.
         */
        val stateListeners = CopyOnWriteArrayList<AcStateListener>()

        val engineRestartCount = AtomicInteger(0)

        /** 最后一个监听器移除 45 秒后执行。 */
        val idleShutdownTask = NavBarActionTask(28)

        /**
         * Posted by scheduleConnectPoll, either at once or after a delay; it is removed before
         * each post so at most one poll is pending.
         */
        val connectPollTask = BridgeTask(0)

        /**
         * Posted at once for the sources attach, connect and retry-empty, otherwise after 400 ms;
         * it is removed before each post so only one read is pending.
         */
        val readTask = BridgeTask(1)

        /**
         * Removed whenever a snapshot is applied or the data becomes ready.
         */
        val powerOffTask = BridgeTask(2)

        /**
         * Null until attachListener, setCompressor or startEngine runs; prepareWrite returns false
         * and refreshIfConnected does nothing while it is null.
         */
        @Volatile var appContext: Context? = null
        /**
         * These two hold the values last sent by notifyConnectionState, which only notifies when
         * either of them differs from the live value.
         */
        @Volatile var lastConnected = false
        @Volatile var lastUiReady = false
        @Volatile var acPowerOn = false

        /**
         * Not volatile. resetConnectBringUp sets it back to 0, and scheduleConnectPoll uses it to
         * choose a 3 s or 6 s poll delay.
         */
        var connectTries = 0

        /**
         * While true, scheduleConnectPoll posts nothing; only resetConnectBringUp clears it.
         */
        @Volatile var connectGaveUp = false

        /**
         * -1 means no reading yet; adjustTemp and adjustPassengerTemp pass these through
         * NavBarAcStateApply.isValidTemp before using them as a base.
         */
        @Volatile var cachedTemp = -1
        @Volatile var cachedPassengerTemp = -1
        @Volatile var windLevel = 0
        /**
         * Remembers the last wind level seen while the AC was on, so adjustWind and
         * publishStateIfChanged still have a level after windLevel drops to 0.
         */
        @Volatile var lastNonZeroWind = 0
        /**
         * Becomes true once a power reading arrives; prepareWrite blocks every write until it is
         * true.
         */
        @Volatile var acDataReady = false
        /**
         * After a power-off push, applySnapshot treats a reported power-on as off until this time,
         * 1.5 s later.
         */
        @Volatile var powerSettleUntil = 0L
        /**
         * The earliest time at which writePower will send again; each accepted power write sets it
         * to 700 ms ahead.
         */
        @Volatile var lastPowerWriteTime = 0L
        /**
         * The raw codes below are checked through the NavBarAc* helpers; those starting at -1 have
         * no reading until a snapshot fills them.
         */
        @Volatile var cachedCompressor = -1
        @Volatile var cachedWindMode = 0
        @Volatile var cachedCycle = 1
        @Volatile var cachedZoneMode = 0
        @Volatile var cachedFrontDefrost = -1
        @Volatile var cachedRearDefrost = -1
        @Volatile var cachedVentilation = -1
        @Volatile var cachedControlMode = -1
        /**
         * cachedCycle and cachedVentilation start at values that could be real readings, so these
         * flags record whether a snapshot has actually carried the field; the cycle and
         * ventilation write paths test them.
         */
        @Volatile var cycleKnown = false
        @Volatile var ventilationKnown = false
        /**
         * The last state sent to listeners, together with the cached*On flags below;
         * resyncCachedState sets them to mismatching values to force a new publish.
         */
        @Volatile var lastPublishedPowerOn = false
        @Volatile var lastPublishedTemp = Int.MIN_VALUE
        @Volatile var lastPublishedPassengerTemp = Int.MIN_VALUE
        @Volatile var lastPublishedWind = 0
        @Volatile var lastPublishedWindMode = -1
        @Volatile var cachedCompressorOn = false
        @Volatile var cachedCycleInternal = false
        @Volatile var cachedZoneDual = false
        @Volatile var cachedFrontDefrostOn = false
        @Volatile var cachedRearDefrostOn = false
        @Volatile var cachedVentilationOn = false
        @Volatile var cachedAutoMode = false
        @Volatile var lastPublishedDataReady = false
        /**
         * Records the source name of the most recent read that refreshState actually requested.
         */
        @Volatile var lastReadSource: String? = null
        /**
         * Changed through setLiveConnecting; while it is true ensureLiveConnection queues no
         * further BootReadyTask.
         */
        @Volatile var liveConnecting = false

        /**
         * Without vehicle control the method sets the connection and data-ready markers, sends
         * both notifications and returns without registering, starting the engine or connecting.
         */
        fun attachListener(context: Context, stateListener: AcStateListener) {
            appContext = context.applicationContext
            stateListeners.addIfAbsent(stateListener)
            if (!VehicleControlGate.isApplied(context)) {
                Log.d("NavBarAcBridge", "attach: vehicle control not applied, UI-only")
                lastConnected = true
                lastPublishedDataReady = true
                notifyConnectionState()
                notifyDataReadyState()
                return
            }
            if (listenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(this)
            }
            if (!engineRunning.get()) {
                startEngine(context)
            }
            ensureLiveConnection(context.applicationContext)

            // Inverting the stored last values makes the comparisons in notifyConnectionState and
            // notifyDataReadyState fail, so a newly attached listener gets both current values at
            // once.
            lastConnected = !isConnected()
            lastUiReady = !isUiReady()
            lastPublishedDataReady = !acDataReady
            publishStateIfChanged()
            notifyConnectionState()
            notifyDataReadyState()
        }

        /**
         * When the last listener leaves, any pending shutdown is removed before a new one is
         * posted, so repeated removals leave one shutdown 45 s after the latest.
         */
        fun removeStateListener(stateListener: AcStateListener) {
            stateListeners.remove(stateListener)
            if (stateListeners.isEmpty()) {
                mainHandler.removeCallbacks(idleShutdownTask)
                if (stateListeners.isEmpty() && engineRunning.get()) {
                    mainHandler.postDelayed(idleShutdownTask, 45_000L)
                }
            }
        }

        /** 引擎已启动且核心通道已连接。 */
        fun isConnected(): Boolean = engineRunning.get() && client.isConnected

        /**
         * 已有 power 读数时为 false；否则车控已就绪/已开通，或引擎运行中且通道正在连接或已连接时为 true。
         */
        fun isUiReady(): Boolean {
            // A power reading makes this false even if the gate or the connection would otherwise
            // make it true.
            if (acDataReady) return false
            val ctx = appContext
            if (ctx != null) {
                if (VehicleControlGate.ready) return true
                if (VehicleControlGate.isApplied(ctx)) return true
            }
            if (!engineRunning.get()) return false
            return liveConnecting || client.isConnected
        }

        /** AC actions run through the UI's action runner (ActionRunnable kind 21). */
        @JvmField val applyCounter = java.util.concurrent.atomic.AtomicInteger(0)

        /** After an action the AC state is read again shortly, so the block shows its result. */
        fun scheduleUpdate() = scheduleDelayedRead()

        /**
         * With a live channel and core binder a read is scheduled; otherwise the connection is
         * brought up, and nothing happens before appContext is known.
         */
        fun refreshIfConnected() {
            val ctx = appContext ?: return
            if (client.isConnected && AcCoreServiceLauncher.isCoreBinderAvailable()) refreshState("refresh")
            else ensureLiveConnection(ctx)
        }

        /**
         * Stores the context and starts the engine before posting, so by the time the posted
         * action runs, prepareWrite has a context to use.
         */
        fun setCompressor(context: Context, on: Boolean, gate: ThemeCallback? = null) {
            val reason = if (on) "compOn" else "compOff"
            appContext = context.applicationContext
            startEngine(context)
            mainHandler.post(
                ThemeActionRunnable(if (on) 1 else 0, 0, context, reason, gate)
            )
        }

        /**
         * The target is the cached value plus delta, e.g. cachedTemp 22 and delta -1 asks for 21;
         * writeTemperature drops it if it is not ready or the target fails isValidTemp, and the
         * result is ignored.
         */
        fun adjustTemp(delta: Int) {
            if (!NavBarAcStateApply.isValidTemp(cachedTemp)) return
            val target = cachedTemp + delta
            if (writeTemperature(target)) return
        }

        /**
         * Both the current and the target passenger temperature must pass isValidTemp; if the
         * write throws, a read is scheduled so the cache is refreshed from the vehicle.
         */
        fun adjustPassengerTemp(delta: Int) {
            if (!prepareWrite()) return
            if (!NavBarAcStateApply.isValidTemp(cachedPassengerTemp)) return
            val target = cachedPassengerTemp + delta
            if (!NavBarAcStateApply.isValidTemp(target)) return
            try {
                NavBarAcWrite.writeSetPassengerTemperature(
                    client,
                    target,
                    WriteResultHandler(WriteCallbackFactory(target, 0))
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(passengerTemp)", e)
                refreshState("write:passengerTemp")
            }
        }

        /**
         * Needs a power reading and power on. The base is the current level or, if that is 0, the
         * last non-zero one: windLevel 0, lastNonZeroWind 3, delta +1 asks for 4; with no known
         * level it does nothing.
         */
        fun adjustWind(delta: Int) {
            if (!acDataReady || !acPowerOn) return
            val base = when {
                windLevel >= 1 -> windLevel
                lastNonZeroWind >= 1 -> lastNonZeroWind
                else -> return
            }
            val target = base + delta
            if (writeWindLevel(target)) return
        }

        /**
         * Each call either finishes or posts itself again after 700 ms with retry - 1, so retry 3
         * allows up to three waits (about 2.1 s) before the final attempt at retry 0.
         */
        fun setCycleWhenReady(
            mode: Int,
            retry: Int,
            context: Context,
            reason: String,
            gate: ThemeCallback? = null,
        ) {
            // Final attempt: with no cycle reading it writes once with force if the channel is up
            // and power data exists; with a reading it writes only if the mode differs, otherwise
            // it logs and stops.
            if (retry <= 0) {
                if (gate?.isOpen() == false) return
                if (!cycleKnown) {
                    if (client.isConnected && acDataReady && prepareWrite()) {
                        Log.i("NavBarAcBridge", "$reason: no cycle reading, write anyway")
                        writeCycleMode(mode, force = true)
                        return
                    }
                } else if (cachedCycle == mode) {
                    Log.i("NavBarAcBridge", "$reason: already at target (late read)")
                    return
                } else if (prepareWrite()) {
                    writeCycleMode(mode, force = false)
                    return
                }
                Log.w("NavBarAcBridge", "$reason: not ready")
                return
            }
            // The gate is checked first; an undecided gate makes runIfGateOpen schedule the retry
            // itself, so this call just returns.
            if (!runIfGateOpen(gate, reason, retry) { next ->
                    setCycleWhenReady(mode, next, context, reason, gate)
                }) return
            // Waits in order for the channel, then the power reading, then a cycle reading, asking
            // for a connection or a read before each wait.
            if (!client.isConnected) {
                ensureLiveConnection(context.applicationContext)
                mainHandler.postDelayed({ setCycleWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!acDataReady) {
                refreshState(reason)
                mainHandler.postDelayed({ setCycleWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!cycleKnown) {
                refreshState(reason)
                mainHandler.postDelayed({ setCycleWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            // An equal cached mode ends the loop without writing.
            if (cachedCycle == mode) {
                Log.i("NavBarAcBridge", "$reason: already at target mode=$mode")
                return
            }
            if (!prepareWrite()) {
                mainHandler.postDelayed({ setCycleWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            // The gate is checked again just before writing, so a gate that closed after the first
            // check or during prepareWrite stops the write.
            if (!runIfGateOpen(gate, "$reason before write", retry) { next ->
                    setCycleWhenReady(mode, next, context, reason, gate)
                }) return
            writeCycleMode(mode, force = false)
        }

        /**
         * Same retry loop as setCycleWhenReady, with ventilationKnown and cachedVentilation in
         * place of the cycle fields.
         */
        fun setVentilationWhenReady(
            mode: Int,
            retry: Int,
            context: Context,
            reason: String,
            gate: ThemeCallback? = null,
        ) {
            if (retry <= 0) {
                if (gate?.isOpen() == false) return
                if (!ventilationKnown) {
                    if (client.isConnected && acDataReady && prepareWrite()) {
                        Log.i("NavBarAcBridge", "$reason: no vent reading, write anyway")
                        writeVentilationState(mode, force = true)
                        return
                    }
                } else if (cachedVentilation == mode) {
                    Log.i("NavBarAcBridge", "$reason: already at target (late read)")
                    return
                } else if (prepareWrite()) {
                    writeVentilationState(mode, force = false)
                    return
                }
                Log.w("NavBarAcBridge", "$reason: not ready")
                return
            }
            if (!runIfGateOpen(gate, reason, retry) { next ->
                    setVentilationWhenReady(mode, next, context, reason, gate)
                }) return
            if (!client.isConnected) {
                ensureLiveConnection(context.applicationContext)
                mainHandler.postDelayed({ setVentilationWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!acDataReady) {
                refreshState(reason)
                mainHandler.postDelayed({ setVentilationWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!ventilationKnown) {
                refreshState(reason)
                mainHandler.postDelayed({ setVentilationWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (cachedVentilation == mode) {
                Log.i("NavBarAcBridge", "$reason: already at target state=$mode")
                return
            }
            if (!prepareWrite()) {
                mainHandler.postDelayed({ setVentilationWhenReady(mode, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!runIfGateOpen(gate, "$reason before write", retry) { next ->
                    setVentilationWhenReady(mode, next, context, reason, gate)
                }) return
            writeVentilationState(mode, force = false)
        }

        /**
         * Same retry loop as setCycleWhenReady, except that a compressor reading counts as present
         * when NavBarAcCompressor.isValid accepts cachedCompressor.
         */
        fun setCompressorWhenReady(
            mode: Int,
            retry: Int,
            context: Context,
            reason: String,
            gate: ThemeCallback? = null,
        ) {
            if (retry <= 0) {
                if (gate?.isOpen() == false) return
                if (!NavBarAcCompressor.INSTANCE.isValid(cachedCompressor)) {
                    if (client.isConnected && acDataReady && prepareWrite()) {
                        Log.i("NavBarAcBridge", "$reason: no compressor reading, write anyway")
                        writeCompressorMode(mode, force = true)
                        return
                    }
                } else if (cachedCompressor == mode) {
                    Log.i("NavBarAcBridge", "$reason: already at target (late read)")
                    return
                } else if (prepareWrite()) {
                    writeCompressorMode(mode, force = false)
                    return
                }
                Log.w("NavBarAcBridge", "$reason: not ready")
                return
            }
            if (!runIfGateOpen(gate, reason, retry) { next ->
                    setCompressorWhenReady(mode, next, context, reason, gate)
                }) return
            if (!client.isConnected) {
                ensureLiveConnection(context.applicationContext)
                mainHandler.postDelayed(
                    { setCompressorWhenReady(mode, retry - 1, context, reason, gate) },
                    700L
                )
                return
            }
            if (!acDataReady) {
                refreshState(reason)
                mainHandler.postDelayed(
                    { setCompressorWhenReady(mode, retry - 1, context, reason, gate) },
                    700L
                )
                return
            }
            if (!NavBarAcCompressor.INSTANCE.isValid(cachedCompressor)) {
                refreshState(reason)
                mainHandler.postDelayed(
                    { setCompressorWhenReady(mode, retry - 1, context, reason, gate) },
                    700L
                )
                return
            }
            if (cachedCompressor == mode) {
                Log.i("NavBarAcBridge", "$reason: already at target mode=$mode")
                return
            }
            if (!prepareWrite()) {
                mainHandler.postDelayed(
                    { setCompressorWhenReady(mode, retry - 1, context, reason, gate) },
                    700L
                )
                return
            }
            if (!runIfGateOpen(gate, "$reason before write", retry) { next ->
                    setCompressorWhenReady(mode, next, context, reason, gate)
                }) return
            writeCompressorMode(mode, force = false)
        }

        /**
         * area 1 reads the front defrost cache and any other area reads the rear one;
         * writeDefrostState checks the area separately with isValidArea.
         */
        fun setDefrostWhenReady(
            state: Int,
            area: Int,
            retry: Int,
            context: Context,
            reason: String,
            gate: ThemeCallback? = null,
        ) {
            if (retry <= 0) {
                if (gate?.isOpen() == false) return
                val cur = if (area == 1) cachedFrontDefrost else cachedRearDefrost
                if (!NavBarAcDefrost.INSTANCE.isValidState(cur)) {
                    if (client.isConnected && acDataReady && prepareWrite()) {
                        Log.i("NavBarAcBridge", "$reason: no defrost reading, write anyway")
                        writeDefrostState(area, state, force = true)
                        return
                    }
                } else if (cur == state) {
                    Log.i("NavBarAcBridge", "$reason: already at target (late read)")
                    return
                } else if (prepareWrite()) {
                    writeDefrostState(area, state, force = false)
                    return
                }
                Log.w("NavBarAcBridge", "$reason: not ready")
                return
            }
            if (!runIfGateOpen(gate, reason, retry) { next ->
                    setDefrostWhenReady(state, area, next, context, reason, gate)
                }) return
            if (!client.isConnected) {
                ensureLiveConnection(context.applicationContext)
                mainHandler.postDelayed({ setDefrostWhenReady(state, area, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!acDataReady) {
                refreshState(reason)
                mainHandler.postDelayed({ setDefrostWhenReady(state, area, retry - 1, context, reason, gate) }, 700L)
                return
            }
            val cur = if (area == 1) cachedFrontDefrost else cachedRearDefrost
            if (!NavBarAcDefrost.INSTANCE.isValidState(cur)) {
                refreshState(reason)
                mainHandler.postDelayed({ setDefrostWhenReady(state, area, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (cur == state) {
                Log.i("NavBarAcBridge", "$reason: already at target state=$state")
                return
            }
            if (!prepareWrite()) {
                mainHandler.postDelayed({ setDefrostWhenReady(state, area, retry - 1, context, reason, gate) }, 700L)
                return
            }
            if (!runIfGateOpen(gate, "$reason before write", retry) { next ->
                    setDefrostWhenReady(state, area, next, context, reason, gate)
                }) return
            writeDefrostState(area, state, force = false)
        }

        /**
         * Unlike the other loops, running out of retries only logs; power is never written without
         * a reading, since comparing with acPowerOn needs one.
         */
        fun setPowerWhenReady(
            reason: String,
            label: String,
            gate: ThemeCallback?,
            context: Context,
            on: Boolean,
            retry: Int,
        ) {
            if (retry <= 0) {
                Log.w("NavBarAcBridge", "$reason: not ready")
                return
            }
            if (!runIfGateOpen(gate, reason, retry) { next ->
                    setPowerWhenReady(reason, label, gate, context, on, next)
                }) return
            if (!client.isConnected) {
                ensureLiveConnection(context.applicationContext)
                mainHandler.postDelayed({ setPowerWhenReady(reason, label, gate, context, on, retry - 1) }, 700L)
                return
            }
            if (!acDataReady) {
                refreshState(reason)
                mainHandler.postDelayed({ setPowerWhenReady(reason, label, gate, context, on, retry - 1) }, 700L)
                return
            }
            if (acPowerOn == on) {
                Log.i("NavBarAcBridge", "$reason: already ${if (on) "on" else "off"}")
                return
            }
            if (!runIfGateOpen(gate, "$reason before write", retry) { next ->
                    setPowerWhenReady(reason, label, gate, context, on, next)
                }) return
            writePower(on)
        }

        /**
         * Returns true for no gate or an open gate and false for a closed one. An undecided gate
         * (null) posts IntCallbackTask with the callback and retry count after 700 ms and returns
         * false, so the caller stops and the posted task carries the loop on.
         */
        fun runIfGateOpen(
            gate: ThemeCallback?,
            reason: String,
            retry: Int,
            delayed: (Int) -> Unit,
        ): Boolean {
            if (gate == null) return true
            return when (gate.isOpen()) {
                true -> true
                false -> {
                    Log.i("NavBarAcBridge", "$reason: gate closed")
                    false
                }
                null -> {
                    // 门控结果尚未确定：700ms 后带剩余次数重试
                    mainHandler.postDelayed(
                        IntCallbackTask(delayed, retry, 1),
                        700L
                    )
                    false
                }
            }
        }

        /**
         * Hub callbacks are posted to the main handler, so their handling runs on the main thread.
         */
        override fun onConnectionChanged(connected: Boolean) {
            mainHandler.post(BooleanStateRunnable(connected, 9))
        }

        override fun onNotification(type: String, data: JSONObject) {
            mainHandler.post(NotificationTask(type, data))
        }

        /**
         * The var liveConnecting already has a JVM setter named setLiveConnecting, so this
         * function needs another JVM name; it posts only when the value actually changes.
         */
        @JvmName("changeLiveConnecting")
        fun setLiveConnecting(value: Boolean) {
            if (liveConnecting == value) return
            liveConnecting = value
            mainHandler.post(BridgeTask(4))
        }

        /**
         * Does nothing without vehicle control. The compare-and-set makes only the first caller
         * queue BootReadyTask; later calls on a running but disconnected engine reset the bring-up
         * and poll at once.
         */
        fun startEngine(context: Context) {
            appContext = context.applicationContext
            if (!VehicleControlGate.isApplied(context)) {
                Log.d("NavBarAcBridge", "startEngine skipped: vehicle control not applied")
                AcDesktopDebugLog.onEngineSkipped("车控未开通")
                return
            }
            if (listenerRegistered.compareAndSet(false, true)) {
                CoreNotificationHub.addListener(this)
            }
            if (!engineRunning.compareAndSet(false, true)) {
                if (!isConnected()) {
                    resetConnectBringUp("engine-alive")
                    scheduleConnectPoll("engine-alive", immediate = true)
                }
                return
            }
            resetConnectBringUp("engine-start")
            try {
                commandExecutor.execute(BootReadyTask(context, 19))
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "startEngine enqueue failed", e)
                // engineRunning stays true here, so the immediate poll is not cut off by the
                // engine check in scheduleConnectPoll.
                scheduleConnectPoll("engine-enqueue-fail", immediate = true)
            }
        }

        /**
         * Logs only when there was something to reset, i.e. earlier tries or a give-up.
         */
        fun resetConnectBringUp(reason: String) {
            if (connectTries != 0 || connectGaveUp) {
                Log.d(
                    "NavBarAcBridge",
                    "reset connect bring-up reason=$reason"
                )
            }
            connectTries = 0
            connectGaveUp = false
        }

        fun cancelConnectPoll() {
            mainHandler.removeCallbacks(connectPollTask)
        }

        /**
         * Skips when the engine is off or bring-up has given up; a sleeping vehicle also cancels
         * any pending poll. The delay grows from 3 s to 6 s once connectTries reaches 30, e.g.
         * tries 29 waits 3 s and tries 30 waits 6 s.
         */
        fun scheduleConnectPoll(reason: String, immediate: Boolean) {
            if (!engineRunning.get()) return
            if (client.isVehicleSleeping()) {
                cancelConnectPoll()
                return
            }
            if (connectGaveUp) {
                Log.d("NavBarAcBridge", "skip connect poll: gave up reason=$reason")
                return
            }
            mainHandler.removeCallbacks(connectPollTask)
            if (immediate) {
                Log.d("NavBarAcBridge", "schedule connect poll reason=$reason immediate")
                mainHandler.post(connectPollTask)
                return
            }
            val delayMs =
                if (connectTries < 30) 3_000L
                else 6_000L

            Log.d(
                "NavBarAcBridge",
                "schedule connect poll reason=$reason tries=$connectTries delay=${delayMs}ms"
            )
            mainHandler.postDelayed(connectPollTask, delayMs)
        }

        /**
         * Published wind is 0 while power is off; otherwise it is the live level or, if that is 0,
         * the last non-zero one, e.g. on, windLevel 0, lastNonZeroWind 4 publishes 4.
         */
        fun publishStateIfChanged() {
            if (stateListeners.isEmpty()) return
            val powerOn = acPowerOn
            val temp = cachedTemp
            val passengerTemp = cachedPassengerTemp
            val wind = if (!powerOn) 0 else when {
                windLevel > 0 -> windLevel
                lastNonZeroWind > 0 -> lastNonZeroWind
                else -> 0
            }
            val compressorOn = NavBarAcCompressor.INSTANCE.isOn(cachedCompressor)
            val windMode = cachedWindMode
            val cycleInternal = NavBarAcCycle.INSTANCE.isInternal(cachedCycle)
            val zoneDual = NavBarAcZone.INSTANCE.isDual(cachedZoneMode)
            val frontDefrost = NavBarAcDefrost.INSTANCE.isOn(cachedFrontDefrost)
            val rearDefrost = NavBarAcDefrost.INSTANCE.isOn(cachedRearDefrost)
            val ventilationOn = NavBarAcVentilation.INSTANCE.isOn(cachedVentilation)
            val autoMode = NavBarAcControlMode.INSTANCE.isAuto(cachedControlMode)

            // Raw codes are turned into booleans first, so a code change that keeps the same
            // on/off meaning sends nothing.
            if (powerOn == lastPublishedPowerOn &&
                temp == lastPublishedTemp &&
                passengerTemp == lastPublishedPassengerTemp &&
                wind == lastPublishedWind &&
                compressorOn == cachedCompressorOn &&
                windMode == lastPublishedWindMode &&
                cycleInternal == cachedCycleInternal &&
                zoneDual == cachedZoneDual &&
                frontDefrost == cachedFrontDefrostOn &&
                rearDefrost == cachedRearDefrostOn &&
                ventilationOn == cachedVentilationOn &&
                autoMode == cachedAutoMode
            ) {
                return
            }
            // The last-published fields are updated before dispatch, so a second call with the
            // same values finds nothing changed even if the first publish has not run yet.
            lastPublishedPowerOn = powerOn
            lastPublishedTemp = temp
            lastPublishedPassengerTemp = passengerTemp
            lastPublishedWind = wind
            cachedCompressorOn = compressorOn
            lastPublishedWindMode = windMode
            cachedCycleInternal = cycleInternal
            cachedZoneDual = zoneDual
            cachedFrontDefrostOn = frontDefrost
            cachedRearDefrostOn = rearDefrost
            cachedVentilationOn = ventilationOn
            cachedAutoMode = autoMode
            val publish = StateChangedTask(
                powerOn, temp, passengerTemp, wind,
                compressorOn, windMode, cycleInternal, zoneDual,
                frontDefrost, rearDefrost, ventilationOn, autoMode,
            )
            // On the main thread listeners are called directly; from any other thread the call is
            // posted, so listener code runs on the main thread either way.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                publish.invoke()
            } else {
                mainHandler.post(ActionRunnable(18, publish))
            }
        }

        /**
         * Sends only when the connected or UI-ready value differs from what was last sent.
         */
        fun notifyConnectionState() {
            if (stateListeners.isEmpty()) return
            val connected = isConnected()
            val uiReady = isUiReady()
            if (connected == lastConnected && uiReady == lastUiReady) return
            lastConnected = connected
            lastUiReady = uiReady
            val notify = NavBridgeCallback(connected, 5)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notify.invoke()
            } else {
                mainHandler.post(ActionRunnable(20, notify))
            }
        }

        /**
         * Sends only when acDataReady differs from the value last sent.
         */
        fun notifyDataReadyState() {
            if (stateListeners.isEmpty()) return
            val ready = acDataReady
            if (ready == lastPublishedDataReady) return
            lastPublishedDataReady = ready
            val notify = NavBridgeCallback(ready, 6)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notify.invoke()
            } else {
                mainHandler.post(ActionRunnable(19, notify))
            }
        }

        /** 按缓存强制向监听器重发一次状态。 */
        fun resyncCachedState() {
            if (!engineRunning.get() || stateListeners.isEmpty()) return
            // The inverted power flag alone makes the equality check in publishStateIfChanged
            // fail, so one publish of the cached state follows; the other fields are reset the
            // same way.
            lastPublishedPowerOn = !acPowerOn
            lastPublishedTemp = Int.MIN_VALUE
            lastPublishedPassengerTemp = Int.MIN_VALUE
            lastPublishedWind = -1
            cachedCompressorOn = !NavBarAcCompressor.INSTANCE.isOn(cachedCompressor)
            lastPublishedWindMode = -1
            cachedCycleInternal = !NavBarAcCycle.INSTANCE.isInternal(cachedCycle)
            cachedZoneDual = !NavBarAcZone.INSTANCE.isDual(cachedZoneMode)
            cachedFrontDefrostOn = !NavBarAcDefrost.INSTANCE.isOn(cachedFrontDefrost)
            cachedRearDefrostOn = !NavBarAcDefrost.INSTANCE.isOn(cachedRearDefrost)
            cachedVentilationOn = !NavBarAcVentilation.INSTANCE.isOn(cachedVentilation)
            cachedAutoMode = !NavBarAcControlMode.INSTANCE.isAuto(cachedControlMode)
            publishStateIfChanged()
        }

        /**
         * Snapshots with no fields are ignored. mergeSnapshot combines the snapshot with the
         * current cache, then power is adjusted: inside the settle window a reported on becomes
         * off, and off always zeroes the wind; e.g. a power-off push at t followed by an on
         * snapshot at t+1000 ms stays off, while at t+1600 ms it is accepted.
         */
        fun applySnapshot(s: AcStateSnapshot) {
            if (!s.hasAny()) return
            val next = NavBarAcStateApply.mergeSnapshot(
                acPowerOn, cachedTemp, cachedPassengerTemp, windLevel,
                cachedCompressor, cachedWindMode, cachedCycle, cachedZoneMode,
                cachedFrontDefrost, cachedRearDefrost, cachedVentilation, cachedControlMode,
                s,
            )
            var nextPowerOn = next.powerOn
            var nextWindLevel = next.wind
            val now = System.currentTimeMillis()
            if (now < powerSettleUntil && nextPowerOn) {
                nextPowerOn = false
                nextWindLevel = 0
            } else if (!nextPowerOn) {
                nextWindLevel = 0
            }
            acPowerOn = nextPowerOn
            cachedTemp = next.temp
            cachedPassengerTemp = next.passengerTemp
            windLevel = nextWindLevel
            if (nextPowerOn && nextWindLevel > 0) lastNonZeroWind = nextWindLevel
            cachedCompressor = next.compressor
            cachedWindMode = next.windMode
            cachedCycle = next.cycle
            cachedZoneMode = next.tempZoneMode
            cachedFrontDefrost = next.frontDefrost
            cachedRearDefrost = next.rearDefrost
            cachedVentilation = next.ventilation
            cachedControlMode = next.controlMode
            // The known flags only turn on and nothing here turns them off, so once a cycle or
            // ventilation reading arrives the force-write fallback stops being used.
            if (s.hasCycle()) cycleKnown = true
            if (s.hasVentilation()) ventilationKnown = true
            // A snapshot with power marks the data ready; one without power but with a power value
            // other than -1 clears it; otherwise readiness is left as it was.
            when {
                s.hasPower() -> setDataReady(true)
                s.power != -1 -> setDataReady(false)
            }
            mainHandler.removeCallbacks(powerOffTask)
            publishStateIfChanged()
        }

        /**
         * Only an actual change notifies. Data-ready goes out before connection state because
         * isUiReady depends on acDataReady.
         */
        fun setDataReady(ready: Boolean) {
            if (acDataReady == ready) return
            acDataReady = ready
            if (ready) mainHandler.removeCallbacks(powerOffTask)
            notifyDataReadyState()
            notifyConnectionState()
        }

        /**
         * A pushed power-off saves the wind level, zeroes it and opens the 1.5 s settle window
         * that applySnapshot honours; a power-on clears the window and asks for a read, since the
         * other values may also have changed.
         */
        fun handlePowerState(on: Boolean) {
            setDataReady(true)
            if (on) powerSettleUntil = 0L
            else powerSettleUntil = System.currentTimeMillis() + 1_500L
            acPowerOn = on
            if (!on) {
                if (windLevel > 0) lastNonZeroWind = windLevel
                windLevel = 0
            } else {
                refreshState("push:power-on")
            }
            publishStateIfChanged()
        }

        /**
         * With the channel down, only the sources attach, connect, refresh and push:refresh
         * schedule a delayed connect poll. With it up, attach, connect and retry-empty read at
         * once, and any other source goes through the 400 ms debounce.
         */
        fun refreshState(source: String) {
            if (!engineRunning.get()) return
            if (!client.isConnected) {
                Log.d("NavBarAcBridge", "skip read: channel not ready source=$source")
                when (source) {
                    "attach",
                    "connect",
                    "refresh",
                    "push:refresh" -> scheduleConnectPoll("read-not-ready", immediate = false)
                }
                return
            }
            lastReadSource = source
            when (source) {
                "attach", "connect", "retry-empty" -> {
                    mainHandler.removeCallbacks(readTask)
                    mainHandler.post(readTask)
                }
                else -> scheduleDelayedRead()
            }
        }

        /**
         * Each call pushes the pending read 400 ms later, so a burst of writes and pushes ends in
         * a single read.
         */
        fun scheduleDelayedRead() {
            mainHandler.removeCallbacks(readTask)
            mainHandler.postDelayed(readTask, 400L)
        }

        /**
         * Cancels the idle shutdown first, since a caller wants the connection. A live channel
         * with a core binder only notifies and reads; a sleeping vehicle only notifies; otherwise
         * bring-up is reset and at most one BootReadyTask is queued while liveConnecting is set.
         */
        fun ensureLiveConnection(context: Context) {
            mainHandler.removeCallbacks(idleShutdownTask)
            if (client.isConnected && AcCoreServiceLauncher.isCoreBinderAvailable()) {
                notifyConnectionState()
                refreshState("attach")
                return
            }
            if (client.isVehicleSleeping()) {
                notifyConnectionState()
                return
            }
            resetConnectBringUp("live")
            if (liveConnecting) return
            setLiveConnecting(true)
            try {
                commandExecutor.execute(BootReadyTask(context, 18))
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "ensureLiveConnection enqueue failed", e)
                // The flag is cleared on enqueue failure so a later call can try again, with a
                // delayed poll as fallback.
                setLiveConnecting(false)
                notifyConnectionState()
                scheduleConnectPoll("live-enqueue-fail", immediate = false)
            }
        }

        /**
         * Returns true only when a context exists, a power reading is present and the channel is
         * connected. Each failing step starts something that may let a later call succeed: a read,
         * a background bootstrap, or a live connection.
         */
        fun prepareWrite(): Boolean {
            val context = appContext ?: return false
            if (!acDataReady) {
                Log.d("NavBarAcBridge", "prepareWrite skipped: no AC power reading")
                refreshState("write-blocked")
                return false
            }
            val appCtx = context.applicationContext
            if (!BydPermissionHelper.hasAcCommon(appCtx)) {
                val bootCtx = appCtx.applicationContext
                // The bootstrap thread starts only when no common, write or read AC permission is
                // held, BootstrapGate.ensureReady returns false and the channel is down; if one of
                // these holds, the code goes on to the connection check.
                if (!BydPermissionHelper.hasAcCommon(bootCtx) &&
                    !BydPermissionHelper.hasAcWrite(bootCtx) &&
                    !BydPermissionHelper.hasAcRead(bootCtx) &&
                    !BootstrapGate.ensureReady(bootCtx) &&
                    !client.isConnected
                ) {
                    // 无空调权限且通道未连：在后台线程做引导，本次不写。
                    try {
                        Thread(StartupTask(context), "NavBarAcBootstrap").start()
                    } catch (e: Throwable) {
                        Log.w("NavBarAcBootstrap", "ensureReady enqueue failed", e)
                        BootstrapGate.handler.post(ActionRunnable())
                    }
                    return false
                }
            }
            if (!client.isConnected) {
                ensureLiveConnection(context)
                return false
            }
            return true
        }

        /**
         * Throttled: after an accepted write any power write within the next 700 ms is dropped.
         * The throttle time is set only after prepareWrite succeeds, so a blocked attempt does not
         * delay the next one.
         */
        fun writePower(on: Boolean) {
            val now = System.currentTimeMillis()
            if (now < lastPowerWriteTime) return
            if (!prepareWrite()) return
            lastPowerWriteTime = now + 700L
            try {
                val cb = PowerWriteCallback(on, 1)
                val handler = WriteResultHandler(cb)
                if (on) NavBarAcWrite.writeStartAc(client, handler)
                else NavBarAcWrite.writeStopAc(client, handler)
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(power)", e)
                refreshState("write:power")
            }
        }

        /**
         * Returns false only when not ready or out of range; an unchanged value, a sent write and
         * a write that threw all return true, the last after scheduling a read.
         */
        fun writeTemperature(value: Int): Boolean {
            if (!prepareWrite()) return false
            if (!NavBarAcStateApply.isValidTemp(value)) return false
            if (value == cachedTemp) return true
            try {
                val cb = WriteCallbackFactory(value, 4)
                NavBarAcWrite.writeSetTemperature(
                    client, value, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(temp)", e)
                refreshState("write:temp")
            }
            return true
        }

        /**
         * The level is clamped to 1..7, e.g. 9 becomes 7 and 0 becomes 1; a clamped value equal to
         * the current level sends nothing but still returns true.
         */
        fun writeWindLevel(value: Int): Boolean {
            if (!prepareWrite()) return false
            if (!acPowerOn) return false
            val clamped = MathUtils.clamp(value, 1, 7)
            if (clamped == windLevel) return true
            try {
                val cb = WriteCallbackFactory(clamped, 7)
                NavBarAcWrite.writeSetWindLevel(
                    client, clamped, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(wind)", e)
                refreshState("write:wind")
            }
            return true
        }

        /**
         * force skips the equal-to-cache check so a write goes out when the cached reading cannot
         * be trusted; invalid modes are dropped even with force.
         */
        fun writeCompressorMode(mode: Int, force: Boolean) {
            if (!NavBarAcCompressor.INSTANCE.isValid(mode)) return
            if (!force && NavBarAcCompressor.INSTANCE.isValid(cachedCompressor) && mode == cachedCompressor) return
            try {
                val cb = WriteCallbackFactory(mode, 1)
                NavBarAcWrite.writeSetCompressorMode(
                    client, mode, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(compressor)", e)
                refreshState("write:compressor")
            }
        }

        /**
         * The equality check applies only once a cycle reading is known; until then a valid mode
         * is written even without force.
         */
        fun writeCycleMode(mode: Int, force: Boolean) {
            if (!NavBarAcCycle.INSTANCE.isValid(mode)) return
            if (!force && cycleKnown && mode == cachedCycle) return
            try {
                val cb = WriteCallbackFactory(mode, 3)
                NavBarAcWrite.writeSetCycleMode(
                    client, mode, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(cycle)", e)
                refreshState("write:cycle")
            }
        }

        /**
         * As with cycle, the skip needs ventilationKnown, so before any ventilation reading a
         * valid state is always sent.
         */
        fun writeVentilationState(state: Int, force: Boolean) {
            if (!NavBarAcVentilation.INSTANCE.isValidState(state)) return
            if (!force && ventilationKnown && state == cachedVentilation) return
            try {
                val cb = WriteCallbackFactory(state, 6)
                NavBarAcWrite.writeSetVentilationState(
                    client, state, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(ventilation)", e)
                refreshState("write:ventilation")
            }
        }

        /**
         * Both area and state must be valid; area 1 compares with the front cache and any other
         * valid area with the rear cache, and an invalid cached state never blocks the write.
         */
        fun writeDefrostState(area: Int, state: Int, force: Boolean) {
            if (!NavBarAcDefrost.INSTANCE.isValidArea(area) || !NavBarAcDefrost.INSTANCE.isValidState(state)) return
            val cur = if (area == 1) {
                cachedFrontDefrost
            } else {
                cachedRearDefrost
            }
            if (!force && NavBarAcDefrost.INSTANCE.isValidState(cur) && state == cur) return
            try {
                val cb = DefrostWriteCallback(area, state, 1)
                NavBarAcWrite.writeSetDefrostState(
                    client, area, state, WriteResultHandler(cb)
                )
            } catch (e: Throwable) {
                Log.w("NavBarAcBridge", "sendWrite(defrost)", e)
                refreshState("write:defrost")
            }
        }

}
