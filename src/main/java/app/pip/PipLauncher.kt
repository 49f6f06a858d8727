/*
 * Starts an app's activity on a chosen display and can force-stop an app. launchOnDisplay first
 * resolves a "package/activity" name. launchViaCore then asks the core service to start it, after
 * ensureCoreRunning has connected the core and, if the heartbeat's pipLaunch value is below 9,
 * restarted it; a -1 reply gets one restart and one retry. When the core path fails and ADB is
 * enabled, startAdbFallback runs am start, waits, finds a task id in the shell output and moves
 * that task to the display. InstrumentCastModule.isProjecting is rechecked between these steps,
 * and a true result gives SkippedLaunch.
 */
package app.pip

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.AdbStateNotifier
import app.launcher.task.NamedThreadFactory
import app.log.Logger
import app.shell.toShellCommand
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把应用拉起到指定显示屏: 优先走 core 高权限通道 (launchPipOnDisplay),
 * 不可用时回落 ADB `am start -W --display` + `am display move-stack`.
 */
object PipLauncher {

    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(19))

    val shellAvailable = AtomicBoolean(false)

    /**
     * 保证 core 已连接; pipLaunch 能力值 < 9 说明 core 是旧的, allowRestart 时强制重拉一次.
     */
    fun ensureCoreRunning(ac: Context, allowRestart: Boolean) {
        // Holding lock makes concurrent callers run these checks one at a time, so a caller that
        // enters after a restart sees the new heartbeat.
        synchronized(lock) {
            val ctl = AcCoreServiceClient.getInstance()
            // The 3 s wait happens only when disconnected; the heartbeat is queried either way and
            // yields -1 if the core still doesn't answer.
            if (!ctl.isConnected) {
                waitForCore(3_000L)
            }
            if (heartbeatStatus(ctl) >= 9) {
                return
            }
            if (!allowRestart) {
                return
            }
            val status = heartbeatStatus(ctl)
            // 心跳不通 (< 0) 时重拉无意义
            if (status < 0 || status >= 9) {
                return
            }
            Log.w(TAG, "高权限通道还是旧的，正在重拉再打开")
            Logger.w(TAG, "core pipLaunch<9 restart (well=${status >= 9})")
            // After a forced restart, reconnect asynchronously and poll up to 8 s so the next core
            // command can reach the restarted service.
            AcCoreServiceLauncher.forceRestartShellCore(ac, true)
            ctl.connectAsync()
            waitForCore(8_000L)
            heartbeatStatus(ctl)
        }
    }

    /**
     * 停止指定应用: 先经 core, 不行再走 ADB `am force-stop`.
     */
    fun forceStopApp(context: Context, packageName: String): Boolean {
        val target = packageName.trim()
        // A blank or whitespace-only name returns false without touching either channel.
        if (target.isEmpty()) return false
        val ctl = AcCoreServiceClient.getInstance()
        val viaCore = if (ctl.isConnected) {
            // 1 means the app was stopped and 0 is logged as a failure. Any other value, or no
            // connection, falls through to ADB.
            when (ctl.forceStopPipApp(target)) {
                1 -> true
                0 -> { Logger.w(TAG, "退出窗口停应用失败 pkg=$target"); false }
                else -> false
            }
        } else false
        if (viaCore) return true
        // Without ADB the call fails. The no-channel warning is logged only when the core is
        // disconnected too.
        if (!AdbStateNotifier.enabled.get()) {
            if (!ctl.isConnected) {
                Logger.w(TAG, "退出窗口停应用没通道 pkg=$target")
            }
            return false
        }
        val sh = AdbExecutor.execute(
            context.applicationContext.filesDir,
            AdbKeyProvider.key(),
            "am force-stop $target 2>&1".toShellCommand()
        )
        // Only a failed ADB call counts as failure; the captured output of force-stop is not
        // examined.
        if (sh.isFailure) {
            Logger.w(TAG, "退出窗口停应用失败 pkg=$target", sh.exceptionOrNull())
            return false
        }
        return true
    }

    /**
     * Sends a heartbeat with a 3 s timeout and reads its pipLaunch field. An unsuccessful reply,
     * missing data or field, or an exception all give -1. ensureCoreRunning treats 9 or more as
     * current.
     */
    fun heartbeatStatus(ctl: AcCoreServiceClient): Int =
        runCatching {
            val res = ctl.sendCommand("heartbeat", null, 3_000L)
            if (res.success) res.data?.optInt("pipLaunch", -1) ?: -1 else -1
        }.getOrDefault(-1)

    /**
     * Monitor for ensureCoreRunning, so only one thread checks or restarts the core at a time.
     */
    val lock = Any()

    /**
     * 把 [packageName] 的启动 activity 拉到 [displayId] 屏.
     */
    fun launchOnDisplay(displayId: Int, context: Context, packageName: String): LaunchResult {
        // A negative display id fails at once, while a blank package is ignored rather than
        // failed.
        if (displayId < 0) return LaunchFailure("no display")
        val app = context.applicationContext
        val target = packageName.trim()
        if (target.isEmpty()) return IgnoredLaunch

        // Builds the flattened component "package/activity". A few listed map package names get a
        // fixed activity class, some from another package prefix, and two of them match by
        // substring. Every other package uses lookups.
        val activity = when {
            target.contains("com.autonavi.amapauto") ||
                target.contains("com.autonavi.amapautp") ->
                "com.autonavi.amapauto.MainMapActivity"

            target == "com.baidu.naviauto" || target == "com.baidu.BaiduMap" ->
                "com.baidu.baidumaps.MapsActivity"

            target == "com.baidu.mapauto" ->
                "com.autonavi.amapauto.MainMapActivity"

            else -> null
        }?.let { "$target/$it" } ?: run {
            val launcherIntent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
            // A failing queryIntentActivities becomes an empty list, so the launch-intent lookup
            // still runs.
            val queriedLauncherActivity =
                (runCatching { app.packageManager.queryIntentActivities(launcherIntent, 0) }.getOrNull()
                    ?: emptyList()).firstOrNull { it.activityInfo?.packageName == target }
            val activityName = if (queriedLauncherActivity != null) {
                queriedLauncherActivity.activityInfo.name
            } else {
                // Prefers the launch intent's explicit component class and resolves the intent
                // only when none is set.
                app.packageManager.getLaunchIntentForPackage(target)
                    ?.let { it.component?.className ?: it.resolveActivity(app.packageManager)?.className }
            }

            // If no class is found, the whole expression is null and the launch is ignored.
            activityName?.let { "$target/$it" }
        } ?: return IgnoredLaunch

        // Projection is checked before the core attempt, after it and again before ADB, so a
        // projection seen after the core's waits still skips the launch.
        val res = if (InstrumentCastModule.isProjecting(app, target)) {
            Log.w(TAG, "launch skipped, on instrument pkg=$target")
            SkippedLaunch
        } else {
            Log.w(TAG, "launch pkg=$target displayId=$displayId flatten=$activity")

            if (launchViaCore(displayId, app, activity, target, allowRetry = true)) {
                Launched
            } else if (InstrumentCastModule.isProjecting(app, target)) {
                Log.w(TAG, "launch skipped after wait, on instrument pkg=$target")
                SkippedLaunch
            } else {
                // When the core fails, ADB is used if enabled. Otherwise a connected core gives
                // LaunchFailure, because it answered but did not launch, and no channel at all
                // gives NoChannel.
                when {
                    AdbStateNotifier.enabled.get() -> {
                        if (InstrumentCastModule.isProjecting(app, target)) {
                            SkippedLaunch
                        } else {
                            startAdbFallback(displayId, app, activity, target)
                        }
                    }
                    AcCoreServiceClient.getInstance().isConnected ->
                        LaunchFailure("not on display")

                    else -> NoChannel
                }
            }
        }
        return res
    }

    private const val TAG = "qg.pip"

    // =====================================================================
    // core 路径
    // =====================================================================

    fun waitForCore(timeoutMs: Long) {
        val ctl = AcCoreServiceClient.getInstance()
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            if (ctl.isConnected) return
            try {
                Thread.sleep(200)
            } catch (ie: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        ctl.isConnected
    }

    /**
     * Reply 1 from launchPipOnDisplay means launched. -1 forces a restart and retries once,
     * recursing with allowRetry false so the retry cannot repeat. Any other reply fails.
     * allowRetry also decides whether ensureCoreRunning may restart the core.
     */
    fun launchViaCore(
        displayId: Int,
        ac: Context,
        activity: String,
        target: String,
        allowRetry: Boolean
    ): Boolean {
        ensureCoreRunning(ac, allowRetry)
        // A projection that begins while the core is being waited for aborts the launch before any
        // command is sent.
        if (InstrumentCastModule.isProjecting(ac, target)) return false
        val ctl = AcCoreServiceClient.getInstance()
        return when (ctl.launchPipOnDisplay(displayId, activity)) {
            1 -> {
                Log.w(TAG, "core ran $activity")
                true
            }

            -1 -> {
                if (!allowRetry) {
                    Log.w(TAG, "core missing $activity")
                    return false
                }
                ensureCoreRunning(ac, true)
                if (InstrumentCastModule.isProjecting(ac, target)) return false
                // 重拉 core 后只再试一次
                launchViaCore(displayId, ac, activity, target, false)
            }

            else -> {
                Log.w(TAG, "core fail $activity connected=${ctl.isConnected}")
                if (ctl.isConnected) {
                    Logger.w(TAG, "高权限通道拉起失败 $activity")
                }
                false
            }
        }
    }

    // =====================================================================
    // ADB 兜底: am start -W (等返回) + move-stack 到目标屏
    // =====================================================================

    private fun startAdbFallback(
        displayId: Int,
        ac: Context,
        activity: String,
        pkg: String
    ): LaunchResult {
        // -W makes am start wait for the launch result, and 2>&1 puts error text into the captured
        // output.
        val startOut = runShellCommand(ac, "am start -W --display $displayId $activity 2>&1")
        if (startOut == null) {
            Logger.w(TAG, "假屏幕拉起命令失败 pkg=$pkg")
            return LaunchFailure("am start failed")
        }
        val low = startOut.lowercase()
        // Rejection words are only logged here; the result is decided at the end from the output
        // and the task id.
        if (low.contains("error") || low.contains("exception") || low.contains("permission denial")) {
            Logger.w(TAG, "假屏幕拉起被拒 pkg=$pkg out=${startOut.take(120)}")
        }
        // 等待启动完成再查任务栈; 这两类地图等得短些
        val waitMs = (if (!activity.contains("com.fenvevia.launchermap") && !activity.contains("com.fenvevia.naviauto")) 6L
        else 2L) * 1000L
        try {
            Thread.sleep(waitMs)
        } catch (ie: InterruptedException) {
            // An interrupt cuts the wait short, but the task lookup and move still run.
            Thread.currentThread().interrupt()
        }
        val stacks = runShellCommand(ac, "am stack list 2>&1") ?: ""
        val recents = runShellCommand(ac, "dumpsys activity recents 2>&1")
        // Recents, stack list and start output are joined so the parsers search all three; a
        // failed recents call adds an empty string.
        val dump = (recents ?: "") + "\n" + stacks + "\n" + startOut
        if (InstrumentCastModule.isProjecting(ac, pkg)) {
            return SkippedLaunch
        }
        // 从任务栈输出里找目标包可挪动的任务 id
        var taskId = PipShellHelper.findTaskIdInRecents(dump, pkg)
        // If no id is found directly, fall back to the package's stacks in the stack list. An
        // empty id means none was found.
        if (taskId.isEmpty()) {
            val task = PipShellHelper.findStackOffDisplay(-1, PipShellHelper.findPackageStacks(dump, pkg))
            taskId = PipShellHelper.stackIdOf(task)
        }
        Log.w(TAG, "adb start=${startOut.take(120)} moveId=$taskId")
        // With no task id the move is skipped, but the result below can still be Launched if am
        // start reported success.
        if (taskId.isEmpty()) {
            Logger.w(TAG, "找不到可挪的任务 pkg=$pkg")
        } else {
            val moveOut = runShellCommand(ac, "am display move-stack $taskId $displayId 2>&1")
            Log.w(TAG, "adb move=$moveOut")
            if (moveOut == null) {
                Logger.w(TAG, "挪任务失败 id=$taskId")
            }
        }
        // Failure needs both conditions: the start output has neither "Starting:" nor "Status: ok"
        // (case-insensitive), and no task id was found. For example, output "Error: Activity not
        // started" with an empty id gives LaunchFailure carrying its first 80 characters. A found
        // task id gives Launched even when move-stack returned null.
        return if (!startOut.contains("Starting:", true) && !startOut.contains("Status: ok", true) &&
            taskId.isEmpty()
        ) {
            LaunchFailure(startOut.take(80).ifEmpty { "am start rejected" })
        } else {
            Launched
        }
    }

    // =====================================================================
    // sh 工具
    // =====================================================================

    /** 执行 ADB shell 命令; 执行失败返回 null, 无输出返回 "". */
    fun runShellCommand(ac: Context, command: String): String? {
        // Every fallback shell call shares this 20 s timeout and is logged on failure. That is why
        // callers can treat null simply as "command failed".
        val sh = AdbExecutor.execute(
            ac.filesDir,
            AdbKeyProvider.key(),
            command.toShellCommand(),
            timeoutMs = 20_000L
        )
        if (sh.isFailure) {
            Logger.w(TAG, "ADB 执行失败", sh.exceptionOrNull())
            return null
        }
        return sh.getOrNull() ?: ""
    }
}
