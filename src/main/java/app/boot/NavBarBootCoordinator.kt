/*
 * Restores the launcher's navigation, status-bar and traffic-light overlays after power, boot and
 * screen broadcasts, and tears down pending work when the vehicle sleeps. onBroadcast sorts each
 * action into a sleep, screen-on or wake group. A sleep resets the shared atomic flags, removes
 * the pending debug retry and empties the deferred-open queue. A wake clears the vehicle-sleeping
 * flag and goes through dispatchRecover into recoverNavBar. recoverNavBar passes a chain of gates
 * (shell readiness, first-launch state, overlay liveness, an enable in flight, ADB authorization,
 * the per-boot claim) and then either resyncs overlays or hands an AccessibilityEnableTask to the
 * single-thread worker.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.fenvevia.qiangu.launcher.LauncherApp
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.journey.JourneySessionClock
import app.log.Logger
import app.solvivia.BuiltinRules
import app.statusbar.StatusBarCover
import app.trafficlight.TrafficLightController
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object NavBarBootCoordinator {

    /**
     * Set by compareAndSet in recoverNavBar so that only one caller submits an
     * AccessibilityEnableTask. It is cleared on sleep and by onFeatureGate.
     */
    val a11yEnableInFlight = AtomicBoolean(false)
    /**
     * When true, recoverNavBar only resyncs overlays for actions outside the manual/forced set.
     * Sleep leaves it set. onAdbAuthorized, onFeatureGate and recoverNavBar clear it, the last
     * when it finds the service dead.
     */
    val a11yClaimedThisBoot = AtomicBoolean(false)
    /**
     * Keeps scheduleA11yRecover to at most one pending 2000 ms recheck.
     */
    private val a11yRecoverScheduled = AtomicBoolean(false)
    /**
     * Reset to zero when a sleep broadcast arrives.
     */
    val retryCount = AtomicInteger(0)
    val softRestartScheduled = AtomicBoolean(false)
    /**
     * adbDebugScheduled and debugRetryCount together limit scheduleDebugChannelRetry to one
     * pending retry and two retries per wake. Both are reset on sleep.
     */
    val adbDebugScheduled = AtomicBoolean(false)
    val debugRetryCount = AtomicInteger(0)
    /**
     * Holds the posted debug retry so that a sleep broadcast can remove it from the main handler
     * before it fires.
     */
    var pendingRunnable: Runnable? = null
    @Volatile
    private var lastScreenOnElapsedMs: Long = 0L
    @Volatile
    var powerState: PowerState = PowerState.AWAKE

    /**
     * Recoveries scheduled from the main thread and every AccessibilityEnableTask run one after
     * another on this single thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Volatile
    private var lastBootElapsedMs: Long = 0L

    /**
     * Guards both pendingOpenQueue and homePinQueued. In this object the queue holds at most 16
     * deferred tasks.
     */
    val queueLock = Any()
    val pendingOpenQueue = ArrayList<() -> Unit>(8)

    /**
     * True while a wrapped home-pin task is waiting in pendingOpenQueue, so at most one home pin
     * is held at a time.
     */
    var homePinQueued = false

    /**
     * Reuses the app's shared handler when the context is LauncherApp, otherwise builds a new
     * main-looper Handler.
     */
    private fun mainHandler(context: Context): Handler {
        val app = context.applicationContext
        return if (app is LauncherApp) app.mainHandler else
            Handler(Looper.getMainLooper())
    }

    fun onBroadcast(context: Context, action: String) {
        // The sleep group runs its teardown once per sleep. While powerState is already SLEEPING,
        // further sleep broadcasts only log.
        when (action) {
            "com.fenvevia.dilink.action.SLEEP",
            "com.fenvevia.action.POWER_OFF",
            "com.fenvevia.action.IGNITION_OFF",
            "android.intent.action.QUICKBOOT_POWEROFF",
            "com.fenvevia.action.ACC_OFF",
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_REBOOT -> {
                val applicationContext = context.applicationContext
                if (powerState == PowerState.SLEEPING) {
                    Log.i("NavBarBootCoordinator", "sleep already: action=$action src=BootLaunchReceiver")
                    return
                }
                powerState = PowerState.SLEEPING
                Log.i("NavBarBootCoordinator", "$action from BootLaunchReceiver, soft sleep (keep adb/core/a11y claim)")
                // Only the retry bookkeeping is cleared. a11yClaimedThisBoot and
                // softRestartScheduled keep their values across the sleep.
                a11yEnableInFlight.set(false)
                retryCount.set(0)
                debugRetryCount.set(0)
                adbDebugScheduled.set(false)
                // The posted debug retry is removed and adbDebugScheduled is cleared above, so a
                // fresh retry can be scheduled after the next wake.
                pendingRunnable?.let { mainHandler(applicationContext).removeCallbacks(it) }
                pendingRunnable = null
                val reason = "sleep:$action"
                // The count is taken and the queue cleared inside one locked block. homePinQueued
                // is reset there too, so no later home pin is refused for a task that no longer
                // exists.
                val size = synchronized(queueLock) {
                    val count = pendingOpenQueue.size
                    pendingOpenQueue.clear()
                    homePinQueued = false
                    count
                }
                if (size > 0) {
                    Logger.log("清空开栏暂缓 $size 项 ($reason)")
                }
                lastBootElapsedMs = 0L
                OemLogger.onPowerCycle(applicationContext, "sleep:$action", false)
                SleepTasks.cancelAll()
                // Tells the core client, ADB notifier, ADB bootstrap and BootCoordinator, in that
                // order, that the vehicle is asleep.
                AcCoreServiceClient.getInstance().setVehicleSleeping(true)
                AdbStateNotifier.pauseForVehicleSleep()
                AdbBootstrap.pauseForVehicleSleep()
                BootCoordinator.pauseForVehicleSleep("sleep:$action")
                return
            }
        }

        // In the screen-on group, POWER_CONNECTED only logs and SCREEN_ON also dispatches the hub
        // event. Only USER_PRESENT goes further: it re-posts the app's screenOnRunnable after
        // removing any queued copy, or calls onScreenOn directly when the context is not
        // LauncherApp.
        if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_USER_PRESENT ||
            action == Intent.ACTION_POWER_CONNECTED
        ) {
            val applicationContext = context.applicationContext
            Logger.log("Manifest 亮屏类 action=$action (BootLaunchReceiver)")
            val app = applicationContext.applicationContext
            // In-app listeners (e.g. the pending update install) hear the screen coming on.
            if (action != Intent.ACTION_POWER_CONNECTED) {
                CoreNotificationHub.dispatchHubEvent(CoreNotificationHub.EVENT_SCREEN_ON, null)
            }
            if (action == Intent.ACTION_USER_PRESENT) {
                if (app is LauncherApp) {
                    app.mainHandler.removeCallbacks(app.screenOnRunnable)
                    app.mainHandler.post(app.screenOnRunnable)
                } else {
                    onScreenOn(app)
                }
            }
            return
        }

        // Every other action is ignored. VEHICLE_UNLOCK and USER_UNLOCKED count as wake actions
        // but are not boot actions in isBootAction.
        when (action) {
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.dilink.action.BOOT_COMPLETED",
            "com.fenvevia.ivi.action.SYSTEM_READY",
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "com.fenvevia.dilink.action.WAKEUP",
            "com.fenvevia.action.POWER_ON",
            "com.fenvevia.action.IGNITION_ON",
            "com.fenvevia.action.AUTO_START",
            "com.fenvevia.action.VEHICLE_UNLOCK",
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            "com.fenvevia.action.SYSTEM_WAKEUP",
            "com.fenvevia.action.ACC_ON" -> Unit
            else -> return
        }
        val applicationContext = context.applicationContext
        powerState = PowerState.AWAKE
        AcCoreServiceClient.getInstance().setVehicleSleeping(false)
        AdbStateNotifier.ensureConnected(applicationContext)
        Log.i("LocalAdb", "resumeForVehicleWake gateOpen=${AdbStateNotifier.gateOpen.get()}")
        CoreLifecycleCoordinator.connectAsyncIfNeeded()
        // A non-boot wake always notifies BootCoordinator. A boot action does so only once the
        // shell is ready; before that, recoverNavBar itself defers to handleBootCycle.
        if (!isBootAction(action) || BootCoordinator.shellReady.get()) {
            BootCoordinator.onVehicleWake(applicationContext, "enter-wake:$action")
        }
        if (isBootAction(action)) {
            JourneySessionClock.onVehicleBootReady(applicationContext)
        }
        // The built-in automation rules apply once per boot; they pick their own boot actions.
        BuiltinRules.onBootAction(applicationContext, action)
        // Recovery always runs unforced here, so every gate in recoverNavBar applies.
        dispatchRecover(applicationContext, action, "BootLaunchReceiver", false)
    }

    /**
     * A subset of the wake whitelist. Boot actions drive handleBootCycle and the shell-ready
     * deferral in recoverNavBar.
     */
    fun isBootAction(action: String): Boolean = when (action) {
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_LOCKED_BOOT_COMPLETED,
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON",
        "com.dilink.action.BOOT_COMPLETED",
        "com.fenvevia.ivi.action.SYSTEM_READY",
        "com.fenvevia.action.AUTO_START",
        "com.fenvevia.action.POWER_ON",
        "com.fenvevia.action.ACC_ON",
        "com.fenvevia.action.IGNITION_ON",
        "com.fenvevia.action.SYSTEM_WAKEUP",
        "com.fenvevia.dilink.action.WAKEUP" -> true
        else -> false
    }

    /**
     * Takes a new cycle when the stored elapsed time is later than now, meaning a reboot. For
     * example, stored 120000 with now 30000. Otherwise a broadcast 5000 ms after the in-memory
     * lastBootElapsedMs of 50000 is merged. Because that value lives only in memory, a process
     * restart never merges.
     */
    fun handleBootCycle(context: Context, action: String) {
        // The quick-boot flag is set before the merge check, so merged broadcasts update it as
        // well.
        OemLogger.quickBoot = action.contains("QUICKBOOT", ignoreCase = true)

        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        val cycleBase = prefs.getLong("boot_event_elapsed_ms", 0L)
        // 记录时间比当前还晚，说明设备已重新上电
        val cycleChanged = cycleBase > 0L && now < cycleBase
        val lastElapsed = lastBootElapsedMs
        // 同一上电周期内 8 秒内的重复开机广播合并处理
        if (!cycleChanged && lastElapsed > 0L && now >= lastElapsed && now - lastElapsed < 8000L) {
            Logger.log("同周期开机广播合并，不重置自启 ($action)")
            if (BootCoordinator.isDesktopVisible(context)) {
                BootCoordinator.onLateBootBroadcast(context, "boot-coalesce:$action")
            }
            return
        }
        lastBootElapsedMs = now
        // Stores the new cycle base and removes the three boot_launch_* markers, so none of them
        // carries over into this cycle.
        prefs.edit()
            .putLong("boot_event_elapsed_ms", now)
            .remove("boot_launch_app_pending_boot_elapsed_v2")
            .remove("boot_launch_app_done_boot_elapsed_v3")
            .remove("boot_launch_oem_done_boot_elapsed")
            .apply()
        OemLogger.onPowerCycle(context, "boot-new-cycle:$action", true)

        BootCoordinator.onBootDetected(context, "boot:$action")
    }

    /**
     * Called on the main thread, the recovery moves to the worker. From any other thread it runs
     * inline, so recoverNavBar can run on several threads at once, which is why its guards are
     * atomic.
     */
    fun scheduleRecover(context: Context, action: String, source: String, force: Boolean) {
        fun run() = recoverNavBar(context, action, source, force)
        if (Looper.myLooper() == Looper.getMainLooper()) worker.execute { run() } else run()
    }

    fun dispatchRecover(context: Context, action: String, source: String, force: Boolean) {
        // Passes the application context, so the worker and delayed runnables never hold a
        // shorter-lived context.
        scheduleRecover(context.applicationContext, action, source, force)
    }

    private fun isFirstLaunchReady(context: Context): Boolean {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Either the full setup flag or the early-ready flag lets recovery proceed.
        return prefs.getBoolean("first_launch_setup_complete", false) ||
            prefs.getBoolean("first_launch_early_ready", false)
    }

    /**
     * Recovery matters only while at least one of the nav bar, the status-bar cover or the
     * traffic-light feature is enabled.
     */
    fun isNavRecoverReady(context: Context): Boolean =
        LauncherSystemBars.isNavBarEnabled(context) ||
            StatusBarCover.shouldShowCover(context) ||
            TrafficLightController.isEnabled(context)

    fun isNavBarOverlayUp(context: Context): Boolean {
        // Without a live service the overlay counts as down. With the nav bar disabled, a live
        // service alone counts as up.
        if (LauncherNavBarAccessibilityService.instance == null) return false
        return if (LauncherSystemBars.isNavBarEnabled(context)) {
            LauncherHelper.isNavBarVisible()
        } else true
    }

    private fun isLocalAdbAuthorized(context: Context): Boolean {
        // The in-memory ADB gate or the persisted local_adb_authorized flag counts as
        // authorization.
        if (AdbStateNotifier.gateOpen.get()) return true
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("local_adb_authorized", false)
    }

    /**
     * The gates run in order and each can end the call, with boot actions still recording their
     * cycle before returning. For example, an unforced boot action before the shell is ready only
     * calls handleBootCycle, and only if first launch is ready. Forced calls skip the shell,
     * feature and overlay-up gates, but not the first-launch gate.
     */
    fun recoverNavBar(context: Context, action: String, source: String, force: Boolean) {
        val isBoot = isBootAction(action)
        if (isBoot && !force && !BootCoordinator.shellReady.get()) {
            if (isFirstLaunchReady(context)) handleBootCycle(context, action)
            Logger.log("开机：先亮桌面，开栏等壳后再写 action=$action")
            return
        }
        if (!force && !isNavRecoverReady(context)) {
            if (isBoot && isFirstLaunchReady(context)) handleBootCycle(context, action)
            return
        }
        if (!isFirstLaunchReady(context)) {
            Log.i("NavBarBootCoordinator", "$action from $source: skip until first-launch early ready")
            Logger.log("跳过恢复（首启未就绪） action=$action src=$source")
            return
        }

        val navVisible = LauncherHelper.isNavBarVisible()
        val a11yRunning = LauncherNavBarAccessibilityService.instance != null
        val wantNav = LauncherSystemBars.isNavBarEnabled(context)
        Log.i(
            "NavBarBootCoordinator",
            "$action from $source, nav=$navVisible, a11yAlive=$a11yRunning, wantNav=$wantNav, force=$force"
        )

        // With the overlay already up, the desktop overlays are ensured on the main thread and
        // BootCoordinator is told accessibility is ready, without any enable.
        if (isNavBarOverlayUp(context) && !force) {
            mainHandler(context).post(Runnable { runOnMain(context) })
            if (isBoot) handleBootCycle(context, action)
            BootCoordinator.onAccessibilityReady(context, "overlay-up:$action")
            return
        }

        Logger.log("恢复浮层 action=$action src=$source nav=$navVisible a11y=$a11yRunning wantNav=$wantNav")

        // The service is dead but an enable is pending or being written. Only manual_retry,
        // auto_force_recover, post_force_soft and desktop_resume continue past this point.
        if (!a11yRunning &&
            (AccessibilityEnabler.adbReady.get() ||
                    AccessibilityEnabler.writeInProgress.get() ||
                    a11yEnableInFlight.get())
        ) {
            if (action == "manual_retry" || action == "auto_force_recover" ||
                action == "post_force_soft" || action == "desktop_resume"
            ) {
                // 手动/强制恢复类动作不受 in-flight 限制
            } else {
                if (isBoot) {
                    handleBootCycle(context, action)
                }
                Log.i("NavBarBootCoordinator", "$source: skip recover while a11y enable in-flight / force-stop pending")
                return
            }
        }
        // Desktop overlays are ensured before the boot cycle is recorded.
        runOnMain(context)
        if (isBoot) handleBootCycle(context, action)

        // With the service alive, BootCoordinator is told it is ready once the overlay is up or
        // the nav bar is not wanted. Otherwise a forced recheck is scheduled in 2000 ms.
        if (LauncherNavBarAccessibilityService.instance != null) {
            Log.i("NavBarBootCoordinator", "$source: a11y alive, sync overlays")
            syncNavOverlays(context)
            syncNavBarState(context)
            if (isNavBarOverlayUp(context)) {
                BootCoordinator.onAccessibilityReady(context, "a11y-alive-sync:$action")
            } else if (force && !wantNav) {
                BootCoordinator.onAccessibilityReady(context, "feature-a11y:$action")
            } else if (!wantNav) {
                BootCoordinator.onAccessibilityReady(context, "secondary-a11y:$action")
            } else {
                syncNavOverlays(context)
                runOnMain(context)
                scheduleA11yRecover(context, action, source)
            }
            return
        }

        val coreClient = AcCoreServiceClient.getInstance()
        // Picks a route when ADB is not authorized. For example, core usable but not
        // remote-connected, without WRITE_SECURE_SETTINGS: shouldTryCoreRpc is false and
        // shouldTryHostWrite is true, so recovery continues. When ADB is authorized, both flags
        // are false and the check below still passes.
        val shouldTryCoreRpc = !isLocalAdbAuthorized(context) &&
            (AcCoreServiceLauncher.isUsableCoreUp() &&
                coreClient.isConnected() && coreClient.isRemoteConnected())
        val shouldTryHostWrite = !isLocalAdbAuthorized(context) &&
            (AcCoreServiceLauncher.isUsableCoreUp() ||
                AccessibilityEnabler.hasWriteSecureSettings(context))
        // No ADB and no route: the overlays are resynced only if the service came up meanwhile;
        // otherwise the call waits for onAdbAuthorized.
        if (!isLocalAdbAuthorized(context) && !shouldTryCoreRpc && !shouldTryHostWrite) {
            runOnMain(context)
            if (LauncherNavBarAccessibilityService.instance != null) {
                syncNavOverlays(context)
                syncNavBarState(context)
                if (isNavBarOverlayUp(context)) {
                    BootCoordinator.onAccessibilityReady(context, "no-adb-alive-sync")
                    LauncherHelper.mainActivityRef?.get()
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                        ?.refreshDesktop()
                    return
                }
            }
            Log.i("NavBarBootCoordinator", "$source: no ADB, wait authorize before write")
            return
        }

        // After an enable has been claimed this boot, unforced actions only resync. A dead service
        // releases the claim and falls through to a full enable.
        if (a11yClaimedThisBoot.get() && action != "manual_retry" && action != "auto_force_recover" &&
            action != "post_force_soft" && action != "desktop_resume") {
            if (LauncherNavBarAccessibilityService.instance != null) {
                Log.i("NavBarBootCoordinator", "$source: a11y enable already claimed this boot, sync only")
                syncNavOverlays(context)
                syncNavBarState(context)
                if (isNavBarOverlayUp(context)) {
                    BootCoordinator.onAccessibilityReady(context, "claimed-sync:$action")
                }
                return
            }
            Log.w("NavBarBootCoordinator", "$source: claimed but a11y dead, reclaim full enable")
            a11yClaimedThisBoot.set(false)
        }

        // Loses the race when another caller already set the flag, so only one enable task is
        // submitted.
        if (!a11yEnableInFlight.compareAndSet(false, true)) {
            Log.i("NavBarBootCoordinator", "$source: another thread is enabling accessibility")
            return
        }

        // For example, with ADB authorized and action desktop_resume this gives 1, so the log
        // reads at most 2 handshakes. Without authorization it is always 0.
        val extraHandshakes = if (isLocalAdbAuthorized(context) && (
            isBoot || action in listOf(
                "after_core", "app_cold_start", "manual_retry",
                "auto_force_recover", "first_launch_complete", "adb_authorized", "a11y_destroyed",
                "feature_need_a11y", "desktop_resume",
                "nudge_a11y_dead", "post_force_soft", "adb_fail_retry"
            )
        )) 1 else 0
        // Excluding post_force_soft keeps the recovery that scheduleSoftRestart dispatches after a
        // force stop from requesting another force stop.
        val forceStop = wantNav &&
            !force &&
            action != "nudge_a11y_dead" &&
            action != "post_force_soft" &&
            isLocalAdbAuthorized(context)
        Logger.log("外层开无障碍 action=$action 握手最多${1 + extraHandshakes}次 forceStop=$forceStop")
        worker.execute(AccessibilityEnableTask(action, context, source, wantNav, extraHandshakes, forceStop))
    }

    /**
     * Runs inline on the main thread, otherwise posts to the main handler, so
     * ensureDesktopOverlays always runs on the main thread.
     */
    private fun runOnMain(context: Context) {
        val run = Runnable {
            BootCoordinator.ensureDesktopOverlays(context)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run()
        else mainHandler(context).post(run)
    }

    private fun scheduleA11yRecover(context: Context, action: String, source: String) {
        // The flag is cleared before the checks, so the runnable itself can schedule the next
        // recheck. It skips work while sleeping or once the overlay is up, and otherwise runs a
        // forced recovery.
        if (!a11yRecoverScheduled.compareAndSet(false, true)) return
        mainHandler(context).postDelayed(
            {
                a11yRecoverScheduled.set(false)
                if (powerState == PowerState.SLEEPING) return@postDelayed
                if (isNavBarOverlayUp(context)) return@postDelayed
                recoverNavBar(context, action, source, true)
            },
            2000L
        )
    }

    /**
     * One soft restart at a time, 2500 ms later, dispatched as post_force_soft with the triggering
     * action passed as its source.
     */
    fun scheduleSoftRestart(context: Context, action: String) {
        if (!softRestartScheduled.compareAndSet(false, true)) return
        Logger.log("强停后延后软开 2500ms ($action)")
        mainHandler(context).postDelayed(
            {
                softRestartScheduled.set(false)
                if (powerState == PowerState.SLEEPING) return@postDelayed
                dispatchRecover(context, "post_force_soft", action, false)
            },
            2500L
        )
    }

    /**
     * Requests nav init and clear from LauncherHelper, then applies the LauncherSystemBars
     * overlays in both branches. SystemBarPolicy is applied only when the nav bar is disabled.
     */
    fun syncNavOverlays(context: Context) {
        LauncherHelper.requestNavInit()
        LauncherHelper.requestNavClear()
        val app = context.applicationContext
        LauncherHelper.requestNavInit()
        if (!LauncherSystemBars.isNavBarEnabled(app)) {
            LauncherSystemBars.applyOverlays(app)
            SystemBarPolicy.apply(app)
        } else {
            LauncherSystemBars.isNavBarEnabled(app)
            LauncherSystemBars.applyOverlays(app)
        }
    }

    fun syncNavBarState(context: Context) {
        StatusBarCover.refresh()
        // The traffic light refreshes only when the desktop is ready and a refresh is pending; the
        // status-bar cover always refreshes.
        if (BootCoordinator.isDesktopReady(context) && TrafficLightController.pendingRefresh) {
            TrafficLightController.refresh(context.applicationContext)
        }
    }

    /**
     * Unlike the gates in recoverNavBar and onScreenOn, writeInProgress is not part of this check.
     */
    fun isEnableInFlight(): Boolean =
        a11yEnableInFlight.get() || AccessibilityEnabler.adbReady.get()

    /**
     * Runs the task at once unless an enable is in flight. For example, a first home-pin:… reason
     * is wrapped and queued with homePinQueued set, and a second home pin is then dropped. Other
     * tasks queue until 16 are held, then are dropped.
     */
    fun runOrQueueHomePin(reason: String, task: () -> Unit) {
        if (!isEnableInFlight()) {
            task()
            return
        }
        if (reason.startsWith("home-pin:")) {
            synchronized(queueLock) {
                if (homePinQueued) {
                    Logger.log("开栏独占：补钉已暂缓，合并跳过 ($reason)")
                    return
                }
                if (pendingOpenQueue.size >= 16) {
                    Logger.log("开栏暂缓队列已满，丢弃 ($reason)")
                    return
                }
                homePinQueued = true
                pendingOpenQueue.add {
                    // The wrapper clears the flag under the lock before running the task, so a
                    // later home pin can queue again.
                    synchronized(queueLock) { homePinQueued = false }
                    task()
                }
            }
            Logger.log("开栏独占：暂缓补钉（仅留一票）($reason)")
            return
        }
        Logger.log("开栏独占：暂缓 ($reason)")
        synchronized(queueLock) {
            if (pendingOpenQueue.size < 16) {
                pendingOpenQueue.add(task)
                return
            }
            Logger.log("开栏暂缓队列已满，丢弃 ($reason)")
        }
    }

    /**
     * While sleeping, only resyncs overlays that are already up and never starts a recovery.
     * Awake, it goes on only if a feature needs overlays, the shell is ready and no enable is in
     * flight.
     */
    fun onScreenOn(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // 800ms 内的连续亮屏事件只处理一次
        if (now - lastScreenOnElapsedMs < 800L) return
        lastScreenOnElapsedMs = now
        if (powerState == PowerState.SLEEPING) {
            if (isNavBarOverlayUp(context)) {
                syncNavOverlays(context)
                syncNavBarState(context)
            }
            return
        }
        if (!isNavRecoverReady(context)) return
        if (!BootCoordinator.shellReady.get()) {
            return
        }
        if (isNavBarOverlayUp(context)) {
            Log.i("NavBarBootCoordinator", "SCREEN_ON: overlays alive")
            syncNavBarState(context)
            return
        }
        // The service is alive but the overlay is down: resync, then recheck in 2000 ms with a
        // forced recovery.
        if (LauncherNavBarAccessibilityService.instance != null) {
            syncNavOverlays(context)
            syncNavBarState(context)
            scheduleA11yRecover(context, Intent.ACTION_SCREEN_ON, "ScreenOn")
            return
        }
        if (AccessibilityEnabler.adbReady.get() ||
            AccessibilityEnabler.writeInProgress.get() ||
            a11yEnableInFlight.get()
        ) {
            Log.i("NavBarBootCoordinator", "SCREEN_ON: skip recover while a11y enable in-flight")
            return
        }
        dispatchRecover(context, Intent.ACTION_SCREEN_ON, "ScreenOn", false)
    }

    /**
     * Refreshes status icons on the UI thread when the desktop is showing. It then reconnects ADB
     * and restarts boot if the shell is ready. When overlays are wanted but down, it clears the
     * claim and schedules a full recovery.
     */
    fun onAdbAuthorized(context: Context) {
        LauncherHelper.mainActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?.takeIf {
                it.isShowingDesktop() &&
                    it.statusController != null
            }
            ?.let { activity ->
                activity.runOnUiThread {
                    activity.widgetHost.refreshStatusIcons()
                }
            }
        val appContext = context.applicationContext
        AdbStateNotifier.ensureConnected(appContext)
        if (BootCoordinator.shellReady.get()) {
            BootCoordinator.restartBoot(appContext, "adb-authorized")
        }
        if (!isNavRecoverReady(context)) {
            SystemBarPolicy.apply(context)
            return
        }
        if (isNavBarOverlayUp(context)) {
            SystemBarPolicy.apply(context)
            syncNavBarState(context)
            return
        }
        a11yClaimedThisBoot.set(false)
        scheduleRecover(context.applicationContext, "adb_authorized", "LocalAdbAuthorized", false)
    }

    /**
     * Clearing both flags lets the forced recovery pass the claim check and the compareAndSet. It
     * can still be blocked while the enabler reports adbReady or writeInProgress.
     */
    fun onFeatureGate(context: Context) {
        if (LauncherNavBarAccessibilityService.instance != null) {
            syncNavBarState(context.applicationContext)
            return
        }
        a11yEnableInFlight.set(false)
        a11yClaimedThisBoot.set(false)
        dispatchRecover(context.applicationContext, "feature_need_a11y", "FeatureGate", true)
    }

    /**
     * The count is checked before scheduling and incremented when the retry runs. Counts 0 and 1
     * each schedule one retry, and at 2 nothing more is scheduled until sleep resets it.
     */
    fun scheduleDebugChannelRetry(context: Context, action: String) {
        if (debugRetryCount.get() >= 2) return
        if (!adbDebugScheduled.compareAndSet(false, true)) return
        Logger.log("开栏调试通道未通，2500ms 后补开 ($action)")
        val task = Runnable {
            adbDebugScheduled.set(false)
            pendingRunnable = null
            debugRetryCount.incrementAndGet()
            dispatchRecover(context, "adb_fail_retry", action, false)
        }
        pendingRunnable = task
        mainHandler(context).postDelayed(task, 2500L)
    }

    /**
     * Returns the object itself.
     */
    val instance: NavBarBootCoordinator
        get() = this

    /** The accessibility enable was claimed in this boot cycle. */
    val accessibilityClaimed: AtomicBoolean
        get() = a11yClaimedThisBoot

    /** An enable/rebind pass is queued or running. */
    val rebinding: AtomicBoolean
        get() = a11yEnableInFlight

    /**
     * Read-only view of powerState.
     */
    val state: PowerState
        get() = powerState

    /**
     * Same check as isEnableInFlight.
     */
    fun isConnecting(): Boolean = isEnableInFlight()

    /** The launcher's own nav bar is switched on (the OEM bar is off). */
    fun isEnabled(context: Context): Boolean = LauncherSystemBars.isOemNavBarDisabled(context)

    /**
     * Same check as isNavRecoverReady.
     */
    fun isReady(context: Context): Boolean = isNavRecoverReady(context)

    /**
     * True only while the accessibility service instance exists.
     */
    fun isBound(context: Context): Boolean = LauncherNavBarAccessibilityService.instance != null

    /** Enables the accessibility service again (over local ADB where authorized) and rebinds it. */
    fun adbEnableAndRebind(context: Context, action: String, source: String, force: Boolean) =
        dispatchRecover(context.applicationContext, action, source, force)
}
