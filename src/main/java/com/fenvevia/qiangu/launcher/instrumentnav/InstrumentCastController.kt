/*
 * Moves an app onto the instrument display and back, and force-stops apps, by sending a
 * setInstrumentCast JSON command over the core binder channel, with in-process fallbacks; results
 * come back as toasts and center-page updates. The action entry points run on the caller's thread:
 * they take the actionBusy lock, bump jobGen and hand the blocking work to the single io thread,
 * and the job posts its result back through mainHandler. Each job compares its generation with
 * jobGen before acting, so a newer action silently drops the UI step of an older one. Each job's
 * finally block either releases actionBusy or, when a return was queued meanwhile, keeps it held
 * and hands it to returnToCenter with bypassBusy. What is on the display is tracked by the
 * volatile fields and three shared preference keys.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import app.launcher.task.NamedThreadFactory
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.boot.LanguageManager
import app.launcher.ui.ToastHelper
import app.pip.NavBarController
import app.pip.PipLauncher
import app.pip.PipShellHelper
import app.log.Logger
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcCoreConnection
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 仪表投屏控制：投屏、归位、结束进程，跟 core 通道通信并按结果弹提示。
 */
object InstrumentCastController {

    /**
     * Raw outcome of one send; its status tells apply whether to stop, replace the core or fall
     * back, and toReply gives ok=true only for Ok.
     */
    class SendBox(
        val status: SendResult,
        val moved: Boolean = false,
        val err: String = "",
        val reason: String = "",
        val log: String = ""
    ) {
        fun toReply(): Reply =
            if (status == SendResult.Ok) Reply(true, moved, err, reason, log)
            else Reply(false, moved, err, reason, log)
    }

    /**
     * What apply hands to the jobs: ok with moved means the app arrived, and ok with an empty err
     * means a window close went through.
     */
    data class Reply(
        val ok: Boolean,
        val moved: Boolean,
        val err: String = "",
        val reason: String = "",
        val log: String = ""
    ) {
        companion object {
            /**
             * Used when apply throws, so the failure path runs with moved=false and empty texts.
             */
            fun fail() = Reply(ok = false, moved = false)
        }
    }

    /**
     * Rejected is a real refusal from the core and ends apply at once; StaleCore and UnknownCmd
     * lead to one core replacement and resend; Fail goes straight to the in-process path.
     */
    enum class SendResult { Ok, Fail, UnknownCmd, StaleCore, Rejected }

    /**
     * True while the instrument window is taken to still exist, even after a failed projection; it
     * makes opens send alreadyOpen and keeps failed projections from closing the window.
     */
    @Volatile
    private var oemWindowHeld = false

    /**
     * Jobs on io post center-page updates and result handlers here instead of calling them on the
     * io thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 单线程：阻塞的 Binder 调用不占主线程。 */
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(24))

    @JvmStatic
    fun createThread(runnable: Runnable): Thread = Thread(runnable, "InstrumentCast").apply { isDaemon = true }

    /** jobGen 每次 increment 后，旧任务回 UI 前发现不相等就静默退出。 */
    private val jobGen = AtomicInteger(0)
    /**
     * Held from the start of a project, return, kill or PiP close until finishBusyThenMaybeReturn;
     * while set, new actions get a busy toast or are queued through pendingReturn.
     */
    private val actionBusy = AtomicBoolean(false)

    /** 开屏任务进行中。 */
    @Volatile
    private var openingCast = false
    /**
     * Generation of the latest projection; beginAttachIfCurrentOpen compares it with jobGen so a
     * projection that was overtaken does not attach.
     */
    @Volatile
    private var openingJob: Int = 0
    /** 忙时点过「返回」（或画中画被强停），等当前任务结束后再归位。 */
    private val pendingReturn = AtomicBoolean(false)

    /**
     * Package of the projection running on io, null otherwise; set at job start and cleared in its
     * finally, and counted as projected by isLiveProjected.
     */
    @Volatile
    private var castingInFlightPkg: String? = null

    /** 最近一次投屏成功的包名。 */
    @Volatile
    private var lastProjectedPkg: String? = null

    /**
     * Makes ensureWindowReadyListen register its listener only once per process.
     */
    private val windowReadyListen = AtomicBoolean(false)

    fun isOpeningCast(): Boolean = openingCast

    /** 把应用投到仪表屏。 */
    fun projectApp(context: Context, packageName: String, stackId: String = "", component: String = ""): Boolean =
        projectApp(context, packageName, stackId, openOemCast = false, component = component)

    /**
     * openOemCast says the window already exists; ensureLastRun launches the app before sending
     * the command.
     */
    private fun projectApp(
        context: Context,
        pkg: String,
        stack: String,
        openOemCast: Boolean,
        component: String = "",
        ensureLastRun: Boolean = false
    ): Boolean {
        val ctx = context.applicationContext
        val target = pkg.trim()
        if (target.isEmpty()) return false
        InstrumentCastMirrorClient.warmupAsync(ctx)
        // Already projected and idle: reopen the center page and report success without sending
        // anything. When busy this shortcut is skipped, so the busy check below answers.
        if (isLiveProjected(target) && !actionBusy.get()) {
            mainHandler.post { InstrumentCastCenterHost.show(ctx, target) }
            ToastHelper.showResource(ctx, false, R.string.overview_toast_instrument_cast_already)
            return true
        }
        // Only one action may run; a second tap while busy gets a toast and false without touching
        // jobGen.
        if (!actionBusy.compareAndSet(false, true)) {
            ToastHelper.showResource(ctx, false, R.string.overview_toast_app_action_busy)
            return false
        }
        // The new generation cancels the UI step of any older job still in flight; openingJob
        // keeps it for attach checks.
        val job = jobGen.incrementAndGet()
        openingJob = job
        openingCast = true
        ensureWindowReadyListen()
        // 先显示中心占位页
        mainHandler.post { InstrumentCastCenterHost.show(ctx, target, false) }
        // The lock is released in runProjectJob's finally, not here; true only means the job was
        // queued.
        io.execute {
            runProjectJob(job, target, openOemCast, ensureLastRun, ctx, stack, component)
        }
        return true
    }

    /** 从仪表屏收回应用。 */
    fun returnToCenter(context: Context, packageName: String, stackId: String = "") =
        returnToCenter(context, packageName, stackId, bypassBusy = false)

    private fun returnToCenter(
        context: Context,
        pkg: String,
        stack: String,
        bypassBusy: Boolean
    ) {
        val ctx = context.applicationContext
        val target = pkg.trim()
        val keepStack = stack.trim()
        if (!bypassBusy && !actionBusy.compareAndSet(false, true)) {
            // 忙时先记下，等当前任务结束后再归位。
            pendingReturn.set(true)
            // Bumping jobGen while a projection opens makes that job skip posting its result, so
            // the page dismissed below is not given a success toast; the projection itself still
            // runs to its end.
            if (openingCast) jobGen.incrementAndGet()
            mainHandler.post { InstrumentCastCenterHost.dismiss() }
            ToastHelper.showResource(ctx, true, R.string.instrument_cast_returning)
            return
        }
        // bypassBusy：忙锁仍由上一个任务持有，这里直接接着归位。
        val hasMemory = rememberedPkg(ctx).isNotEmpty() ||
            LanguageManager.prefs(ctx).getBoolean("instrument_cast_on", false) ||
            oemWindowHeld
        // Nothing remembered: release the lock and stop without a toast. With bypassBusy this
        // check is left to returnToCenterJob.
        if (!bypassBusy && !hasMemory) {
            actionBusy.set(false)
            return
        }
        // Cleared so that finishing this return does not queue another one.
        pendingReturn.set(false)
        // The busy path already showed the returning toast, so the bypass path stays silent.
        if (!bypassBusy) {
            ToastHelper.showResource(ctx, true, R.string.instrument_cast_returning)
        }
        val job = jobGen.incrementAndGet()
        mainHandler.post { InstrumentCastCenterHost.dismiss() }
        io.execute {
            returnToCenterJob(job, ctx, keepStack, target)
        }
    }

    private fun runProjectJob(
        job: Int,
        target: String,
        openOemCast: Boolean,
        ensureLastRun: Boolean,
        ctx: Context,
        stack: String,
        component: String
    ) {
        var ok = false
        var moved = false
        try {
            // Overtaken before starting: return, and the finally still clears the opening flags
            // and releases the lock.
            if (job != jobGen.get()) return
            // From here isLiveProjected, isProjectedPkg and canReturn treat target as projected.
            castingInFlightPkg = target
            // 先确保应用已在运行。
            if (openOemCast || ensureLastRun) {
                ensureLastAppRunning(ctx, target)
            }
            // Checked again because launching the app can take several seconds.
            if (job != jobGen.get()) return

            // 给 core 发开屏命令
            val r = try {
                // alreadyOpen tells the core the window exists; apply also ORs in oemWindowHeld
                // itself.
                apply(ctx, true, target, openInstrumentScreenOnly = false, alreadyMirrorOpen = openOemCast || oemWindowHeld, component)
            } catch (e: Throwable) {
                Logger.d(TAG, "apply(open) 抛异常", e)
                Reply.fail()
            }
            ok = r.ok
            moved = r.moved
            // Success needs the app to have arrived, not only ok; ok with moved=false counts as a
            // failure.
            val accepted = ok && moved

            if (!accepted) {
                val log = StringBuilder("这次没投上")
                if (r.reason.isNotEmpty()) log.append(" 原因=${r.reason}")
                if (r.err.isNotEmpty()) log.append(" 错=${r.err}")
                if (r.log.isNotEmpty()) log.append(" 过程=${r.log}")
                if (r.reason.isEmpty() && r.err.isEmpty() && r.log.isEmpty()) {
                    log.append(" 通道没回过程")
                }
                Logger.d(TAG, log.toString())
            }

            // Accepted: remember window and package in memory and prefs, where later returns and
            // restoreEntryIfNeeded look for them.
            if (accepted) {
                oemWindowHeld = true
                lastProjectedPkg = target
                setProjecting(ctx, true, target, stack)
                NavBarController.refresh(ctx, target)
            } else {
                // 已有仪表窗时不撤窗，只记下窗仍在。
                if (openOemCast || oemWindowHeld) {
                    oemWindowHeld = true
                    val held = lastProjectedPkg.orEmpty().trim()
                    // The window stays held, but lastProjectedPkg no longer names a different app,
                    // so previousPkg stops sending it as prev. Example: A held, projecting B
                    // answers ok with moved=false, so lastProjectedPkg goes from A to null.
                    if (ok && !moved && held.isNotEmpty() && held != target) {
                        lastProjectedPkg = null
                    }
                } else if (r.reason != "singleOs") {
                    val closed = try {
                        apply(ctx, false, target, openInstrumentScreenOnly = true)
                    } catch (e: Throwable) {
                        Logger.d(TAG, "apply(close-fallback) 抛异常", e)
                        Reply.fail()
                    }
                    // Only ok with an empty err counts as closed; otherwise the window is taken as
                    // held, so the next open sends alreadyOpen.
                    if (closed.ok && closed.err.isEmpty()) {
                        lastProjectedPkg = null
                        oemWindowHeld = false
                        setProjecting(ctx, false)
                    } else {
                        oemWindowHeld = true
                    }
                }
            }
            // Skipped when a newer action took over; postProjectResult checks again on the main
            // thread because jobGen may move in between.
            if (job != jobGen.get()) return
            mainHandler.post {
                postProjectResult(job, accepted, ctx, openOemCast, target, r)
            }
        } finally {
            // Runs on every exit, including the early returns, so the opening flags never stay
            // set.
            openingCast = false
            castingInFlightPkg = null
            finishBusyThenMaybeReturn(ctx, target, stack)
        }
    }

    /**
     * Closes the window and clears memory and prefs on success; an exception or an error text
     * keeps oemWindowHeld true and logs warnLog.
     */
    private fun closeHeldWindow(ctx: Context, target: String, warnLog: String) {
        val closed = runCatching { apply(ctx, false, target, openInstrumentScreenOnly = true) }.getOrNull()
        if (closed != null && closed.ok && closed.err.isEmpty()) {
            lastProjectedPkg = null
            oemWindowHeld = false
            setProjecting(ctx, false)
        } else {
            Logger.d(TAG, warnLog)
            oemWindowHeld = true
        }
    }

    /** 发命令；旧 core 时换一次再发，仍不成由本进程直接发一次。 */
    private fun apply(
        ctx: Context,
        open: Boolean,
        pkg: String,
        openInstrumentScreenOnly: Boolean = false,
        alreadyMirrorOpen: Boolean = false,
        component: String = ""
    ): Reply {
        val binder = AcCoreServiceClient.getInstance()
        // prev names another package still remembered on the display; closes send none.
        val prev = if (open) previousPkg(pkg) else ""
        val alreadyOpen = alreadyMirrorOpen || oemWindowHeld
        var box = send(ctx, binder, open, pkg, prev, openInstrumentScreenOnly, alreadyOpen, component)
        // Rejected is a real answer from the core, so it is returned as-is without retry or
        // fallback.
        if (box.status == SendResult.Ok || box.status == SendResult.Rejected) return box.toReply()
        // 旧 core / 过期 binder：换一次 core 再发。
        if (box.status == SendResult.StaleCore || box.status == SendResult.UnknownCmd) {
            Logger.d(TAG, "SetInstrumentCast 旧/过期 core → 重拉一次")
            AcCoreServiceLauncher.replaceShellCore(ctx)
            // After replacing the core, wait up to 15 s for a new binder or try recoverForWrite;
            // only then resend once.
            if (binder.reacquireFreshBinder(15_000L) ||
                NavBarAcCoreConnection.recoverForWrite(ctx, binder)
            ) {
                box = send(ctx, binder, open, pkg, prev, openInstrumentScreenOnly, alreadyOpen, component)
                if (box.status == SendResult.Ok || box.status == SendResult.Rejected) return box.toReply()
            }
        }
        // 通道不通时由本进程直接发一次。
        val oemOnce = runCatching {
            if (open) InstrumentCastOemSend.project(ctx, pkg, alreadyOpen, component)
            else InstrumentCastOemSend.retract(ctx, pkg)
        }.getOrElse {
            Logger.d(TAG, "本进程开屏抛异常", it)
            InstrumentCastOemResult(false, false, it.message.orEmpty())
        }
        // An in-process success returns with empty err and reason, so callers treat it like a
        // normal success.
        if (oemOnce.ok) return Reply(true, oemOnce.moved, "", "", oemOnce.log)
        // 本进程也不成 → 恢复通道后再发一次。
        if (!NavBarAcCoreConnection.recoverForWrite(ctx, binder)) {
            Logger.d(TAG, "核心通道恢复失败")
            // Returns the last core answer, whose status is then neither Ok nor Rejected, so it
            // ends as ok=false.
            return box.toReply()
        }
        box = send(ctx, binder, open, pkg, prev, openInstrumentScreenOnly, alreadyOpen, component)
        // Only Ok counts here; a Rejected last attempt also ends as ok=false, carrying the core's
        // texts.
        if (box.status == SendResult.Ok) return box.toReply()
        Logger.d(TAG, oemOnce.log.ifEmpty { "本进程开屏也没成" })
        return box.toReply()
    }

    /**
     * Case-insensitive substring match; a match makes send report StaleCore, so apply replaces the
     * core.
     */
    private fun coreNeedsRestart(err: String): Boolean {
        // core 报这类错时需要重拉。
        val low = err.lowercase()
        return "getresources" in low || "null object reference" in low
    }

    private fun send(
        ctx: Context,
        binder: AcCoreServiceClient,
        open: Boolean,
        pkg: String,
        prev: String,
        openInstrumentScreenOnly: Boolean,
        alreadyMirrorOpen: Boolean = false,
        component: String = ""
    ): SendBox {
        // Channel not ready: Fail without sending, so apply skips the core replacement and goes to
        // the in-process path.
        if (!NavBarAcCoreConnection.prepareForWrite(ctx, binder)) {
            Logger.d(TAG, "核心通道未接受")
            return SendBox(SendResult.Fail)
        }
        // Example: opening B while A is held and the window is up gives on=true, pkg=B, prev=A,
        // alreadyOpen=true, plus component when given; a close gives on=false, pkg and
        // closeWindow.
        val body = JSONObject().put("on", open)
        if (pkg.isNotEmpty()) body.put("pkg", pkg)
        if (open && component.isNotBlank()) body.put("component", component.trim())
        if (open && prev.isNotEmpty()) body.put("prev", prev)
        if (!open) {
            body.put("closeWindow", openInstrumentScreenOnly)
        }
        if (open && alreadyMirrorOpen) body.put("alreadyOpen", true)
        val rsp = binder.sendCommandParallel("setInstrumentCast", body)
        if (!rsp.success) {
            val err = rsp.error.orEmpty()
            Logger.d(TAG, "仪表投屏命令失败: $err")
            // An unknown-command error maps to UnknownCmd, so apply replaces the core.
            if (err.contains("未知命令")) return SendBox(SendResult.UnknownCmd)
            if (coreNeedsRestart(err)) return SendBox(SendResult.StaleCore, err = err)
            return SendBox(SendResult.Fail, err = err)
        }
        val data = rsp.data
        val api = data?.optInt("api", 0) ?: 0
        // Stale means the reply lacks api or reports a level below 50, e.g. api=42; null data is
        // never stale.
        val stale = data != null && (!data.has("api") || api < 50)
        val moved = data?.optBoolean("moved", false) == true
        val errMsg = data?.optString("err", "").orEmpty()
        val log = data?.optString("log", "").orEmpty()
        val reason = data?.optString("reason", "").orEmpty()
        val ret = data?.optInt("ret", -1) ?: -1
        // 接受 = ok=true，或开屏时 ret>=0。
        val accepted = data?.optBoolean("ok", false) == true || (open && data != null && ret >= 0)
        val summary = buildString {
            append(if (open) "开" else "关")
            append(" api=").append(api).append('/').append(50)
            append(" ret=").append(ret)
            append(" 到了=").append(moved)
            if (reason.isNotEmpty()) append(" 原因=").append(reason)
            if (errMsg.isNotEmpty()) append(" 错=").append(errMsg)
            if (log.isNotEmpty()) append(" 过程=").append(log)
        }
        // A stale core that did not accept is replaced; one that accepted is kept, since the
        // window is already open.
        if (stale && !accepted) {
            Logger.d(TAG, "通道偏旧，要重拉 $summary")
            return SendBox(SendResult.StaleCore, err = errMsg, reason = reason, log = log)
        }
        if (stale) {
            Logger.d(TAG, "通道偏旧但窗已开，不再重拉 $summary")
        }
        if (!accepted) {
            Logger.d(TAG, "仪表投屏失败 $summary")
            return SendBox(SendResult.Rejected, moved, errMsg, reason, log)
        }
        // Only logged; the reply still counts as Ok, and the callers judge moved themselves.
        if (open && pkg.isNotEmpty() && !moved) {
            Logger.d(TAG, "应用没到仪表 $summary")
        } else if (!open && errMsg.isNotEmpty()) {
            Logger.d(TAG, "关仪表窗没成功 $summary")
        }
        return SendBox(SendResult.Ok, moved, errMsg, reason, log)
    }

    /**
     * Writes all three keys in one edit; turning off empties package and stack. apply() writes to
     * disk in the background, and rememberedPkg reads the in-memory field first.
     */
    private fun setProjecting(ctx: Context, on: Boolean, pkg: String = "", stack: String = "") {
        LanguageManager.prefs(ctx).edit()
            .putBoolean("instrument_cast_on", on)
            .putString("instrument_cast_pkg", if (on) pkg else "")
            .putString("instrument_cast_stack", if (on) stack else "")
            .apply()
    }

    /**
     * 当前仪表屏上的旧包名（与目标相同时为空），随开屏命令发给 core。
     */
    private fun previousPkg(target: String): String {
        val held = (lastProjectedPkg.orEmpty()).trim()
        // Example: held A and target B gives A; target A gives an empty string.
        return if (held.isEmpty() || held == target) "" else held
    }

    /**
     * Any lookup error, including a missing package, counts as absent.
     */
    private fun packageExists(ctx: Context, pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        return try {
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** 画中画开/停、归位、结束进程之后收起中心页（投递用：[GearboxTaskRunner] 14..18）。 */
    fun dismissCenterAfterPip() = InstrumentCastCenterHost.dismissOnMain()

    fun dismissCenterAfterPipStop() = InstrumentCastCenterHost.dismissOnMain()

    fun dismissCenterAfterReturn() = InstrumentCastCenterHost.dismissOnMain()

    fun dismissCenterAfterReturnStop() = InstrumentCastCenterHost.dismissOnMain()

    fun dismissCenterAfterKill() = InstrumentCastCenterHost.dismissOnMain()

    /** 仍是当前开屏任务时，让中心页开始贴附。 */
    fun beginAttachIfCurrentOpen() {
        // openingJob equals jobGen only while no other action has started since the latest
        // projection.
        if (openingJob != jobGen.get()) return
        InstrumentCastCenterHost.beginAttachIfShowing()
    }

    private fun postProjectResult(
        job: Int,
        accepted: Boolean,
        ctx: Context,
        openOemCast: Boolean,
        target: String,
        r: Reply
    ) {
        // Checked again because a return, kill or PiP stop may bump jobGen after the job posted.
        if (job != jobGen.get()) return
        if (accepted) {
            InstrumentCastCenterHost.beginAttachIfShowing()
            ToastHelper.showResource(ctx, false, R.string.instrument_cast_started)
        } else if (openOemCast || oemWindowHeld) {
            InstrumentCastCenterHost.showFailed(ctx, target)
            ToastHelper.showResource(ctx, false, R.string.overview_toast_instrument_cast_failed)
        } else {
            InstrumentCastCenterHost.dismiss()
            // singleOs gets its own message; every other failure uses the generic one.
            val toast = if (r.reason == "singleOs") {
                R.string.instrument_cast_single_os
            } else {
                R.string.overview_toast_instrument_cast_failed
            }
            ToastHelper.showResource(ctx, false, toast)
        }
    }

    private fun postReturnResult(
        job: Int,
        ok: Boolean,
        ctx: Context,
        showingOemCast: Boolean,
        pkg: String,
        r: Reply
    ) {
        if (job != jobGen.get()) return
        if (ok && showingOemCast) {
            ToastHelper.showResource(ctx, false, R.string.instrument_cast_returned)
        } else if (!ok) {
            // A failed window close re-shows the entry card with a long toast; other failures use
            // the generic toast.
            if (isWindowCloseFail(r)) {
                InstrumentCastCenterHost.showEntryIfHidden(ctx, pkg)
                ToastHelper.showResource(ctx, true, R.string.instrument_cast_close_failed)
            } else {
                if (showingOemCast) {
                    InstrumentCastCenterHost.showFailed(ctx, pkg)
                }
                ToastHelper.showResource(ctx, false, R.string.overview_toast_instrument_cast_failed)
            }
        }
    }

    /**
     * A failed close is ok together with an error, a failed call after the app had moved, or a
     * close-window marker in err or log. Example: ok=true with a non-empty err gives true.
     */
    private fun isWindowCloseFail(r: Reply): Boolean {
        if (r.ok && r.err.isNotEmpty()) return true
        if (!r.ok && r.moved) return true
        if (r.err.contains("关窗")) return true
        if (r.log.contains("关窗没送出")) return true
        return false
    }

    /** 放开忙锁；期间点过「返回」则接着归位。 */
    private fun finishBusyThenMaybeReturn(ctx: Context, target: String, stack: String) {
        // A queued return keeps the lock set and runs on the main thread with bypassBusy, so no
        // other action can slip in between; otherwise the lock is released.
        if (pendingReturn.compareAndSet(true, false)) {
            mainHandler.post { returnToCenterAfterBusy(ctx, target, stack) }
        } else {
            actionBusy.set(false)
        }
    }

    /** 忙锁未放开：以 bypassBusy 直接归位。 */
    private fun returnToCenterAfterBusy(ctx: Context, target: String, stack: String) {
        returnToCenter(ctx, target, stack, bypassBusy = true)
    }

    private fun closeWindowAfterPip(job: Int, ctx: Context, target: String) {
        try {
            if (job != jobGen.get()) return
            closeHeldWindow(ctx, target, "画中画退出后关仪表窗失败")
            // The close failed and the window is still held, so the entry card is shown again.
            if (oemWindowHeld) {
                mainHandler.post { InstrumentCastCenterHost.showEntryIfHidden(ctx, target) }
            }
        } finally {
            finishBusyThenMaybeReturn(ctx, target, "")
        }
    }

    private fun returnToCenterJob(job: Int, ctx: Context, paramStack: String, paramTarget: String) {
        try {
            if (job != jobGen.get()) return
            // Package from lastProjectedPkg or, failing that, prefs; an empty result falls back to
            // the caller's package below.
            val mem = rememberedPkg(ctx)
            val hadProjection = mem.isNotEmpty() ||
                LanguageManager.prefs(ctx).getBoolean("instrument_cast_on", false) ||
                oemWindowHeld
            // 用保存的投影包名关窗，没有时才用传入的包名。
            val pkg = if (mem.isNotEmpty()) mem else paramTarget
            // stack 目前不参与关窗。
            val stack = if (mem.isNotEmpty()) rememberedStack(ctx) else ""
            // Nothing held: return silently; the finally still releases the lock.
            if (!hadProjection) {
                return
            }
            // openInstrumentScreenOnly=true makes send put closeWindow=true in the body.
            val r = runCatching { apply(ctx, false, pkg, openInstrumentScreenOnly = true) }
                .getOrElse { Logger.d(TAG, "apply(close) 抛异常", it); Reply.fail() }
            // Same success rule as closeHeldWindow: ok and no error text.
            val ok = r.ok && r.err.isEmpty()
            if (ok) {
                lastProjectedPkg = null
                oemWindowHeld = false
                setProjecting(ctx, false)
            } else {
                oemWindowHeld = true
            }
            mainHandler.post {
                postReturnResult(job, ok, ctx, hadProjection, pkg, r)
            }
        } finally {
            // Uses the caller's package and stack, so a return queued during this one runs with
            // them.
            finishBusyThenMaybeReturn(ctx, paramTarget, paramStack)
        }
    }

    fun isProjecting(context: Context, pkg: String): Boolean = isLiveProjected(pkg)

    /**
     * Only in-memory state counts; a projection known only from prefs does not.
     */
    private fun isLiveProjected(pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        if (pkg == castingInFlightPkg) return true
        return pkg == lastProjectedPkg
    }

    /** 该包正在投屏，或仪表窗仍挂着它。 */
    private fun isProjectedPkg(ctx: Context, pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        if (pkg == castingInFlightPkg) return true
        if (pkg == lastProjectedPkg) return true
        return oemWindowHeld && pkg == rememberedPkg(ctx)
    }

    fun canReturn(context: Context, pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        if (isLiveProjected(pkg)) return true
        val inFlight = castingInFlightPkg
        // While opening, only the in-flight package can be returned, or, before it is set, the
        // package on the center page.
        if (openingCast) {
            if (!inFlight.isNullOrEmpty()) return inFlight == pkg
            val showingPkg = InstrumentCastCenterHost.showingPackage()
            return showingPkg.isNotEmpty() && showingPkg == pkg
        }
        // Idle with no held window: nothing to return.
        if (!oemWindowHeld) return false
        val held = lastProjectedPkg.orEmpty().trim()
        if (held.isNotEmpty() && held == pkg) return true
        // 入口卡片上的包也算正在投屏的包。
        return InstrumentCastCenterHost.entryPackage() == pkg
    }

    /**
     * 结束应用进程；在投屏的先关仪表窗。
     */
    fun killApp(context: Context, packageName: String, onDone: () -> Unit) {
        val ctx2 = context.applicationContext
        val target = packageName.trim()
        // Empty names and the launcher's own package are ignored without a toast.
        if (target.isEmpty() || target == ctx2.packageName) return
        if (!actionBusy.compareAndSet(false, true)) {
            ToastHelper.showResource(ctx2, false, R.string.overview_toast_app_action_busy)
            return
        }
        ToastHelper.showResource(ctx2, true, R.string.instrument_cast_kill_hint)
        // Decided before the job, so the job knows whether to close the window after stopping the
        // app.
        val projecting = isProjectedPkg(ctx2, target)
        // 在投屏时先收起中心页。
        if (projecting) {
            mainHandler.post { InstrumentCastCenterHost.dismiss() }
        }
        val job = jobGen.incrementAndGet()
        io.execute {
            killAppJob(job, projecting, ctx2, target, onDone)
        }
    }

    /**
     * 收起入口被点：未在投屏时重新投屏，否则展开中心页。
     */
    fun onCollapsedEntryClick(context: Context, packageName: String) {
        val ctx2 = context.applicationContext
        val target = packageName.trim()
        if (target.isEmpty()) return
        // Not projected and not opening: project again, passing the held window as openOemCast and
        // launching the app first; the stack is reused only for the remembered package.
        if (!isLiveProjected(target) && !openingCast) {
            val stack = if (target == rememberedPkg(ctx2)) rememberedStack(ctx2) else ""
            projectApp(
                ctx2, target, stack,
                openOemCast = oemWindowHeld,
                component = launchComponent(ctx2, target),
                ensureLastRun = true
            )
            return
        }
        // Otherwise show the center page, passing false while a projection is opening, as
        // projectApp's placeholder call does.
        mainHandler.post { InstrumentCastCenterHost.show(ctx2, target, !openingCast) }
    }

    /** 应用启动 Activity 的组件名，取不到时为空。 */
    private fun launchComponent(ctx: Context, pkg: String): String {
        if (pkg.isEmpty()) return ""
        return try {
            ctx.packageManager.getLaunchIntentForPackage(pkg)?.component?.flattenToString().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * 画中画被强停后关掉仪表窗。
     */
    fun onPipForceStopped(context: Context, packageName: String) {
        val ctx2 = context.applicationContext
        val target = packageName.trim()
        // Packages that are neither projected nor held are ignored.
        if (!isProjectedPkg(ctx2, target)) return
        if (!actionBusy.compareAndSet(false, true)) {
            // 和「返回」一样暂缓到当前任务结束。
            pendingReturn.set(true)
            // Same as the busy path of returnToCenter: the opening job's result is dropped and the
            // close runs once the lock is handed over.
            if (openingCast) jobGen.incrementAndGet()
            mainHandler.post { InstrumentCastCenterHost.dismiss() }
            return
        }
        val job = jobGen.incrementAndGet()
        mainHandler.post { InstrumentCastCenterHost.dismiss() }
        io.execute {
            closeWindowAfterPip(job, ctx2, target)
        }
        return
    }

    /**
     * 空闲时按记忆补回仪表入口；记忆的应用已不存在时清掉记忆。
     */
    fun restoreEntryIfNeeded(context: Context) {
        // Skipped while any action runs or a projection is opening.
        if (actionBusy.get() || openingCast) return
        val ctx2 = context.applicationContext
        val held = (lastProjectedPkg.orEmpty()).trim()
        // The in-memory package wins and skips the prefs checks.
        if (held.isNotEmpty()) {
            InstrumentCastCenterHost.showEntryIfHidden(ctx2, held)
            return
        }
        val prefs = LanguageManager.prefs(ctx2)
        if (!prefs.getBoolean("instrument_cast_on", false)) return
        val mem = rememberedPkg(ctx2)
        // Flag on but no package saved: the prefs are reset.
        if (mem.isEmpty()) {
            setProjecting(ctx2, false)
            return
        }
        if (!packageExists(ctx2, mem)) {
            Logger.d(TAG, "restoreEntryIfNeeded 记忆的应用已不存在，清 pref")
            setProjecting(ctx2, false)
            return
        }
        InstrumentCastCenterHost.showEntryIfHidden(ctx2, mem)
    }

    /** 后台结束进程；成功且在投屏时关仪表窗。 */
    fun killAppJob(job: Int, closeWindow: Boolean, ctx: Context, target: String, onDone: () -> Unit) {
        try {
            if (job != jobGen.get()) return
            // An exception counts as not stopped.
            val ok = runCatching { PipLauncher.forceStopApp(ctx, target) }
                .getOrElse { Logger.d(TAG, "forceStopApp 抛异常", it); false }
            // The window is closed only after a successful stop of a projected app.
            if (ok && closeWindow) {
                closeHeldWindow(ctx, target, "结束进程后关仪表窗失败")
            }
            if (ok) NavBarController.refresh(ctx, target)
            mainHandler.post {
                postKillResult(job, ok, closeWindow, ctx, target, onDone)
            }
        } finally {
            finishBusyThenMaybeReturn(ctx, target, "")
        }
    }

    /** 主线程派发结束进程结果。 */
    private fun postKillResult(
        job: Int,
        ok: Boolean,
        closeWindow: Boolean,
        ctx: Context,
        target: String,
        onDone: () -> Unit
    ) {
        if (job != jobGen.get()) return
        if (ok) {
            // Window still held after the close: show the entry card; closed: dismiss the page.
            // onDone runs only on success.
            if (closeWindow && oemWindowHeld) {
                InstrumentCastCenterHost.showEntryIfHidden(ctx, target)
            } else if (closeWindow) {
                InstrumentCastCenterHost.dismiss()
            }
            onDone.invoke()
        } else {
            // A failed stop re-shows the center page for a projected app before the failure toast.
            if (closeWindow) {
                InstrumentCastCenterHost.show(ctx, target)
            }
            ToastHelper.showResource(ctx, false, R.string.instrument_cast_kill_failed)
        }
    }

    /**
     * Memory first, then prefs, both trimmed; empty when neither is set.
     */
    private fun rememberedPkg(ctx: Context): String =
        lastProjectedPkg.orEmpty().trim().ifEmpty {
            LanguageManager.prefs(ctx).getString("instrument_cast_pkg", "").orEmpty().trim()
        }

    private fun rememberedStack(ctx: Context): String =
        LanguageManager.prefs(ctx).getString("instrument_cast_stack", "").orEmpty().trim()

    /** 主线程上启动应用，完成后放开等待。 */
    private fun startAppActivity(started: CountDownLatch, ctx: Context, intent: Intent) {
        try {
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            Logger.d(TAG, "ensureLastAppRunning startActivity 抛异常", t)
        }
        // Counted down even when starting throws, so io does not wait the full two seconds on
        // failure.
        started.countDown()
    }

    /**
     * 应用没在运行时先拉起，再轮询等它运行起来。
     */
    private fun ensureLastAppRunning(ctx: Context, pkg: String) {
        PipShellHelper.init(ctx)
        // A non-blank id from PipShellHelper is taken as running.
        if (PipShellHelper.appInfo(pkg).id.isNotBlank()) return
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) {
            Logger.d(TAG, "ensureLastAppRunning 没有启动意图")
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val started = CountDownLatch(1)
        // Started on the main thread while io waits up to 2 s for the post to run.
        mainHandler.post { startAppActivity(started, ctx, intent) }
        try {
            started.await(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
        // Then polls up to 8 times, 400 ms apart (about 3.2 s more), and returns once the app
        // runs; an interrupt restores the flag and gives up.
        repeat(8) {
            if (PipShellHelper.appInfo(pkg).id.isNotBlank()) return
            try {
                Thread.sleep(400L)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
        }
        Logger.d(TAG, "ensureLastAppRunning 拉起后仍未运行")
    }

    private fun ensureWindowReadyListen() {
        if (!windowReadyListen.compareAndSet(false, true)) return
        CoreNotificationHub.addListener(object : AcCoreServiceClient.Listener {
            override fun onConnectionChanged(connected: Boolean) {}
            override fun onNotification(methodName: String, params: JSONObject?) {
                if (methodName != "instrumentCastWindowReady") return
                val notifPkg = params?.optString("pkg")?.trim().orEmpty()
                val expect = castingInFlightPkg
                // A notification for a package other than the in-flight one is ignored; an empty
                // pkg matches any.
                if (notifPkg.isNotEmpty() && !expect.isNullOrEmpty() && notifPkg != expect) return
                val showing = InstrumentCastCenterHost.isShowing()
                val showingPkg = InstrumentCastCenterHost.showingPackage()
                if (notifPkg.isNotEmpty() && showingPkg.isNotEmpty() && notifPkg != showingPkg) return
                val held = lastProjectedPkg.orEmpty().trim()
                // While opening, attach only for the current generation; otherwise only when the
                // page shows the last projected package.
                val shouldAttach = when {
                    openingCast -> openingJob == jobGen.get()
                    showing -> showingPkg.isNotEmpty() && showingPkg == held
                    else -> false
                }
                if (!shouldAttach) return
                // Goes through beginAttachIfCurrentOpen, which attaches only when openingJob still
                // equals jobGen.
                beginAttachIfCurrentOpen()
            }
        })
    }

    private const val TAG = "InstrumentCast"
}
