/*
 * Connects a Surface to a core service so the instrument picture is mirrored onto it, forwards
 * touch events through the same service, and can tear the mirror down or warm it up in the
 * background. start launches the core through AcCoreServiceLauncher if it is not up, then polls
 * readiness. It asks for the mirror once in startOnce, and falls back to retryStart when the
 * channel rejects the request. Between every wait and remote call, the caller's abort lambda and
 * Surface.isValid are rechecked. retriedCore is shared by start, retryStart and resetRetry, and
 * loggedInjectFail by inject and resetRetry.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import app.launcher.task.NamedThreadFactory
import app.log.Logger
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import android.content.Context
import android.os.IBinder
import android.view.MotionEvent
import android.view.Surface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 中控照屏到仪表的客户端：后台预热 [warmupAsync]、贴屏 [start]、撤屏 [stop]、转发触摸 [inject]。
 */
internal object InstrumentCastMirrorClient {
    /**
     * Upper bound, and default, for each readiness wait; at the 200 ms poll interval that is about
     * 30 checks.
     */
    private const val WAIT_UP_MS = 6_000L

    /**
     * aborted separates a caller cancel or dead Surface from a real failure; the geometry defaults
     * only matter for failures, since the success branch of startOnce fills every field.
     */
    data class Result(
        val ok: Boolean,
        val aborted: Boolean = false,
        val displayId: Int = 1,
        val srcW: Int = 1920,
        val srcH: Int = 720,
        val offX: Int = 0,
        val offY: Int = 0,
    )

    /**
     * Set once retryStart has dropped the binder and forced a relaunch; volatile so a write on one
     * thread is visible to start or resetRetry on another.
     */
    @Volatile private var retriedCore = false
    @Volatile private var loggedInjectFail = false
    /**
     * A single worker, so warmup requests queue and run one after another.
     */
    private val warmIo: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(25))

    @JvmStatic
    fun createThread(runnable: Runnable): Thread = Thread(runnable, "InstCastWarm").apply { isDaemon = true }

    /** Surface 已失效或调用方要求撤销都算 abort；abort 回调本身抛异常也按 abort 处理。 */
    private fun aborted(isAborted: () -> Boolean, surface: Surface): Boolean =
        !surface.isValid || runCatching { isAborted() }.getOrDefault(true)

    /**
     * 把仪表画面贴到 [surface]。core 还没就绪时先拉起并等待，通道拒绝时补拍一次。
     *
     * @param abort 返回 true 时尽快放弃等待与贴屏。
     */
    fun start(
        context: Context,
        surface: Surface,
        defaultDisplayId: Int,
        mirrorX: Int,
        mirrorY: Int,
        owner: IBinder,
        abort: () -> Boolean = { !surface.isValid },
    ): Result {
        // Cleared on every start so each start call may do one forced rebuild in retryStart.
        retriedCore = false
        val appContext = context.applicationContext
        AcCoreServiceClient.getInstance().ensureReadyReceiver(appContext)
        if (aborted(abort, surface)) return Result(ok = false, aborted = true)
        // core 还没起：先拉起并等待；仍在启动就再等一轮，否则强制再拉一次。
        if (!AcCoreServiceClient.isCurrentMirrorUp()) {
            // First launch is not forced; a false return ends start without any wait.
            if (!AcCoreServiceLauncher.ensureInstrumentCastMirror(context = appContext, force = false)) {
                Logger.w("InstrumentCastMirrorClient", "仪表 launcher 未起 core -> fail")
                return Result(false)
            }
            // Example: 200 ms remaining is raised to 800 ms, 10,000 ms is capped at 6,000 ms, and
            // 0 or a negative value uses the full 6,000 ms.
            val los = AcCoreServiceLauncher.mirrorStartRemainingMs()
            if (!waitUntilReady(
                    if (los > 0L) {
                        los.coerceIn(
                            300L + 500L,
                            WAIT_UP_MS,
                        )
                    } else {
                        WAIT_UP_MS
                    },
                    abort,
                    surface,
                )
            ) {
                // Checked before deciding how to retry, so a cancel during the wait is reported as
                // aborted rather than as a timeout.
                if (aborted(abort, surface)) return Result(false, aborted = true)
                // If the launcher still reports a start in progress, the code waits one more full
                // round; otherwise it forces a relaunch and waits once more.
                if (AcCoreServiceLauncher.isMirrorStillStarting()) {
                    if (!waitUntilReady(WAIT_UP_MS, abort, surface)) {
                        if (aborted(abort, surface)) return Result(false, aborted = true)
                        Logger.w("InstrumentCastMirrorClient", "中控照屏还在启动 " + AcCoreServiceClient.mirrorWaitHint())
                        return Result(false)
                    }
                } else {
                    if (!AcCoreServiceLauncher.ensureInstrumentCastMirror(context = appContext, force = true)) {
                        Logger.w("InstrumentCastMirrorClient", "ensure 后仍全员 fail")
                        return Result(false)
                    }
                    if (!waitUntilReady(WAIT_UP_MS, abort, surface)) {
                        if (aborted(abort, surface)) return Result(false, aborted = true)
                        Logger.w("InstrumentCastMirrorClient", "中控照屏失败：贴屏挂名还没有 " + AcCoreServiceClient.mirrorWaitHint())
                        return Result(false)
                    }
                }
            }
        }
        // Last abort check before the remote call that attaches the Surface.
        if (aborted(abort, surface)) return Result(ok = false, aborted = true)
        val first = startOnce(surface, defaultDisplayId, mirrorX, mirrorY, owner)
        // A null result means the channel rejected the request, which is the only case that
        // reaches retryStart.
        return first ?: retryStart(appContext, surface, defaultDisplayId, mirrorX, mirrorY, owner, abort)
    }

    /** [startOnce] 被通道拒绝后的补拍：仍在启动就等它就绪，否则至多强制重建 core 一次。 */
    private fun retryStart(
        context: Context,
        surface: Surface,
        defaultDisplayId: Int,
        mirrorX: Int,
        mirrorY: Int,
        coreStderr: IBinder,
        isAborted: () -> Boolean,
    ): Result {
        // Blocks a second forced rebuild until start or resetRetry clears the flag.
        if (retriedCore) {
            Logger.w("InstrumentCastMirrorClient", "中控照屏已补拍过一次，不再重试")
            return Result(false)
        }
        // This branch only waits and retries, so it leaves retriedCore unset.
        if (AcCoreServiceLauncher.isMirrorStillStarting()) {
            // Remaining time is clamped to 200 to 6,000 ms; a remaining time of 0 gives a single
            // short 200 ms wait.
            if (!waitUntilReady(
                    AcCoreServiceLauncher.mirrorStartRemainingMs().coerceIn(
                        200L,
                        WAIT_UP_MS,
                    ),
                    isAborted,
                    surface,
                )
            ) {
                if (aborted(isAborted, surface)) return Result(false, aborted = true)
                return Result(false)
            }
            if (aborted(isAborted, surface)) return Result(ok = false, aborted = true)
            return startOnce(surface, defaultDisplayId, mirrorX, mirrorY, coreStderr) ?: run {
                Logger.w("InstrumentCastMirrorClient", "等 core 启动后补拍仍被通道拒绝")
                Result(false)
            }
        }
        // Set before the rebuild, so even a failed relaunch counts as the one allowed rebuild.
        retriedCore = true
        // The mirror binder is dropped before the forced launch, and readiness is then polled
        // afresh.
        AcCoreServiceClient.dropMirrorBinder()
        if (!AcCoreServiceLauncher.ensureInstrumentCastMirror(context = context, force = true)) {
            Logger.w("InstrumentCastMirrorClient", "ensure 局部重建全员均不可派发")
            return Result(false)
        }
        if (!waitUntilReady(WAIT_UP_MS, isAborted, surface)) {
            if (aborted(isAborted, surface)) return Result(false, aborted = true)
            Logger.w("InstrumentCastMirrorClient", "抬手局部重建后等不上 core 就绪")
            return Result(false)
        }
        if (aborted(isAborted, surface)) return Result(ok = false, aborted = true)
        return startOnce(surface, defaultDisplayId, mirrorX, mirrorY, coreStderr) ?: run {
            Logger.w("InstrumentCastMirrorClient", "重建 core 后补拍仍被通道拒绝")
            Result(false)
        }
    }

    /** 一次尝试：请求 core 把仪表画面贴到 surface。返回 null 表示通道不认这条请求，该补拍 core。 */
    private fun startOnce(
        surface: Surface,
        defaultDisplayId: Int,
        mirrorX: Int,
        mirrorY: Int,
        coreStderr: IBinder,
    ): Result? {
        // A thrown exception is returned as a plain failure, not as null, so it never triggers the
        // retry path.
        val r = runCatching {
            // mainDisplayId, mainW, mainH, viewWPx, viewHPx, layerStack, outSurface, callerStderr
            AcCoreServiceClient.getInstance().startInstrumentCastMirror(
                defaultDisplayId,
                0,
                0,
                mirrorX,
                mirrorY,
                -1,
                surface,
                coreStderr,
            )
        }
        if (r.isFailure) {
            Logger.w("InstrumentCastMirrorClient", "startInstrumentCastMirror 失败", r.exceptionOrNull())
            return Result(false)
        }
        // Reached only when the call did not throw.
        val r2 = r.getOrNull()!!
        // Status 1 is success and -1 is channel rejection (null, which asks for a retry); any
        // other status is a failure with no retry.
        return when (r2.status) {
            1 -> Result(
                ok = true,
                displayId = if (r2.displayId > 0) r2.displayId else defaultDisplayId,
                srcW = if (r2.srcW > 1) r2.srcW else 1920,
                srcH = if (r2.srcH > 1) r2.srcH else 720,
                offX = r2.offX,
                offY = r2.offY,
            )
            -1 -> {
                Logger.w("InstrumentCastMirrorClient", "中控照屏：通道不认这条 " + (if (r2.err.isBlank()) "MISSING" else r2.err))
                null
            }
            else -> {
                val msg = r2.err.takeIf { it.isNotBlank() } ?: "高权限通道没把仪表画面贴上来 stack=${r2.layerStack}"
                Logger.w("InstrumentCastMirrorClient", "中控照屏失败：$msg")
                Result(false)
            }
        }
    }

    /** 轮询 core 是否就绪，直到超时；abort 命中或线程被中断即刻 false。 */
    private fun waitUntilReady(timeoutMs: Long, isAborted: () -> Boolean, surface: Surface): Boolean {
        val t0 = System.currentTimeMillis()
        // A zero or negative timeout becomes 1 ms, so the loop still makes at least one check.
        val totalMs = timeoutMs.coerceAtLeast(1L)
        while (System.currentTimeMillis() - t0 < totalMs) {
            if (aborted(isAborted, surface)) return false
            if (AcCoreServiceClient.isCurrentMirrorUp()) return true
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so callers further up still see the interruption.
                Thread.currentThread().interrupt()
                return false
            }
        }
        // Final check after the deadline, because the core may come up during the last sleep.
        return !aborted(isAborted, surface) && AcCoreServiceClient.isCurrentMirrorUp()
    }

    fun stop() {
        // Failures are logged and swallowed, so stop never throws to its caller.
        runCatching { AcCoreServiceClient.getInstance().stopInstrumentCastMirror() }
            .onFailure { Logger.w("InstrumentCastMirrorClient", "撤掉中控照屏失败", it) }
    }

    /** 把触摸事件转发给中控高权限通道注入仪表；出错只记一次日志。 */
    fun inject(ev: MotionEvent) {
        runCatching { AcCoreServiceClient.getInstance().injectInstrumentCastMotion(ev) }
            .onFailure {
                // Only the first failure is logged until resetRetry clears the flag.
                if (!loggedInjectFail) {
                    loggedInjectFail = true
                    Logger.w("InstrumentCastMirrorClient", "中控照屏触摸转发失败", it)
                }
            }
    }

    /** 清除补拍标记与触摸转发的日志标记。 */
    fun resetRetry() {
        retriedCore = false
        loggedInjectFail = false
    }

    /** 在后台线程预热中控照屏；已就绪就直接返回，失败只记日志。 */
    fun warmupAsync(context: Context) {
        val appContext = context.applicationContext
        // Checked on the caller's thread, so no task is queued when the mirror is already up.
        if (AcCoreServiceClient.isCurrentMirrorUp()) return
        warmIo.execute {
            // Uses the launcher's default force argument rather than forcing a relaunch.
            runCatching { AcCoreServiceLauncher.ensureInstrumentCastMirror(appContext) }
                .onFailure { Logger.w("InstrumentCastMirrorClient", "中控照屏后台预热触发失败", it) }
        }
    }
}
