/*
 * Launches one user-chosen app after a vehicle power-on and later brings the user back to the home
 * screen. State is split between this singleton's atomic gates and task fields, and
 * SharedPreferences entries keyed to the recorded power-on elapsed time, so "pending" and "done"
 * count only for the current power-on. The call path runs in order: scheduleBootLaunch checks the
 * gates and posts a RefreshTask; tryLaunchApp marks the power-on pending, shows a hint and posts a
 * LaunchHintTask; launchViaStartActivity starts the app, then queues a check and return-home
 * tasks, or one fallback. abortLaunch, reclaim, resetState, markAlreadyHandled and
 * onSettingsChanged remove posted tasks from the same main-looper handler.
 */
package app.boot

import app.log.Logger as BootLog
import app.util.LauncherUtils
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.apps.RefreshTask
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import app.settings.PermissionUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "BootLaunchAppTask"

/**
 * Holds process-wide state, so every caller shares the same gates and handler queue.
 */
object BootLaunchAppTask {
    /**
     * The RefreshTask posted by scheduleBootLaunch, kept so that later cancel paths can remove it
     * from mainHandler.
     */
    var pendingLaunchTask: RefreshTask? = null
    var fallbackTask: RefreshTask? = null
    var pendingCheckTask: LaunchCheckTask? = null
    var pendingHintTask: LaunchHintTask? = null
    /**
     * Copied into each task when it is created; no code in this object increments it.
     */
    val generation = AtomicInteger(0)
    /**
     * Claimed by compareAndSet in scheduleBootLaunch, so only one launch is scheduled per round;
     * tryLaunchApp releases it when a gate fails and no launch is running.
     */
    val scheduled = AtomicBoolean(false)
    /**
     * Once true, tryLaunchApp returns at once; launchViaStartActivity sets it whether
     * startActivity succeeds or fails.
     */
    val launched = AtomicBoolean(false)
    /**
     * Lets scheduleFallback post only once, until onSettingsChanged clears it.
     */
    val fallbackQueued = AtomicBoolean(false)
    /**
     * Set by scheduleCheck; while it is true, scheduleBootLaunch does not queue the
     * ready_with_pending fallback.
     */
    val returnScheduled = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the two return-home tasks; each cancel path removes them from the handler before it
     * clears the list.
     */
    val pendingRunnables = ArrayList<Runnable>()
    /**
     * Makes reclaim act once; scheduleReturnHome and resetState reopen it, and markAlreadyHandled
     * closes it.
     */
    val reclaimed = AtomicBoolean(false)
    /**
     * Incremented by resetState and markAlreadyHandled, and copied into each BootLaunchTask.
     */
    val bootGeneration = AtomicInteger(0)
    val launchInProgress = AtomicBoolean(false)

    /** 排程与单次拉起。 */
    fun scheduleBootLaunch(context: Context) {
        val appContext = context.applicationContext
        if (!isBootEnabled(appContext)) {
            // The switch is read from prefs here only for the log line, so the log shows which of
            // the isBootEnabled conditions failed.
            BootLog.d("未排自启：开关关着或未选应用/应用已卸 switch=${appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("boot_launch_app_enabled", false)} pkg=${getBootPackage(appContext)}")
            return
        }
        if (AcCoreServiceClient.getInstance().isVehicleSleeping()) {
            BootLog.d("精确判定：非上电/休眠唤醒，不赛车")
            return
        }
        // 没有有效的上电记录时不排自启
        if (getBootElapsed(LauncherUtils.getPrefs(appContext)) == null) {
            BootLog.d("精确判定：无真实上电凭证，不赛车")
            return
        }
        val bootPkg = getBootPackage(appContext)
        // markBootPending writes both keys, so done together with pending means a launch began but
        // was never confirmed; only done without pending counts as finished.
        if (isBootDone(appContext) && !isBootPending(appContext)) {
            if (!launched.get()) markAlreadyHandled()
            BootLog.d("精确判定：本车次已处理，不再拉起")
            return
        }
        // When another call has already claimed the round, a pending launch that has no live task,
        // check or launch is retried once through the fallback.
        if (!scheduled.compareAndSet(false, true)) {
            if (isBootPending(appContext) && !returnScheduled.get() && !launchInProgress.get() && pendingLaunchTask == null && !launched.get()) {
                scheduleFallback(appContext, "ready_with_pending")
            }
            BootLog.d("跳过重复排程（本轮已排过） pkg=$bootPkg")
            return
        }

        // Removes any earlier launch and return-home tasks before the new one is posted, so two
        // rounds never overlap on the handler.
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()

        val localGeneration = generation.get()
        // The delay is clamped to 0..120 s; for example, 5 s gives 5000 ms, and
        // AppListSnapshot.skipDelay forces an immediate post.
        val delayMs = if (AppListSnapshot.skipDelay) 0L else getLaunchDelaySec(appContext) * 1000L
        Log.i(TAG, "schedule app launch delay=${delayMs}ms pkg=$bootPkg")
        BootLog.d("排程自启应用 gen=$localGeneration delay=${delayMs}ms pkg=$bootPkg pending=${isBootPending(appContext)}")
        val task = RefreshTask(localGeneration, appContext, 2)
        pendingLaunchTask = task
        if (delayMs <= 0L) mainHandler.post(task) else mainHandler.postDelayed(task, delayMs)
    }

    /** 启用时拉起目标应用；未启用、休眠或未选应用时在未拉起中才回滚 scheduled。 */
    fun tryLaunchApp(context: Context, fallback: Boolean) {
        val appContext = context.applicationContext
        if (launched.get()) return
        if (!isBootEnabled(appContext)) {
            // The gate is released only when no launch is running, so a launch already under way
            // is not scheduled a second time.
            if (!launchInProgress.get()) scheduled.set(false)
            return
        }
        if (AcCoreServiceClient.getInstance().isVehicleSleeping()) {
            BootLog.d("精确判定：非上电/休眠唤醒，不赛车(tryLaunch)")
            if (!launchInProgress.get()) scheduled.set(false)
            return
        }
        val pkg = getBootPackage(appContext)
        if (pkg == null) {
            if (!launchInProgress.get()) scheduled.set(false)
            return
        }
        // Set before the checks that can still abort; abortLaunch and reclaim are the paths that
        // clear it.
        launchInProgress.set(true)
        val gen = generation.get()

        if (fallback) BootLog.d("补开路径 launch pkg=$pkg")

        // This branch only logs; the launch still goes ahead even when the target is already in
        // the foreground.
        if (!fallback && !isMultimediaEntry(pkg) && PermissionUtils.foregroundPkg == pkg) {
            BootLog.d("目标已在前台，仍再拉一次 pkg=$pkg")
        }
        // Records pending for this power-on before anything is shown, so scheduleBootLaunch can
        // detect an unconfirmed launch after an interruption.
        markBootPending(appContext)

        // Falls back to the last package segment when no label is found; for example,
        // "com.example.player" gives "player", and a name without a dot is returned whole.
        val label = getAppLabel(appContext, pkg) ?: pkg.substringAfterLast('.', pkg).ifBlank { pkg }
        BootLog.d("即将拉起应用 pkg=$pkg gen=$gen uiOnly=$fallback")
        // A failure of the hint is logged and does not stop the launch.
        runCatching {
            DesktopStatusHint.showOpeningApp(appContext, appContext.getString(R.string.boot_launch_opening), appContext.getString(R.string.desktop_status_opening_desc, label))
        }.onFailure {
            Log.w("DesktopStatusHint", "showOpeningApp failed", it)
        }

        // Only one hint task stays queued; a newer call replaces the older one.
        val hintTask = pendingHintTask
        if (hintTask != null) mainHandler.removeCallbacks(hintTask)
        val launchHintTask = LaunchHintTask(gen, appContext, pkg, fallback)
        pendingHintTask = launchHintTask
        mainHandler.postDelayed(launchHintTask, 700L)
    }

    /** 用普通 startActivity 打开目标；成功后排抽查与回桌面，失败则尝试补开一次。 */
    fun launchViaStartActivity(context: Context, pkg: String, reason: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
        // A package without a launch intent counts as a failed start.
        val started = if (intent == null) {
            false
        } else {
            intent.addFlags(270663680)
            runCatching {
                context.startActivity(intent)
                Log.i(TAG, "launched via startActivity fallback pkg=$pkg")
                true
            }.onFailure {
                Log.w(TAG, "startActivity fallback failed pkg=$pkg", it)
                BootLog.d("普通打开异常 pkg=$pkg")
            }.getOrDefault(false)
        }
        // On success, done is pinned and pending is cleared before the check and the return home
        // are scheduled.
        if (started) {
            launched.set(true)
            markBootDone(context)
            BootLog.d("$reason，已普通打开，待抽查是否还停在千古 pkg=$pkg")
            scheduleCheck(context, pkg)
            scheduleReturnHome(context)
        } else {
            // launched is set on failure too, so tryLaunchApp cannot retry; the fallback task is
            // the only retry path.
            launched.set(true)
            BootLog.d("$reason 且普通打开也失败 pkg=$pkg")
            // Once the single fallback is used up, this power-on is marked done so the app is not
            // launched again.
            if (!scheduleFallback(context, "intent_fail")) {
                markBootDone(context)
                abortLaunch("$reason 且补开名额已用尽")
            }
        }
    }

    fun markBootPending(context: Context) {
        val appContext = context.applicationContext
        val prefs = LauncherUtils.getPrefs(appContext)
        val bootElapsed = getBootElapsed(prefs)
        if (bootElapsed != null) {
            // Both keys get the same value, so isBootDone and isBootPending both read true until
            // markBootDone removes pending.
            prefs.edit()
                .putLong("boot_launch_app_pending_boot_elapsed_v2", bootElapsed)
                // 同时钉为本上电已处理
                .putLong(BootStatusStore.KEY_BOOT_LAUNCH_DONE, bootElapsed)
                .apply()
            BootLog.d("记待开并钉本上电 bootAt=$bootElapsed")
        } else {
            BootLog.d("无真实上电凭证，未记待开")
        }
    }

    /** 拉起后延时抽查；回桌面早于抽查时跳过。 */
    fun scheduleCheck(context: Context, pkg: String) {
        // Multimedia entries get no check.
        if (isMultimediaEntry(pkg)) return
        val returnMs = getReturnDelaySec(context) * 1000L
        // A return delay from 1 to 2999 ms would reach home before the check; for example, 2 s
        // gives 2000 ms and the check is skipped, while 0 or 3 s keep the 2500 ms check.
        val checkDelay = if (returnMs in 1..2999) null else 2500L
        if (checkDelay == null) {
            BootLog.d("回桌面过早，跳过失败抽查 returnSec=${getReturnDelaySec(context)} pkg=$pkg")
            return
        }
        pendingCheckTask?.let { mainHandler.removeCallbacks(it) }
        // Set before posting so that scheduleBootLaunch stops offering the ready_with_pending
        // fallback.
        returnScheduled.set(true)
        val gen = generation.get()
        val checkTask = LaunchCheckTask(gen, context, pkg, checkDelay)
        pendingCheckTask = checkTask
        BootLog.d("排抽查 ${checkDelay}ms pkg=$pkg")
        mainHandler.postDelayed(checkTask, checkDelay)
    }

    /** N 秒后回桌面，共触发两次。 */
    fun scheduleReturnHome(context: Context) {
        val returnSec = getReturnDelaySec(context)
        // A delay of zero turns return-home off and only clears the hints.
        if (returnSec <= 0) {
            DesktopStatusHint.cancelAll()
            Log.i(TAG, "return delay off, stay on launched app")
            return
        }
        val firstMs = returnSec * 1000L
        // 第二次比第一次晚 1.2 秒
        val delays = longArrayOf(firstMs, firstMs + 1200L)
        val delayLabel = "after ${returnSec}s"
        // Reopened so a reclaim from an earlier round does not block this one.
        reclaimed.set(false)
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()
        val tasks = pendingRunnables
        val localGeneration = generation.get()
        val bootGen = bootGeneration.get()
        var nt = 0
        for (d in delays) {
            // Kotlin evaluates arguments left to right, so ++nt runs before nt == 2: the first
            // task gets (1, false) and the second gets (2, true).
            val task = BootLaunchTask(localGeneration, bootGen, context, ++nt, nt == 2, 0)
            tasks.add(task)
            if (d <= 0L) mainHandler.post(task) else mainHandler.postDelayed(task, d)
        }
        Log.i(TAG, "scheduled return home ($delayLabel)")
    }

    fun markBootDone(context: Context) {
        val prefs = LauncherUtils.getPrefs(context.applicationContext)
        val bootElapsed = getBootElapsed(prefs)
        // Removing pending while keeping done is the finished state that scheduleBootLaunch
        // checks.
        if (bootElapsed != null) {
            prefs.edit()
                .remove("boot_launch_app_pending_boot_elapsed_v2")
                .putLong(BootStatusStore.KEY_BOOT_LAUNCH_DONE, bootElapsed)
                .apply()
            BootLog.d("成功，已清待开并钉本上电 bootAt=$bootElapsed")
        } else {
            BootLog.d("成功，无真实上电凭证，未清待开")
        }
    }

    fun onSettingsChanged(context: Context, bootLaunchEnabled: Boolean) {
        val appContext = context.applicationContext
        // Turning the switch off cancels every queued task and ends any running launch.
        if (!bootLaunchEnabled) {
            pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
            pendingLaunchTask = null
            pendingCheckTask?.let { mainHandler.removeCallbacks(it) }
            pendingCheckTask = null
            returnScheduled.set(false)
            fallbackTask?.let { mainHandler.removeCallbacks(it) }
            fallbackTask = null
            AppListSnapshot.record("app-settings-off")
            resetState()
            if (launchInProgress.get() || pendingHintTask != null) {
                abortLaunch("settings-off:settings-off")
            }
            // If this power-on already finished, the gates stay closed so switching back on does
            // not launch again; otherwise records and gates are reset for a new attempt.
            if (isBootDone(appContext) && !isBootPending(appContext)) {
                scheduled.set(true)
                launched.set(true)
                fallbackQueued.set(true)
            } else {
                clearBootPrefs(appContext)
                scheduled.set(false)
                launched.set(false)
                fallbackQueued.set(false)
            }
            BootLog.d("自启开关关闭，已清理排程")
            return
        }
        // Switching on only reschedules after BootCoordinator has started boot scheduling.
        if (!BootCoordinator.bootLaunchScheduled.get()) {
            BootLog.d("app-settings-on-skip")
            return
        }
        scheduleBootLaunch(appContext)
    }

    fun reclaim(reason: String) {
        // Later calls do nothing until resetState or scheduleReturnHome sets reclaimed back to
        // false.
        if (!reclaimed.compareAndSet(false, true)) return
        launchInProgress.set(false)
        Log.i(TAG, "reclaim done: $reason")
        DesktopStatusHint.cancelAll()
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()
    }

    /** 重置回桌面任务并放开 reclaim。 */
    fun resetState() {
        // Bumping bootGeneration gives tasks already created a number that no longer matches the
        // current one.
        bootGeneration.incrementAndGet()
        DialogFlow.cancel("boot-app")
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()
        reclaimed.set(false)
    }

    /** 本上电已处理：关上所有闸并取消全部待执行任务。 */
    fun markAlreadyHandled() {
        // All three gates are closed, so scheduleBootLaunch, tryLaunchApp and scheduleFallback all
        // stop early.
        scheduled.set(true)
        launched.set(true)
        fallbackQueued.set(true)
        pendingLaunchTask?.let { mainHandler.removeCallbacks(it) }
        pendingLaunchTask = null
        fallbackTask?.let { mainHandler.removeCallbacks(it) }
        fallbackTask = null
        pendingCheckTask?.let { mainHandler.removeCallbacks(it) }
        pendingCheckTask = null
        pendingHintTask?.let { mainHandler.removeCallbacks(it) }
        pendingHintTask = null
        AppListSnapshot.record("app-already-handled")
        bootGeneration.incrementAndGet()
        DialogFlow.cancel("boot-app")
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()
        // reclaimed is left true so that reclaim does nothing until the state is reset.
        reclaimed.set(true)
        returnScheduled.set(false)
        launchInProgress.set(false)
        BootLog.d("已清断点闸而守住双闸，不再碰车门争坑")
    }

    fun clearBootPrefs(context: Context) {
        // Clears the done key under all three names, but leaves the power-on record itself in
        // place.
        LauncherUtils.getPrefs(context.applicationContext).edit()
            .remove("boot_launch_app_pending_boot_elapsed_v2")
            .remove(BootStatusStore.KEY_BOOT_LAUNCH_DONE)
            .remove(BootStatusStore.LEGACY_KEY_BOOT_LAUNCH_DONE)
            .remove(BootStatusStore.PREV_KEY_BOOT_LAUNCH_DONE)
            .apply()
    }

    /** The launch round that a task's sequence belongs to. */
    val attempt: AtomicInteger get() = bootGeneration

    /**
     * Returns the normalized value, so both multimedia names come back as the same token.
     */
    fun getBootAppPackage(context: Context): String? = getBootPackage(context)

    /** A launch round is under way and not yet taken back. */
    fun isActive(context: Context): Boolean = !reclaimed.get() && isBootEnabled(context)

    /** The setting switched; switched off, a running launch round stops. */
    fun setEnabled(context: Context, enabled: Boolean) {
        // Turning the switch on does nothing here; turning it off aborts and then reclaims.
        if (!enabled) {
            abortLaunch("settings-off")
            reclaim("settings-off")
        }
    }

    /**
     * Only the hint and the in-progress flag are touched; scheduled and launched stay as they
     * were.
     */
    fun abortLaunch(reason: String) {
        launchInProgress.set(false)
        pendingHintTask?.let { mainHandler.removeCallbacks(it) }
        pendingHintTask = null
        DesktopStatusHint.cancelAll()
        BootLog.d("中止拉起：$reason")
    }

    fun getAppLabel(context: Context, pkg: String): String? {
        // Multimedia entries take their label from a string resource.
        if (isMultimediaEntry(pkg)) {
            // 车机多媒体入口的显示名
            return context.getString(2131821327)
        }
        // Returns null when the package lookup throws, for example when the app is not installed.
        return runCatching {
            val packageManager = context.packageManager
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull()
    }

    fun isBootDone(context: Context): Boolean {
        val prefs = LauncherUtils.getPrefs(context.applicationContext)
        val bootElapsed = getBootElapsed(prefs) ?: return false
        // The -1 default never matches, because getBootElapsed returns only positive values.
        return prefs.getLong(BootStatusStore.KEY_BOOT_LAUNCH_DONE, -1L) == bootElapsed
    }

    fun isBootPending(context: Context): Boolean {
        val prefs = LauncherUtils.getPrefs(context.applicationContext)
        val bootElapsed = getBootElapsed(prefs) ?: return false
        return prefs.getLong("boot_launch_app_pending_boot_elapsed_v2", -1L) == bootElapsed
    }

    /**
     * Needs the switch on, a package saved and that package launchable; if any is missing, the
     * result is false.
     */
    fun isBootEnabled(context: Context): Boolean {
        if (!context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("boot_launch_app_enabled", false)) {
            return false
        }
        val pkg = getBootPackage(context) ?: return false
        return isPackageLaunchable(context, pkg)
    }

    fun isPackageLaunchable(context: Context, pkg: String): Boolean {
        // Multimedia entries count as launchable without a package lookup.
        if (isMultimediaEntry(pkg)) return true
        return runCatching { context.packageManager.getLaunchIntentForPackage(pkg) != null }.getOrDefault(false)
    }

    fun getLaunchDelaySec(context: Context): Int {
        // Stored values are clamped to 0..120 s; for example, 300 becomes 120.
        return context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("boot_launch_app_delay_sec", 0).coerceIn(0, 120)
    }

    /** 读取本次上电时刻；记录晚于当前开机时长说明已重启，作废相关记录。 */
    fun getBootElapsed(prefs: SharedPreferences): Long? {
        val bootAt = prefs.getLong("boot_event_elapsed_ms", 0L)
        // A missing or zero record means no power-on was recorded, and every per-power-on check
        // then fails.
        if (bootAt <= 0L) return null
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts after a reboot, so a record larger than now belongs to an
        // earlier boot and is removed along with the markers tied to it.
        if (now < bootAt) {
            prefs.edit()
                .remove("boot_event_elapsed_ms")
                .remove("boot_launch_app_pending_boot_elapsed_v2")
                .remove(BootStatusStore.KEY_BOOT_LAUNCH_DONE)
                .remove("boot_launch_oem_done_boot_elapsed")
                .apply()
            BootLog.d("上电纸片已过期，已作废 oldBootAt=$bootAt now=$now")
            return null
        }
        return bootAt
    }

    fun getReturnDelaySec(context: Context): Int {
        // Defaults to 3 s when unset and is clamped to 0..120 s.
        return context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("boot_launch_app_return_delay_sec", 3).coerceIn(0, 120)
    }

    /** 每次上电只补开一次。 */
    fun scheduleFallback(context: Context, reason: String): Boolean {
        // Only the first call after a reset claims the slot; later calls return false and post
        // nothing.
        if (!fallbackQueued.compareAndSet(false, true)) {
            BootLog.d("补开已排过，跳过 reason=$reason")
            return false
        }
        val gen = generation.get()
        BootLog.d("待开未确认，将补开一次 reason=$reason")
        val task = RefreshTask(gen, context, 3)
        fallbackTask = task
        return try {
            mainHandler.post(task)
            true
        } catch (e: Throwable) {
            // If posting throws, the slot is released so a later call can queue the fallback
            // again.
            fallbackQueued.set(false)
            fallbackTask = null
            BootLog.d("补开排队失败 reason=$reason")
            false
        }
    }

    fun getBootPackage(context: Context): String? {
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        // Blank or whitespace-only values count as no choice.
        val pkg = prefs.getString("boot_launch_app_package", null)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Both multimedia names map to one token so the rest of the code compares a single value.
        return if (isMultimediaEntry(pkg)) "__vehicle_multimedia__" else pkg
    }

    private fun isMultimediaEntry(pkg: String): Boolean {
        val trimmed = pkg.trim()
        return trimmed == "__vehicle_multimedia__" || trimmed == "com.fenvevia.mediacenter"
    }

    /**
     * Of these names, only KEY_BOOT_LAUNCH_DONE is read and written; the other two are only
     * removed by clearBootPrefs.
     */
    private object BootStatusStore {
        const val KEY_BOOT_LAUNCH_DONE = "boot_launch_app_done_boot_elapsed_v3"
        const val LEGACY_KEY_BOOT_LAUNCH_DONE = "boot_launch_app_done_boot_elapsed"
        const val PREV_KEY_BOOT_LAUNCH_DONE = "boot_launch_app_done_boot_elapsed_v2"
    }
}
