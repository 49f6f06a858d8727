package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.launcher.ui.DelayedStartupCheck
import app.localmusic.CoreBootstrapTask
import app.music.MediaBootManager
import app.settings.ItemClickTask
import app.sync.SyncCoordinator as SettingsSync
import app.statusbar.AttachRetryTask
import app.statusbar.StatusBarCover
import app.trace.BootSettledNotifier
import app.trace.DesktopReadyBypass
import app.log.Logger
import app.trace.ShellWarmer
import app.update.AppUpdateManager
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide boot state. Atomic latches make each boot stage run once per power cycle. Retry,
 * fallback and staggered step tasks are posted on the main looper, and their handles are kept so
 * they can be cancelled later. The gates check the disclaimer flag, ADB access, vehicle-control
 * status and desktop readiness before the auto-launch and Core start go ahead.
 */
object BootCoordinator {
    /**
     * Every BootStepTask is posted here. This is why removeCallbacks on this handler cancels them,
     * and why all of them run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by the first onShellReady call. Later calls take its repeat path instead. Neither
     * resetBootState nor onBootDetected clears it.
     */
    val shellReady = AtomicBoolean(false)
    /**
     * One-shot latch for restartBoot's staggered heavy tasks. Only onBootDetected clears it, so a
     * second restartBoot in the same power cycle only re-checks recovery and readiness.
     */
    val heavyStarted = AtomicBoolean(false)
    /**
     * Claimed by the first kickCoreStart call that passes the vehicle-control and ADB gates. After
     * that, calls only reconnect and resync instead of starting the Core again.
     */
    val coreKicked = AtomicBoolean(false)

    /**
     * Set by the compareAndSet in scheduleBootLaunch. It is cleared only by resetBootState, so the
     * boot launch is scheduled at most once per cycle.
     */
    val bootLaunchScheduled = AtomicBoolean(false)
    /**
     * Keeps the "waiting for desktop" log to one line until resetBootState clears it.
     */
    val waitingLogged = AtomicBoolean(false)
    /**
     * When true, scheduleAutoLaunch counts the nav-bar condition as met even if nav recovery is
     * needed and the overlay is not up.
     */
    val adbFallbackAllowed = AtomicBoolean(false)

    /** 置位后桌面就绪判定不再等导航恢复 */
    @Volatile
    var accessibilityDegraded = false
    /**
     * Handle for the 12.3 s fallback that restartBoot posts. It is kept so kickCoreStart and the
     * sleep path can remove it before it fires.
     */
    var coreFallbackTask: BootStepTask? = null

    /**
     * Posted by onMainColdStart 6 s ahead and removed by onShellReady once the shell comes up.
     */
    var shellFallbackTask: BootStepTask? = null
    /**
     * Heavy first step posted by restartBoot. It is delayed 1200 ms when the nav accessibility
     * service has no instance yet.
     */
    var heavyStartTask: BootStepTask? = null
    /**
     * Early Core step. It is delayed by estimateCoreDelay at the time restartBoot runs.
     */
    var earlyCoreTask: BootStepTask? = null
    /**
     * Single 15 s retry for a held-back auto-launch. Repeated waiting calls never stack more than
     * one.
     */
    var pendingLaunchTask: BootStepTask? = null

    /**
     * Runs the gates in order: already scheduled, disclaimer accepted, no pending force-stop
     * write, desktop ready. Only a call that passes all of them reaches scheduleBootLaunch.
     */
    fun scheduleAutoLaunch(context: Context, reason: String) {
        // Quick exit only. The compareAndSet in scheduleBootLaunch is what stops two callers
        // racing through.
        if (bootLaunchScheduled.get()) return

        val lm = LanguageManager.instance
        val prefs = lm.getPrefs(context)
        // A completed first-launch setup counts as accepting the disclaimer, and the flag is
        // written back. Without either flag, the call ends without logging or retrying.
        if (!prefs.getBoolean("disclaimer_accepted", false)) {
            if (prefs.getBoolean("first_launch_setup_complete", false)) {
                lm.getPrefs(context).edit()
                    .putBoolean("disclaimer_accepted", true).apply()
            } else {
                return
            }
        }

        // 本包即将被强停时不排自启
        if (AccessibilityEnabler.isWriteInProgress.get()) {
            Logger.d("自启暂缓：本包即将强停 ($reason)")
            // The queued retry is dropped so it cannot fire during the write. A later call
            // schedules it again.
            pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
            pendingLaunchTask = null
            return
        }

        val mainActivity = LauncherHelper.getMainActivity()
        // Example: shell latched, activity in the foreground with its shell shown, no enable in
        // flight, nav recovery needed but the overlay is down and no ADB fallback. The result is
        // not ready, so the call waits.
        val desktopReady =
            shellReady.get() &&
                mainActivity?.let {
                    !it.isFinishing && !it.isDestroyed &&
                        it.isInForeground() && (it.shellShown || it.hasWindowFocus()) &&
                        !NavBarBootCoordinator.isEnableInFlight() &&
                        (!NavBarBootCoordinator.isNavRecoverReady(context) || NavBarBootCoordinator.isNavBarOverlayUp(context) || adbFallbackAllowed.get())
                } ?: false

        if (!desktopReady) {
            if (waitingLogged.compareAndSet(false, true)) {
                Logger.d("自启暂缓：等首屏/底栏就绪 ($reason)")
            }
            // Only the first waiting call posts a retry. Later calls return until the task runs or
            // is removed.
            if (pendingLaunchTask == null) {
                val task = BootStepTask(context, 2)
                pendingLaunchTask = task
                mainHandler.postDelayed(task, 15_000L)
            }
            return
        }

        scheduleBootLaunch(context, "ready:$reason")
    }

    /**
     * True as soon as the launcher reports a usable Core or an available binder. The client's
     * connection state is read only when neither holds.
     */
    fun isCoreConnected(): Boolean {
        return AcCoreServiceLauncher.isUsableCoreUp() || AcCoreServiceLauncher.isCoreBinderAvailable() ||
            (AcCoreServiceClient.getInstance().let {
                AcCoreServiceLauncher.isUsableCoreUp() && it.isConnected() && it.isRemoteConnected()
            })
    }

    /**
     * Removes the queued fallback and forgets its handle. Does nothing when none is queued.
     */
    fun cancelCoreFallback() {
        coreFallbackTask?.let { mainHandler.removeCallbacks(it) }
        coreFallbackTask = null
    }

    /**
     * Cancels both of restartBoot's early steps. The 12.3 s fallback is left alone.
     */
    fun cancelHeavyTasks() {
        heavyStartTask?.let { mainHandler.removeCallbacks(it) }
        heavyStartTask = null
        earlyCoreTask?.let { mainHandler.removeCallbacks(it) }
        earlyCoreTask = null
    }

    /**
     * Returns 0 when the Core is already usable, the nav service instance exists, or nav recovery
     * is not needed. Otherwise it returns 1500 ms. Example: cold Core, no service instance,
     * recovery needed gives 1500.
     */
    fun estimateCoreDelay(context: Context): Long {
        if (AcCoreServiceLauncher.isUsableCoreUp()) return 0L
        if (LauncherNavBarAccessibilityService.instance != null) return 0L
        if (!NavBarBootCoordinator.isNavRecoverReady(context)) return 0L
        return 1500L
    }

    /**
     * Only the caller that flips bootLaunchScheduled continues. It drops any pending auto-launch
     * retry, then prewarms the desktop, schedules the app launch and prepares the component
     * monitor.
     */
    fun scheduleBootLaunch(context: Context, reason: String) {
        if (!bootLaunchScheduled.compareAndSet(false, true)) {
            Log.d("BootReady", "boot-launch already scheduled, skip: $reason")
            return
        }
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingLaunchTask = null

        Log.i("BootReady", "schedule boot-launch: $reason")
        Logger.d("BootReady 排自启 reason=$reason")
        DesktopWarmer.prewarmDesktop(context)
        BootLaunchAppTask.scheduleBootLaunch(context)
        ComponentMonitor.prepare(context)
        // 桌面就绪后的旁路任务只派发一次
        if (DesktopReadyBypass.started.compareAndSet(false, true)) {
            val appContext = context.applicationContext
            Logger.d("桌面就绪旁路：均衡器/档位语音/自动任务/存储搬家 ($reason)")
            DesktopReadyBypass.handler.post(ItemClickTask(appContext, 5))
        }
    }

    /**
     * The persisted preference keeps an earlier local authorization even when the in-memory flag
     * is still false.
     */
    fun hasAdbAccess(context: Context): Boolean =
        AdbStateNotifier.authorized.get() ||
            context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getBoolean("local_adb_authorized", false)

    /**
     * Needs a live, foreground launcher activity whose shell is shown or focused. Nav recovery
     * must be unneeded, the accessibility service must be ready, or accessibilityDegraded must be
     * set. Unlike scheduleAutoLaunch, this does not read shellReady.
     */
    fun isDesktopReady(context: Context): Boolean {
        val appContext = context.applicationContext
        val mainActivity = LauncherHelper.getMainActivity()
        val launcherUp = mainActivity?.let {
            !it.isFinishing && !it.isDestroyed && it.isInForeground() && (it.shellShown || it.hasWindowFocus())
        } ?: false
        val recoverOk =
            !NavBarBootCoordinator.isNavRecoverReady(appContext) ||
                AccessibilityEnabler.isServiceReady(appContext) ||
                accessibilityDegraded
        return launcherUp && recoverOk
    }

    /**
     * Looser than isDesktopReady: either latch counts as visible even when there is no live
     * activity.
     */
    fun isDesktopVisible(context: Context): Boolean =
        shellReady.get() || heavyStarted.get() ||
            LauncherHelper.getMainActivity()?.let { activity ->
                !activity.isFinishing && !activity.isDestroyed &&
                    activity.isInForeground() && (activity.shellShown || activity.hasWindowFocus())
            } == true

    /**
     * Gates run in order: vehicle control applied, then ADB access or a hot Core, then the
     * coreKicked latch.
     */
    fun kickCoreStart(context: Context, reason: String) {
        if (!VehicleControlGate.isApplied(context)) {
            Log.d("BootReady", "skip core: vehicle control not applied yet ($reason)")
            Logger.d("拉车控暂缓：尚未开通（保留申请车控引导）($reason)")
            // The skip is not reported while a nav-bar enable is in flight.
            if (!NavBarBootCoordinator.isEnableInFlight()) {
                AdbStateNotifier.report("core-skip-not-applied")
            }
            return
        }
        val coreAlreadyUp = AcCoreServiceLauncher.isUsableCoreUp()
        // Example: no ADB and a cold Core means skip. A hot Core goes ahead even without ADB.
        if (!hasAdbAccess(context) && !coreAlreadyUp) {
            Log.d("BootReady", "skip core: no ADB and Core cold ($reason)")
            if (!NavBarBootCoordinator.isEnableInFlight()) {
                AdbStateNotifier.report("core-skip-no-adb")
            }
            return
        }
        // On repeat calls the connection is only refreshed: async connect, nav sync, status-bar
        // attach if the Core is up, a bind retry, and a settings sync while connecting.
        if (!coreKicked.compareAndSet(false, true)) {
            Log.d("BootReady", "core already kicked, skip: $reason")
            CoreLifecycleCoordinator.connectAsyncIfNeeded()
            LauncherHelper.requestNavSync()
            if (AcCoreServiceLauncher.isUsableCoreUp()) {
                StatusBarCover.scheduleAttach(context)
            }
            retryCoreBind("core-already-kicked:$reason")
            if (CoreConnector.isConnecting.get()) {
                SettingsSync.sync(context)
            }
            return
        }
        // A real kick makes the queued fallback unnecessary, so it is removed before connecting.
        cancelCoreFallback()
        val coreUpNow = AcCoreServiceLauncher.isUsableCoreUp()
        // The cold state is recorded before the connect, and only when the Core is not usable yet.
        if (!coreUpNow) {
            AdbStateNotifier.setCoreCold("kick-core:$reason")
        }
        Logger.flow(
            if (coreUpNow) "开始补连 Binder 车控（Core 已热）: $reason"
            else "开始后台拉 Binder 车控: $reason",
        )
        // Connects with no delay. The bootstrap task goes in as the last argument.
        CoreConnector.connect(
            context,
            0L,
            "core:$reason",
            CoreBootstrapTask(context, reason, 2),
        )
    }

    /**
     * Same disclaimer gate as scheduleAutoLaunch, but a refusal is logged here before returning.
     */
    fun requestAutoLaunch(context: Context, reason: String) {
        val lm = LanguageManager.instance
        val prefs = lm.getPrefs(context)
        if (!prefs.getBoolean("disclaimer_accepted", false)) {
            if (prefs.getBoolean("first_launch_setup_complete", false)) {
                lm.getPrefs(context).edit()
                    .putBoolean("disclaimer_accepted", true).apply()
            } else {
                Logger.d("未排自启：使用须知未同意 ($reason)")
                return
            }
        }
        scheduleAutoLaunch(context, reason)
    }

    /**
     * Logs a readiness snapshot. When the desktop is ready, it also posts the attach retry and
     * sends the settled notice. It can run on many events, so that notice may go out more than
     * once.
     */
    fun reportBootProgress(context: Context, reason: String) {
        val desktopReady = isDesktopReady(context)
        val serviceReady = AccessibilityEnabler.isServiceReady(context)
        val serviceRunning = AccessibilityEnabler.isServiceRunning()
        val navBarVisible = LauncherHelper.isNavBarVisible()
        val mainActivity = LauncherHelper.getMainActivity()?.takeIf { !it.isFinishing && !it.isDestroyed }
        Logger.d(
            "主链路进度 settled=$desktopReady 健康=$serviceReady 服务=$serviceRunning 底栏=$navBarVisible " +
                "壳亮=${mainActivity != null && mainActivity.shellShown} ($reason)",
        )
        if (desktopReady) {
            mainHandler.post(AttachRetryTask(21))
            BootSettledNotifier.notifySettled(context)
        }
    }

    /**
     * The degraded flag is set when nav recovery is not needed or the service is already ready.
     * Nothing shown clears it, so from then on isDesktopReady stops waiting for recovery.
     */
    fun onAccessibilityReady(context: Context, detail: String) {
        val appContext = context.applicationContext
        val navAlready = NavBarBootCoordinator.isNavRecoverReady(appContext)
        val svcReady = AccessibilityEnabler.isServiceReady(appContext)
        if (!navAlready || svcReady) {
            accessibilityDegraded = true
        }
        reportBootProgress(appContext, "a11y-ready:$detail")
        scheduleAutoLaunch(appContext, "a11y-ready:$detail")
    }

    /**
     * The first call latches the shell and runs the full start. Repeat calls redo the state
     * refresh, restart and auto-launch, and rely on those methods' own latches.
     */
    fun onShellReady(context: Context, reason: String) {
        val ctx = context.applicationContext
        if (!shellReady.compareAndSet(false, true)) {
            AdbStateNotifier.setStateForcStop(ctx)
            restartBoot(ctx, "shell-ready-again:$reason")
            requestAutoLaunch(ctx, "shell-ready-again:$reason")
            return
        }
        // Drops the 6 s fallback that onMainColdStart armed.
        shellFallbackTask?.let { mainHandler.removeCallbacks(it) }
        shellFallbackTask = null
        Log.i("BootReady", "shell ready: $reason")
        val nrs = LauncherNavBarAccessibilityService.instance
        // Same 1200 ms rule that restartBoot uses for the heavy start. Here it is only shown in
        // the log.
        val attachDelay = if (nrs == null) 1200L else 0L
        Logger.flow(
            "桌面壳就绪: $reason → 约${attachDelay}ms 开栏；" +
                "车控最早约${estimateCoreDelay(ctx)}ms",
        )
        LauncherHelper.checkDefaultHome(
            ctx,
            "壳亮:$reason",
        )
        ShellWarmer.warmUp(ctx, "桌面壳亮:$reason")
        // The saved boot media source is entered once the desktop is up.
        MediaBootManager.scheduleBootApply(ctx)
        // The auto-launch request runs before restartBoot, so its disclaimer migration is already
        // written when restartBoot reads the flag.
        AdbStateNotifier.setStateForcStop(ctx)
        requestAutoLaunch(ctx, "shell-ready:$reason")
        restartBoot(ctx, "shell-ready")
        // 首启向导未完成但已提前就绪时，延迟跑一次启动检查
        LauncherHelper.getMainActivity()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?.let { mainActivity ->
                mainActivity.firstLaunchSetup?.takeIf { pm ->
                    pm.activity.isInForeground() &&
                        !pm.activity.prefs().getBoolean("first_launch_setup_complete", false) &&
                        pm.activity.prefs().getBoolean("first_launch_early_ready", false) &&
                        !pm.launcherDelayScheduled
                }?.let { pm ->
                    pm.launcherDelayScheduled = true
                    pm.activity.mainHandler.postDelayed(DelayedStartupCheck(pm, 0), 800)
                }
            }

        // Reported last, after all the start requests above have been issued.
        reportBootProgress(ctx, "shell-ready:$reason")
    }

    /**
     * Leaves every latch as it is, unlike onBootDetected. Only the Core connection and the
     * auto-launch are touched.
     */
    fun onLateBootBroadcast(context: Context, reason: String) {
        val appContext = context.applicationContext
        Logger.d("晚到上电广播：车控/无障碍已在，不整轮重开 ($reason)")
        Log.i("BootReady", "late boot keep warm: $reason")
        val navAlready = LauncherNavBarAccessibilityService.instance != null
        // A live service instance or a claimed accessibility slot is enough to stop waiting for
        // nav recovery.
        if (navAlready || NavBarBootCoordinator.accessibilityClaimed.get()) {
            accessibilityDegraded = true
        }
        AdbStateNotifier.setStateForcStop(appContext)
        // The Core is touched only when vehicle control is applied and ADB or a Core connection is
        // present.
        if (
            VehicleControlGate.isApplied(appContext) &&
            (hasAdbAccess(appContext) || isCoreConnected())
        ) {
            // 已拉过 Core 只补连，否则走完整拉起
            if (coreKicked.get()) {
                CoreLifecycleCoordinator.connectAsyncIfNeeded()
                CoreConnector.connect(
                    appContext, 0L, "late-boot-reconnect:$reason", NavBarActionLambda.ACTION_15,
                )
            } else {
                kickCoreStart(appContext, "late-boot:$reason")
            }
        }
        // The auto-launch is requested only once the shell is up. Otherwise onShellReady will
        // request it.
        if (shellReady.get()) {
            requestAutoLaunch(appContext, "late-boot:$reason")
        }
    }

    /**
     * Step 3 is posted right away. If the shell is already up, the repeat-start path runs.
     * Otherwise a 6 s fallback is armed.
     */
    fun onMainColdStart(context: Context) {
        val appContext = context.applicationContext
        AppUpdateManager.onMainColdStart(appContext)
        AdbStateNotifier.refresh(appContext)
        val mainH = mainHandler

        mainH.post(BootStepTask(appContext, 3))

        if (shellReady.get()) {
            shellFallbackTask?.let { mainH.removeCallbacks(it) }
            shellFallbackTask = null
            AdbStateNotifier.setStateForcStop(appContext)
            requestAutoLaunch(appContext, "main-cold-shell-already")
            restartBoot(appContext, "main-cold-shell-already")
            return
        }

        // Any earlier fallback is removed first, so repeated cold starts leave a single one
        // queued.
        shellFallbackTask?.let { mainH.removeCallbacks(it) }
        // 壳就绪后由 onShellReady 取消
        val fallback = BootStepTask(appContext, 4).also { shellFallbackTask = it }
        mainH.postDelayed(fallback, 6000L)
    }

    /**
     * Reports only when no enable is in flight and the Core is connecting or already usable.
     */
    fun retryCoreBind(reason: String) {
        if (NavBarBootCoordinator.isEnableInFlight()) return
        if (!CoreConnector.isConnecting.get() && !AcCoreServiceLauncher.isUsableCoreUp()) return
        AdbStateNotifier.report(reason)
    }

    /**
     * Clears the launch-related latches and the bypass latch. shellReady, heavyStarted and
     * coreKicked are left for callers such as onBootDetected.
     */
    fun resetBootState() {
        bootLaunchScheduled.set(false)
        waitingLogged.set(false)
        adbFallbackAllowed.set(false)
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingLaunchTask = null
        DesktopReadyBypass.started.set(false)
    }

    /**
     * Example: recovery needed, enable in flight, Core cold means the bootstrap is queued behind
     * the home pin. Every other case goes to kickCoreStart right away.
     */
    fun onDesktopLaunchFinished(context: Context, reason: String) {
        val navReady = NavBarBootCoordinator.isNavRecoverReady(context)
        val coreHot = AcCoreServiceLauncher.isUsableCoreUp()
        if (navReady && NavBarBootCoordinator.isEnableInFlight() && !coreHot) {
            Logger.d("冷拉车控等开栏结束: $reason")
            CoreLifecycleCoordinator.connectAsyncIfNeeded()
            // The bootstrap runs when the queue releases it, not inline.
            NavBarBootCoordinator.runOrQueueHomePin(
                "kick-core:$reason",
                { CoreBootstrapTask(context, reason, 3)() },
            )
            return
        }
        if (navReady && NavBarBootCoordinator.isEnableInFlight() && coreHot) {
            Logger.d("开栏中但 Core 已热，立刻补连: $reason")
        }
        kickCoreStart(context, reason)
    }

    /**
     * Gates: disclaimer, then ADB, secure-settings write or a Core connection, then the
     * heavyStarted latch. Only the first pass posts the staggered tasks.
     */
    fun restartBoot(context: Context, reason: String) {
        AdbStateNotifier.refresh(context)
        val lm = LanguageManager.instance
        val prefs = lm.getPrefs(context)
        val disclaimerOk = when {
            prefs.getBoolean("disclaimer_accepted", false) -> true
            prefs.getBoolean("first_launch_setup_complete", false) -> {
                lm.getPrefs(context).edit()
                    .putBoolean("disclaimer_accepted", true).apply()
                true
            }
            else -> false
        }
        if (!disclaimerOk) {
            Logger.d("重活未排：使用须知未同意，等用户点同意后再开 reason=$reason")
            return
        }

        val handoffOk =
            hasAdbAccess(context) || AccessibilityEnabler.hasWriteSecureSettings(context)
        // With no way to hand off, only the nav-bar state is refreshed, and only when recovery is
        // needed.
        if (!handoffOk && !isCoreConnected()) {
            if (NavBarBootCoordinator.isNavRecoverReady(context)) {
                LauncherSystemBars.refreshNavBarState(context)
            }
            Logger.d("重活暂缓：尚无 ADB/助手/本地写栏，等授权后再错开开栏/车控 ($reason)")
            return
        }

        // Repeat calls re-dispatch recovery if the service is not ready yet. They send the settled
        // notice when the desktop is ready.
        if (!heavyStarted.compareAndSet(false, true)) {
            Log.d("BootReady", "heavy already started, skip: $reason")
            if (NavBarBootCoordinator.isNavRecoverReady(context) &&
                !AccessibilityEnabler.isServiceReady(context)
            ) {
                NavBarBootCoordinator.dispatchRecover(
                    context.applicationContext,
                    "app_cold_start",
                    "LauncherAppColdStart",
                    false,
                )
            }
            if (isDesktopReady(context)) {
                BootSettledNotifier.notifySettled(context)
            }
            return
        }

        val nav = LauncherNavBarAccessibilityService.instance
        val attachDelay = if (nav == null) 1200L else 0L
        Logger.flow(
            "开始重活($reason)：约${attachDelay}ms 开栏；最早约${estimateCoreDelay(context)}ms 试拉车控",
        )

        // Old handles are cleared before the new tasks overwrite them, so none are left queued
        // untracked.
        cancelHeavyTasks()
        cancelCoreFallback()

        // 开栏、拉车控与兜底错开执行
        heavyStartTask = BootStepTask(context, 5).also {
            mainHandler.postDelayed(it, if (LauncherNavBarAccessibilityService.instance == null) 1200L else 0L)
        }
        earlyCoreTask = BootStepTask(context, 6).also { mainHandler.postDelayed(it, estimateCoreDelay(context)) }
        coreFallbackTask = BootStepTask(context, 7).also { mainHandler.postDelayed(it, 12_300L) }
    }

    /** Puts the desktop's own overlays (status-bar cover, nav bar) back where they belong. */
    fun ensureDesktopOverlays(context: Context) {
        val appContext = context.applicationContext
        StatusBarCover.scheduleAttach(appContext)
        LauncherHelper.requestNavSync()
    }

    /** A new power cycle began: the boot latches are re-armed and the boot runs again. */
    fun onBootDetected(context: Context, reason: String) {
        val appContext = context.applicationContext
        // resetBootState leaves heavyStarted and coreKicked alone, so they are cleared here to let
        // restartBoot and kickCoreStart run again.
        resetBootState()
        heavyStarted.set(false)
        coreKicked.set(false)
        Logger.flow("新上电周期: $reason")
        // If the shell is not up yet, onShellReady starts the boot when it arrives.
        if (shellReady.get()) {
            restartBoot(appContext, reason)
            requestAutoLaunch(appContext, reason)
        }
    }

    /** Waking from vehicle sleep: the Core reconnects and the nav bar resyncs. */
    fun onVehicleWake(context: Context, reason: String) {
        val appContext = context.applicationContext
        LauncherHelper.requestNavSync()
        // A Core already kicked is only reconnected. Otherwise the gated start runs.
        if (coreKicked.get()) {
            CoreLifecycleCoordinator.connectAsyncIfNeeded()
            retryCoreBind(reason)
        } else {
            kickCoreStart(appContext, reason)
        }
        reportBootProgress(appContext, reason)
    }

    /** Vehicle sleep: queued boot steps are dropped; they are posted again on wake or boot. */
    fun pauseForVehicleSleep(reason: String) {
        // Latches are not touched. heavyStarted stays set until onBootDetected clears it.
        cancelHeavyTasks()
        cancelCoreFallback()
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingLaunchTask = null
        Log.i("BootReady", "pause for vehicle sleep: $reason")
    }

    /** The boot's heavy work has started; until then a held-back boot may be resumed. */
    val inited: AtomicBoolean get() = heavyStarted

    /** A boot held back (e.g. while PiP had the screen exclusively) runs now. */
    fun resumeBoot(context: Context, reason: String) = restartBoot(context, reason)

    /** The primary accessibility service (the nav-bar host) is up. */
    fun primaryAccessibilityService(context: Context, detail: String) = onAccessibilityReady(context, detail)
}
