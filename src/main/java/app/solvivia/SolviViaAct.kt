/*
 * Carries out single vehicle automation actions and whole chains of them: climate, windows, moon
 * roof, sunshade, trunk, seat heating and ventilation, lights, wireless charging, energy feedback,
 * media volume and media launch. runActions reorders and merges a chain, then hands each item to
 * runAction, which dispatches by ActionType to one runner per device family. Each runner repeats
 * the same guards on every attempt: membership through isAutomationUnlocked, gear through
 * checkGear, readying the core, then a second gear read just before writing. All waits are
 * Thread.sleep calls on the calling thread, so every entry point blocks its caller until it
 * finishes. The object keeps no state between calls; each call has its own attempt counter and
 * timer.
 */
package app.solvivia

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.apps.isAutomationUnlocked
import app.boot.NavBarAcBridge
import app.callback.AcAction
import app.launcher.ui.ActionRunnable
import app.localmusic.LauncherTask
import app.media.OpenMediaLauncherTask
import app.music.AutomationHandler
import app.music.OpenMediaAppTask
import app.log.Logger
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreCommandBridge
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.rentadex.TrunkRepository
import com.fenvevia.qiangu.launcher.bodywindow.BodyWindowCoreBridge
import com.fenvevia.qiangu.launcher.bodywindow.BodyWindowRepository
import com.fenvevia.qiangu.launcher.bodywindow.BodyWindowValues
import com.fenvevia.qiangu.launcher.charging.WirelessChargingRepository
import com.fenvevia.qiangu.launcher.gearbox.GearboxRepository
import com.fenvevia.qiangu.launcher.light.DaytimeLightRepository
import com.fenvevia.qiangu.launcher.light.ReadingLightRepository
import com.fenvevia.qiangu.launcher.setting.EnergyFeedbackRepository
import com.fenvevia.qiangu.launcher.setting.EnergyFeedbackValues
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import com.fenvevia.qiangu.launcher.setting.SeatVentValues
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 车辆自动化执行层。
 *
 * 每个动作先做会员与档位校验，再下发空调、车窗、灯光、座椅、后备箱、无线充电、
 * 能量回馈、音量或媒体启动；未成功时按 350ms 间隔最多尝试 6 次。
 */
internal object SolviViaAct {

    /**
     * Tag for Log.i lines about skips and sends; most messages about a command that could not be
     * sent go through Logger.e with Chinese text instead.
     */
    private const val TAG = "SolviViaAct"

    // ─── 校验基元 ───

    fun isAllWindowsAtPercent(context: Context, percent: Int): Boolean {
        // A null read means the positions are unknown, so the result is false and the caller sends
        // the command rather than skipping it.
        val percents: IntArray = BodyWindowRepository.readAllWindowPercents(context) ?: return false
        for (windowPercent in percents) {
            // Every window has to match the target, and one mismatch returns false; how close
            // counts as a match is decided by BodyWindowValues.matchesWriteTargetByPercent, not
            // here.
            if (!BodyWindowValues.matchesWriteTargetByPercent(percent, windowPercent)) return false
        }
        // An empty array also reaches this line and counts as all windows in place, which makes
        // the caller skip the command.
        return true
    }

    /**
     * Its three outcomes drive every retry loop in this object: OK lets the write go ahead, RETRY
     * pauses and tries again, ABORT stops for good. With requireGear null the gear is never read.
     * Example: requireGear 3 with a read of 3 gives OK, a read of 1 gives ABORT, a read of -1
     * gives RETRY.
     */
    fun checkGear(context: Context, requireGear: Int?): GearResult {
        if (requireGear == null) return GearResult.OK
        val current = GearboxRepository.readCurrentGear(context)
        // Any negative value from readCurrentGear is treated as not yet known rather than as a
        // real gear, so it never aborts an action.
        if (current < 0) return GearResult.RETRY
        return if (current == requireGear) GearResult.OK else GearResult.ABORT
    }

    /**
     * Fixed 350 ms pause between attempts; in the six-attempt loops the sixth attempt never
     * pauses, so one action waits through at most five of these.
     */
    fun waitRetryDelay() {
        try {
            Thread.sleep(350L)
        } catch (_: InterruptedException) {
            // Restoring the interrupt flag keeps the interruption visible to callers; while the
            // flag stays set, the next Thread.sleep throws at once, so later pauses in the same
            // loop end immediately.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Climate work is delegated to the given AcAction, and this method only decides whether and
     * when it may run. It returns as soon as the action is invoked, without waiting for or
     * checking what the action does.
     */
    fun runAcAction(
        context: Context, requireGear: Int?, label: String, action: AcAction,
    ) {
        // Every waiting path returns on the sixth attempt instead of pausing, so the loop ends
        // through a return, not by running out of attempts.
        for (attempt in 1..6) {
            // Checked at the top of every attempt, so a lock that happens during the retries stops
            // the action at the next round.
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip AC $label: membership locked"); return
            }
            // First gear read, before anything touches the vehicle; a RETRY here pauses and then
            // falls through to the next round.
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip AC $label: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动空调($label)没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    // Called on every attempt that passes the first gear check and before the
                    // connection test, so it may run several times while the client is still
                    // connecting.
                    NavBarAcBridge.startEngine(context)
                    val client = AcCoreServiceClient.getInstance()
                    // A disconnected client costs an attempt and a pause; the next round reads the
                    // gear again from scratch.
                    if (!client.isConnected()) {
                        if (attempt >= 6) {
                            Logger.e("自动空调($label)没发出去：车控还没连上")
                            return
                        }
                        waitRetryDelay()
                        continue
                    }
                    // Gear is read a second time because startEngine and the connection check take
                    // time in which the gear can change; the action runs only when both reads
                    // return OK.
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> { Log.i(TAG, "skip AC $label: gear changed after connect"); return }
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动空调($label)没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                        }
                        GearResult.OK -> {
                            // The action receives the context and an AcConnectedCallback built
                            // from the same context and requireGear; invoking it ends this method
                            // whatever the action does later.
                            action.invoke(context, AcConnectedCallback(context, requireGear))
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one window's index and state in a setOneWindowState payload; sendWindowCommand has no
     * already-in-place check for this command, so it is sent whenever the guards pass.
     */
    fun setOneWindow(context: Context, window: Int, state: Int, requireGear: Int?, label: String) {
        sendWindowCommand(
            context, "setOneWindowState", requireGear, label,
            JSONObject().put("window", window).put("state", state),
        )
    }

    /**
     * 车窗/天窗/遮阳帘命令：可读到位置且已到位时跳过，否则经车控通道下发，
     * 失败时汇总原因后重试。
     */
    fun sendWindowCommand(
        context: Context, cmd: String, requireGear: Int?, label: String, payload: JSONObject?,
    ) {
        // Taken once before the first attempt, so every elapsed time logged below includes all
        // earlier attempts and their 350 ms pauses.
        val started = SystemClock.elapsedRealtime()
        // Unlike runAcAction, a failed send falls through to the end of the loop body, so after
        // the sixth failed send the loop simply ends.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                // Here a membership lock and a gear change are reported through Logger.e, while
                // the other runners log them with Log.i.
                Logger.e("自动车窗($label)没发出去：会员未开通"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Logger.e("自动车窗($label)没发出去：档位已变"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动车窗($label)没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    val client = AcCoreServiceClient.getInstance()
                    // A dropped client, or a core that AcCoreServiceLauncher does not report as
                    // usable, triggers a connect call; runCatching drops any exception, so a
                    // failed connect only shows up in the isConnected check below.
                    if (!client.isConnected() || !AcCoreServiceLauncher.isUsableCoreUp()) {
                        runCatching {
                            CoreLifecycleCoordinator.ensureConnected(
                                context, true,
                                2000L,
                            )
                        }
                    }
                    // The connect call can block, so the gear is read again before going on; RETRY
                    // uses continue here because the rest of this branch must not run on this
                    // attempt.
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> { Logger.e("自动车窗($label)没发出去：档位已变"); return }
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动车窗($label)没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {}
                    }
                    // The client fetched before ensureConnected is tested again; if it is still
                    // down the attempt is spent, and gear and connection are both checked anew
                    // next round.
                    if (!client.isConnected()) {
                        if (attempt >= 6) {
                            Logger.e("自动车窗($label)没发出去：车控还没连上")
                            return
                        }
                        waitRetryDelay()
                        continue
                    }
                    // 已到位则跳过下发
                    val sunshadeConfirmed = when (cmd) {
                        "setSunshadeOpen" -> {
                            // For the two sunshade commands the current position decides a skip;
                            // an unreadable position (null) gives false, so the command is sent.
                            // Every other command yields null and goes on to the checks below.
                            val p = BodyWindowRepository.readSunshadePercent(context)
                            p != null && BodyWindowValues.isSunshadeOpenEnough(p)
                        }
                        "setSunshadeClose" -> {
                            val p = BodyWindowRepository.readSunshadePercent(context)
                            p != null && BodyWindowValues.isClosedPercent(p)
                        }
                        else -> null
                    }
                    // Comparing with true keeps the null of non-sunshade commands from causing a
                    // skip.
                    if (sunshadeConfirmed == true) {
                        val elapsedMs = SystemClock.elapsedRealtime() - started
                        Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                        return
                    }
                    // Each listed command has a fixed target value that is compared with the
                    // current positions through BodyWindowValues; a match logs the elapsed time
                    // and returns without sending. Commands not listed here, such as
                    // setOneWindowState and setAllWindowStates, always go on to the send.
                    when (cmd) {
                        "setAllWindowsHalfOpen" ->
                            if (isAllWindowsAtPercent(context, 2)) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        "setAllWindowsOpen" ->
                            if (isAllWindowsAtPercent(context, 1)) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        "setAllWindowsVentilate" ->
                            if (isAllWindowsAtPercent(context, 5)) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        "setAllWindowsVent" ->
                            if (isAllWindowsAtPercent(context, 4)) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        "setMoonRoofOpen" -> {
                            // An unreadable moon roof position is never treated as in place, so
                            // the command is sent.
                            val p = BodyWindowRepository.readMoonRoofPercent(context)
                            if (p != null && BodyWindowValues.matchesWriteTargetByPercent(
                                    1, p)
                            ) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        }
                        "setMoonRoofVent" -> {
                            val p = BodyWindowRepository.readMoonRoofPercent(context)
                            if (p != null && BodyWindowValues.matchesWriteTargetByPercent(
                                    5, p)
                            ) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        }
                        "setMoonRoofClose" -> {
                            val p = BodyWindowRepository.readMoonRoofPercent(context)
                            if (p != null && BodyWindowValues.matchesWriteTargetByPercent(
                                    2, p)
                            ) {
                                val elapsedMs = SystemClock.elapsedRealtime() - started
                                Logger.e("自动车窗($label)已到位，跳过 耗时${elapsedMs}ms")
                                return
                            }
                        }
                    }
                    // The in-place checks above run again on every attempt, so a window that
                    // reached its target after an earlier failed send is not commanded again.
                    val response: AcCoreServiceClient.Response = BodyWindowCoreBridge.sendCommand(context, cmd, payload)
                    // Success needs both a working channel and reply data holding ok=true; a
                    // working channel whose ok is missing or false still counts as a failure and
                    // is retried.
                    if (response.success && response.data?.optBoolean("ok", false) == true) {
                        val elapsedMs = SystemClock.elapsedRealtime() - started
                        Logger.e("自动车窗($label)已下发 耗时${elapsedMs}ms")
                        // 关遮阳帘前已先关天窗：在主线程执行后续处理
                        if (cmd == "setSunshadeClose" &&
                            response.data?.optBoolean("closedMoonRoofFirst", false) == true
                        ) {
                            val app = context.applicationContext
                            val task = LauncherTask(app, 17)
                            // Runs the follow-up task at once when already on the main thread;
                            // from any other thread it is posted to the main looper wrapped in
                            // ActionRunnable, so this method returns before the task runs.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                task.invoke()
                            } else {
                                Handler(Looper.getMainLooper()).post(ActionRunnable(16, task))
                            }
                        }
                        return
                    }
                    // 汇总失败原因
                    val fails = ArrayList<String>(4)
                    // The failure summary starts with the command name, then the window and state
                    // from the payload when they are present, then one reason. Example:
                    // setOneWindowState with window 0 and state 1, over a failed channel with no
                    // error text, becomes "cmd=setOneWindowState 窗=0 态=1 通道失败:无说明".
                    fails += "cmd=$cmd"
                    if (payload != null) {
                        if (payload.has("window")) fails += "窗=${payload.optInt("window")}"
                        if (payload.has("state")) fails += "态=${payload.optInt("state")}"
                    }
                    if (!response.success) {
                        // A null or blank error text is replaced by the same placeholder, so the
                        // reason is never empty.
                        val raw = response.error?.ifBlank { "无说明" } ?: "无说明"
                        // Errors that CoreCommandBridge.isUnknownCommandError recognizes get their
                        // own wording; every other channel error is logged as a channel failure
                        // with its raw text.
                        fails += if (CoreCommandBridge.isUnknownCommandError(raw)) {
                            "帮手命令表过旧(" + raw + ")，已尝试换帮手"
                        } else {
                            "通道失败:$raw"
                        }
                    } else {
                        val data = response.data
                        if (data == null) {
                            fails += "回包空"
                        } else {
                            val d = data.optString("detail", "").trim()
                            // Only reached when the channel worked but ok was not true, so when
                            // detail is empty the ok=false note is the one added; a non-empty
                            // detail takes its place.
                            if (d.isNotEmpty()) fails += d else if (!data.optBoolean("ok", false)) {
                                fails += "ok=false无细节"
                            }
                        }
                    }
                    // All parts are joined with spaces into one line; attempts 1 to 5 log it with
                    // the attempt number and pause, and the sixth logs it as final along with the
                    // total elapsed time.
                    val lastError = fails.joinToString(separator = " ")
                    if (attempt < 6) {
                        Logger.e("自动车窗($label)第${attempt}次失败：$lastError，重试")
                        waitRetryDelay()
                    } else {
                        val elapsedMs = SystemClock.elapsedRealtime() - started
                        Logger.e("自动车窗($label)没做成：$lastError 耗时${elapsedMs}ms")
                    }
                }
            }
        }
    }

    /** 后备箱开关。 */
    fun setTrunkOpen(context: Context, isOpen: Boolean, requireGear: Int?) {
        val cabinLabel = if (isOpen) "开" else "关"
        // Guard order is membership, gear, TrunkRepository.ensureCore, gear again, then a read of
        // the current state, so a trunk already in the requested state is not commanded.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip trunk $cabinLabel: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip trunk $cabinLabel: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动${cabinLabel}后备箱没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    // Readying the core can take time, which is why the gear is checked again
                    // right after it.
                    TrunkRepository.ensureCore(context)
                    when (checkGear(context, requireGear)) {
                        // A gear change seen after ensureCore stops the action without a log line,
                        // unlike the first check.
                        GearResult.ABORT -> return
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动${cabinLabel}后备箱没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {
                            // Only a readOpen value exactly equal to isOpen skips the write; any
                            // other result leads to setOpen.
                            if (TrunkRepository.readOpen(context) == isOpen) {
                                Log.i(TAG, "skip trunk $cabinLabel: already $isOpen"); return
                            }
                        }
                    }
                    // A true return from setOpen ends the method; false costs an attempt and,
                    // before the sixth, a pause, after which the whole guard sequence runs again.
                    if (TrunkRepository.setOpen(context, isOpen)) {
                        Log.i(TAG, "trunk $cabinLabel sent"); return
                    }
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动${cabinLabel}后备箱没发出去")
                }
            }
        }
    }

    /** 能量回馈：stronger=true 设为较大，否则标准。 */
    fun setEnergyFeedback(context: Context, stronger: Boolean, requireGear: Int?) {
        val body = if (stronger) "较大" else "标准"
        // Same pattern as setTrunkOpen: guards, EnergyFeedbackRepository.ensureCore, a second gear
        // read, then a skip when the current setting already matches.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip energy fb $body: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip energy fb $body: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动能量回馈($body)没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    EnergyFeedbackRepository.ensureCore(context)
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> return
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动能量回馈($body)没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {
                            // readStrong is compared with the requested Boolean, so only an exact
                            // match skips the write.
                            if (EnergyFeedbackRepository.readStrong(context) == stronger) {
                                Log.i(TAG, "skip energy fb $body: already $stronger"); return
                            }
                        }
                    }
                    // The level to write comes from EnergyFeedbackValues for each of the two
                    // settings, so this method never builds an SDK value itself.
                    val level = if (stronger) EnergyFeedbackValues.sdkStrongForWrite()
                        else EnergyFeedbackValues.sdkStandardForWrite()
                    if (EnergyFeedbackRepository.setLevel(context, level)) {
                        Log.i(TAG, "energy fb $body sent"); return
                    }
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动能量回馈($body)没发出去")
                }
            }
        }
    }

    /** 座椅加热：逐座读当前档位，不一致则写入；有座位未完成时重试。 */
    fun setSeatHeat(context: Context, level: Int, requireGear: Int?, label: String) {
        // The target is normalized once so it can be compared with each seat's normalized current
        // level below.
        val lv = SeatHeatValues.normalizeLevel(level)
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip seat heat $label: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip seat heat $label: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动座椅$label 没做成：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    SeatHeatRepository.ensureCore(context)
                    // Set whenever any seat could not be confirmed at the target; a clean pass
                    // over all sides returns at once.
                    var pending = false
                    for (side in SeatHeatSide.entries) {
                        // Gear is read again before each seat, so a gear change halfway through
                        // stops the remaining seats, while seats already written stay as written.
                        when (checkGear(context, requireGear)) {
                            GearResult.ABORT -> return
                            // An unreadable gear abandons the rest of this pass and marks it
                            // pending, so the whole pass runs again after the pause.
                            GearResult.RETRY -> { pending = true; break }
                            GearResult.OK -> {}
                        }
                        val current = SeatHeatRepository.readLevel(context, side)
                        // A seat whose level cannot be read is not written blindly; it is left for
                        // the next attempt.
                        if (current == null) { pending = true; continue }
                        // Seats already at the target are skipped, so repeated passes write only
                        // the seats still off target. Example: if one side already matches the
                        // normalized target and another does not, only the second is written.
                        if (SeatHeatValues.normalizeLevel(current) == lv) continue
                        if (SeatHeatRepository.setLevel(context, side, lv)) {
                            Log.i(TAG, "seat heat ${side.name} -> $label")
                        } else { pending = true }
                    }
                    // Whether a write worked is taken from setLevel's return value and is not read
                    // back; a later pass, if any, reads every side again.
                    if (!pending) return
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动座椅$label 没做成")
                }
            }
        }
    }

    /** 座椅通风：逐座读当前档位，不一致则写入；有座位未完成时重试。 */
    fun setSeatVent(context: Context, level: Int, requireGear: Int?, label: String) {
        // Same per-seat flow as setSeatHeat, using SeatVentRepository and SeatVentValues; pending
        // and the per-seat gear check work the same way.
        val lv = SeatVentValues.normalizeLevel(level)
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip seat vent $label: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip seat vent $label: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动座椅$label 没做成：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    SeatVentRepository.ensureCore(context)
                    var pending = false
                    for (side in SeatVentSide.entries) {
                        when (checkGear(context, requireGear)) {
                            GearResult.ABORT -> return
                            GearResult.RETRY -> { pending = true; break }
                            GearResult.OK -> {}
                        }
                        val current = SeatVentRepository.readLevel(context, side)
                        if (current == null) { pending = true; continue }
                        if (SeatVentValues.normalizeLevel(current) == lv) continue
                        if (SeatVentRepository.setLevel(context, side, lv)) {
                            Log.i(TAG, "seat vent ${side.name} -> $label")
                        } else { pending = true }
                    }
                    if (!pending) return
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动座椅$label 没做成")
                }
            }
        }
    }

    /** 无线充电开关。 */
    fun setWirelessCharging(context: Context, isOn: Boolean, requireGear: Int?) {
        val cabinLabel = if (isOn) "开" else "关"
        // Same guards and skip-if-already-set step as setTrunkOpen, using
        // WirelessChargingRepository.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip wireless $cabinLabel: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip wireless $cabinLabel: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动${cabinLabel}无线充电没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    WirelessChargingRepository.ensureCore(context)
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> return
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动${cabinLabel}无线充电没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {
                            if (WirelessChargingRepository.readOn(context) == isOn) {
                                Log.i(TAG, "skip wireless $cabinLabel: already $isOn"); return
                            }
                        }
                    }
                    if (WirelessChargingRepository.setOn(context, isOn)) {
                        Log.i(TAG, "wireless $cabinLabel sent"); return
                    }
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动${cabinLabel}无线充电没发出去")
                }
            }
        }
    }

    /** 日行灯开关。 */
    fun setDaytimeLight(context: Context, isOn: Boolean, requireGear: Int?) {
        val cabinLabel = if (isOn) "开" else "关"
        // Same sequence as setTrunkOpen using DaytimeLightRepository; readOn must equal isOn
        // exactly for the write to be skipped.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip DRL $cabinLabel: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip DRL $cabinLabel: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动${cabinLabel}日行灯没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    DaytimeLightRepository.ensureCore(context)
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> return
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动${cabinLabel}日行灯没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {
                            if (DaytimeLightRepository.readOn(context) == isOn) {
                                Log.i(TAG, "skip DRL $cabinLabel: already $isOn"); return
                            }
                        }
                    }
                    if (DaytimeLightRepository.setOn(context, isOn)) {
                        Log.i(TAG, "DRL $cabinLabel sent"); return
                    }
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动${cabinLabel}日行灯没发出去")
                }
            }
        }
    }

    /** 阅读灯开关。 */
    fun setReadingLight(context: Context, isOn: Boolean, requireGear: Int?) {
        val cabinLabel = if (isOn) "开" else "关"
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip reading $cabinLabel: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip reading $cabinLabel: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动${cabinLabel}阅读灯没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    ReadingLightRepository.ensureCore(context)
                    when (checkGear(context, requireGear)) {
                        GearResult.ABORT -> return
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动${cabinLabel}阅读灯没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                            continue
                        }
                        GearResult.OK -> {}
                    }
                    // Unlike the other toggles, no read of the current state comes first, so setOn
                    // is called even when the light already matches.
                    if (ReadingLightRepository.setOn(context, isOn)) {
                        Log.i(TAG, "reading $cabinLabel sent"); return
                    }
                    if (attempt < 6) waitRetryDelay()
                    else Logger.e("自动${cabinLabel}阅读灯没发出去")
                }
            }
        }
    }

    // ─── 单动作派发 ───

    fun runAction(context: Context, action: ActionItem, requireGear: Int?, reason: String, fullOpen: Boolean) {
        // Every action runs with the application context, and each runner below has its own retry
        // loop that blocks the caller until it ends.
        val appCtx = context.applicationContext
        // A lock here skips the action before the run is logged; the runners still check
        // membership again on each attempt.
        if (!isAutomationUnlocked(appCtx)) {
            Log.i(TAG, "skip action=${action.kind.id} (membership locked) ($reason)")
            return
        }
        Log.i(TAG, "run action=${action.kind.id} pkg=${action.resolvedPackage} requireGear=$requireGear ($reason)")
        when (action.kind) {
            ActionType.AC_OFF -> runAcAction(appCtx, requireGear, "关", ActionHandler.turnOffAction)
            ActionType.AC_ON -> runAcAction(appCtx, requireGear, "开", ActionHandler.turnOnAction)
            ActionType.AC_VENTILATION -> runAcAction(appCtx, requireGear, "通风", ActionHandler.cycleToggleAction)
            ActionType.AC_CYCLE_INTERNAL -> runAcAction(appCtx, requireGear, "内循环", ActionHandler.cycleInternalAction)
            ActionType.AC_CYCLE_EXTERNAL -> runAcAction(appCtx, requireGear, "外循环", ActionHandler.cycleExternalAction)
            ActionType.AC_COMPRESSOR_ON -> runAcAction(appCtx, requireGear, "开制冷", ActionHandler.enableAutomationAction)
            ActionType.AC_COMPRESSOR_OFF -> runAcAction(appCtx, requireGear, "关制冷", ActionHandler.disableAutomationAction)
            ActionType.AC_FRONT_DEFROST_ON -> runAcAction(appCtx, requireGear, "开前除霜", ActionHandler.frontDefrostOnAction)
            ActionType.AC_FRONT_DEFROST_OFF -> runAcAction(appCtx, requireGear, "关前除霜", ActionHandler.frontDefrostOffAction)
            ActionType.AC_REAR_DEFROST_ON -> runAcAction(appCtx, requireGear, "开后除霜", ActionHandler.rearDefrostOnAction)
            ActionType.AC_REAR_DEFROST_OFF -> runAcAction(appCtx, requireGear, "关后除霜", ActionHandler.rearDefrostOffAction)
            // Two separate runners go one after the other, each with its own six attempts; the
            // heating step runs even when the ventilation step gave up.
            ActionType.SEAT_CLIMATE_OFF -> {
                setSeatVent(appCtx, 1, requireGear, "关通风")
                setSeatHeat(appCtx, 1, requireGear, "关加热")
            }
            // As the labels show, these seat kinds pass level 1 for off, 2 for the first step and
            // 3 for the second; each runner normalizes the value before use.
            ActionType.SEAT_VENT_OFF -> setSeatVent(appCtx, 1, requireGear, "关通风")
            ActionType.SEAT_VENT_LOW -> setSeatVent(appCtx, 2, requireGear, "通风1档")
            ActionType.SEAT_VENT_HIGH -> setSeatVent(appCtx, 3, requireGear, "通风2档")
            ActionType.SEAT_HEAT_OFF -> setSeatHeat(appCtx, 1, requireGear, "关加热")
            ActionType.SEAT_HEAT_LOW -> setSeatHeat(appCtx, 2, requireGear, "加热1档")
            ActionType.SEAT_HEAT_HIGH -> setSeatHeat(appCtx, 3, requireGear, "加热2档")
            ActionType.DRL_OFF -> setDaytimeLight(appCtx, false, requireGear)
            ActionType.DRL_ON -> setDaytimeLight(appCtx, true, requireGear)
            ActionType.READING_LIGHT_ON -> setReadingLight(appCtx, true, requireGear)
            ActionType.READING_LIGHT_OFF -> setReadingLight(appCtx, false, requireGear)
            // The four whole-car window kinds send a command with no payload; the command name
            // alone decides which target sendWindowCommand checks for being already in place.
            ActionType.WINDOWS_CLOSE -> sendWindowCommand(appCtx, "setAllWindowsHalfOpen", requireGear, "全关", null)
            ActionType.WINDOWS_OPEN -> sendWindowCommand(appCtx, "setAllWindowsOpen", requireGear, "全开", null)
            ActionType.WINDOWS_VENT -> sendWindowCommand(appCtx, "setAllWindowsVent", requireGear, "半开", null)
            ActionType.WINDOWS_VENTILATE -> sendWindowCommand(appCtx, "setAllWindowsVentilate", requireGear, "通风", null)
            // Single-window kinds pass window index 0 to 3 in the order left front, right front,
            // left rear, right rear, with state 1 to open and 2 to close.
            ActionType.WINDOW_LF_OPEN -> setOneWindow(appCtx, 0, 1, requireGear, "开左前")
            ActionType.WINDOW_LF_CLOSE -> setOneWindow(appCtx, 0, 2, requireGear, "关左前")
            ActionType.WINDOW_RF_OPEN -> setOneWindow(appCtx, 1, 1, requireGear, "开右前")
            ActionType.WINDOW_RF_CLOSE -> setOneWindow(appCtx, 1, 2, requireGear, "关右前")
            ActionType.WINDOW_LR_OPEN -> setOneWindow(appCtx, 2, 1, requireGear, "开左后")
            ActionType.WINDOW_LR_CLOSE -> setOneWindow(appCtx, 2, 2, requireGear, "关左后")
            ActionType.WINDOW_RR_OPEN -> setOneWindow(appCtx, 3, 1, requireGear, "开右后")
            ActionType.WINDOW_RR_CLOSE -> setOneWindow(appCtx, 3, 2, requireGear, "关右后")
            ActionType.MOON_ROOF_VENT -> sendWindowCommand(appCtx, "setMoonRoofVent", requireGear, "天窗通风", null)
            ActionType.MOON_ROOF_OPEN -> sendWindowCommand(appCtx, "setMoonRoofOpen", requireGear, "开天窗", null)
            ActionType.MOON_ROOF_CLOSE -> sendWindowCommand(appCtx, "setMoonRoofClose", requireGear, "关天窗", null)
            ActionType.SUNSHADE_OPEN -> sendWindowCommand(appCtx, "setSunshadeOpen", requireGear, "开遮阳帘", null)
            ActionType.SUNSHADE_CLOSE -> sendWindowCommand(appCtx, "setSunshadeClose", requireGear, "关遮阳帘", null)
            ActionType.TRUNK_OPEN -> setTrunkOpen(appCtx, true, requireGear)
            ActionType.TRUNK_CLOSE -> setTrunkOpen(appCtx, false, requireGear)
            ActionType.WIRELESS_ON -> setWirelessCharging(appCtx, true, requireGear)
            ActionType.WIRELESS_OFF -> setWirelessCharging(appCtx, false, requireGear)
            ActionType.ENERGY_FEEDBACK_STANDARD -> setEnergyFeedback(appCtx, false, requireGear)
            ActionType.ENERGY_FEEDBACK_STRONG -> setEnergyFeedback(appCtx, true, requireGear)
            in ActionType.VOLUME_PCT_0..ActionType.VOLUME_PCT_100 -> {
                // 按本机 STREAM_MUSIC 最大音量把百分比换算成档位后渐变写入
                val targetPct = VolumePresets.percentOf(action.kind) ?: return
                // Clamping keeps the computed level within 0..max even if a preset returns a value
                // outside 0..100.
                val pct = targetPct.coerceIn(0, 100)
                for (attempt in 1..6) {
                    if (!isAutomationUnlocked(appCtx)) {
                        Log.i(TAG, "skip volume $pct%: membership locked"); return
                    }
                    when (checkGear(appCtx, requireGear)) {
                        GearResult.ABORT -> { Log.i(TAG, "skip volume $pct%: gear changed"); return }
                        GearResult.RETRY -> {
                            if (attempt >= 6) {
                                Logger.e("自动设音量($pct%)没发出去：档位还没读到")
                                return
                            }
                            waitRetryDelay()
                        }
                        GearResult.OK -> {
                            // ok is null when the audio service is missing, the maximum is
                            // unusable or an exception was thrown; true or false means a check or
                            // ramp actually finished.
                            val ok = runCatching {
                                val am = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                                if (am == null) return@runCatching null
                                // A maximum of zero or less leaves nothing to scale the percentage
                                // to, so the attempt yields null and is retried.
                                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                if (max <= 0) { Logger.e("自动设音量($pct%)失败：最大音量=$max 没法换算"); return@runCatching null }
                                // Example: a maximum of 15 at 50% gives 7.5, which roundToInt
                                // turns into 8; 0% gives 0 and 100% gives the maximum.
                                val level = (max * pct / 100f).roundToInt().coerceIn(0, max)
                                val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                                // A level that already matches counts as success and nothing is
                                // written.
                                if (current == level) {
                                    Log.i(TAG, "skip volume $pct%: already $level/$max")
                                    true
                                } else rampVolume(appCtx, am, current, level, requireGear, pct)
                            }.onFailure {
                                Logger.e("自动设音量($pct%)出错")
                            }.getOrNull()
                            // 已到位或已主动中止都不再重试
                            if (ok != null) return
                            // Only the null outcomes reach this line, so only they get another
                            // attempt.
                            if (attempt < 6) waitRetryDelay()
                            else Logger.e("自动设音量($pct%)没发出去")
                        }
                    }
                }
            }
            // OPEN_MUSIC passes no package, which openMediaApp turns into the music launcher;
            // OPEN_APP passes the item's resolvedPackage. Kinds not listed here fall into the
            // empty else and do nothing.
            ActionType.OPEN_MUSIC -> openMediaApp(appCtx, requireGear, null, fullOpen)
            ActionType.OPEN_APP -> openMediaApp(appCtx, requireGear, action.resolvedPackage, fullOpen)
            else -> {}
        }
    }

    /**
     * 动作链执行。存在多个单窗动作时先把它们集中到第一个单窗动作的位置，
     * 连续的多个单窗动作合并为一次 setAllWindowStates 下发；空调类动作之后等待 2.5s。
     *
     * @param actions     要执行的动作列表
     * @param requireGear 要求的档位（null → 不校验档位）
     * @param reason      日志标签
     * @param fullOpen    传给媒体启动动作
     */
    fun runActions(context: Context, actions: List<ActionItem>, requireGear: Int?, reason: String, fullOpen: Boolean) {
        // An empty list does nothing, not even the membership check.
        if (actions.isEmpty()) return
        // Counts the eight single-window kinds; with at most one of them the list runs in its
        // given order.
        val totalSingle = actions.count {
            when (it.kind) {
                ActionType.WINDOW_LF_OPEN, ActionType.WINDOW_LF_CLOSE,
                ActionType.WINDOW_RF_OPEN, ActionType.WINDOW_RF_CLOSE,
                ActionType.WINDOW_LR_OPEN, ActionType.WINDOW_LR_CLOSE,
                ActionType.WINDOW_RR_OPEN, ActionType.WINDOW_RR_CLOSE -> true
                else -> false
            }
        }
        val ordered = if (totalSingle > 1) {
            // 单窗动作连成一段，其余动作保持原有前后顺序
            val head = ArrayList<ActionItem>(actions.size)
            val windows = ArrayList<ActionItem>(totalSingle)
            val rest = ArrayList<ActionItem>(actions.size)
            // Becomes true at the first single-window item; non-window items before it go to head
            // and every later non-window item goes to rest.
            var windowPassed = false
            for (it in actions) {
                when (it.kind) {
                    ActionType.WINDOW_LF_OPEN, ActionType.WINDOW_LF_CLOSE,
                    ActionType.WINDOW_RF_OPEN, ActionType.WINDOW_RF_CLOSE,
                    ActionType.WINDOW_LR_OPEN, ActionType.WINDOW_LR_CLOSE,
                    ActionType.WINDOW_RR_OPEN, ActionType.WINDOW_RR_CLOSE -> {
                        windows.add(it); windowPassed = true
                    }
                    else -> if (!windowPassed) head.add(it) else rest.add(it)
                }
            }
            // Example: AC_ON, LF_OPEN, DRL_ON, RF_CLOSE, TRUNK_OPEN becomes AC_ON, LF_OPEN,
            // RF_CLOSE, DRL_ON, TRUNK_OPEN, so the two window items sit next to each other and can
            // be merged, and DRL_ON now runs after them.
            head + windows + rest
        } else actions
        // i advances inside the branches: the window branch moves it past its whole group, and the
        // other branch adds one.
        var i = 0
        while (i < ordered.size) {
            // Membership is checked before every item, so a lock stops the rest of the chain; the
            // runners also check it themselves.
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "abort action chain (membership locked) after $reason"); return
            }
            val action = ordered[i]
            when (action.kind) {
                ActionType.WINDOW_LF_OPEN, ActionType.WINDOW_LF_CLOSE,
                ActionType.WINDOW_RF_OPEN, ActionType.WINDOW_RF_CLOSE,
                ActionType.WINDOW_LR_OPEN, ActionType.WINDOW_LR_CLOSE,
                ActionType.WINDOW_RR_OPEN, ActionType.WINDOW_RR_CLOSE -> {
                    // 收集连续的单窗动作
                    val group = ArrayList<ActionItem>(4)
                    // The group is gathered by ordinal range from WINDOW_LF_OPEN to
                    // WINDOW_RR_CLOSE, which covers the same eight kinds as the list above only
                    // while those eight are declared next to each other in ActionType.
                    while (i < ordered.size && ordered[i].kind.ordinal in ActionType.WINDOW_LF_OPEN.ordinal..ActionType.WINDOW_RR_CLOSE.ordinal) {
                        group += ordered[i]; i++
                    }
                    if (group.isEmpty()) continue
                    // A lone window item goes through runAction, which maps it to setOneWindow.
                    if (group.size == 1) { runAction(context, group[0], requireGear, reason, fullOpen); continue }
                    // ≥2 个单窗 → 合并为一次 setAllWindowStates（0=不动，1=开，2=关）
                    var lf = 0; var rf = 0; var lr = 0; var rr = 0
                    // A later item overwrites an earlier one for the same window, so LF_OPEN
                    // followed by LF_CLOSE sends lf=2; windows with no item keep 0.
                    for (a in group) when (a.kind) {
                        ActionType.WINDOW_LF_OPEN -> lf = 1; ActionType.WINDOW_LF_CLOSE -> lf = 2
                        ActionType.WINDOW_RF_OPEN -> rf = 1; ActionType.WINDOW_RF_CLOSE -> rf = 2
                        ActionType.WINDOW_LR_OPEN -> lr = 1; ActionType.WINDOW_LR_CLOSE -> lr = 2
                        ActionType.WINDOW_RR_OPEN -> rr = 1; ActionType.WINDOW_RR_CLOSE -> rr = 2
                        else -> {}
                    }
                    // Example: a group of LF_OPEN and RF_CLOSE gives leftState=1, rightState=2,
                    // leftRearState=0 and rightRearState=0, sent once through sendWindowCommand
                    // with its usual gear, connection and retry rules; setAllWindowStates has no
                    // already-in-place check there.
                    val payload = JSONObject().put("leftState", lf).put("rightState", rf)
                        .put("leftRearState", lr).put("rightRearState", rr)
                    Log.i(TAG, "merge ${group.size} one-window → lf=$lf rf=$rf lr=$lr rr=$rr ($reason)")
                    sendWindowCommand(context, "setAllWindowStates", requireGear, "多窗合并", payload)
                }
                else -> {
                    runAction(context, action, requireGear, reason, fullOpen)
                    // 空调类动作后等待 2.5s 再执行下一项
                    when (action.kind) {
                        ActionType.AC_ON, ActionType.AC_OFF, ActionType.AC_COMPRESSOR_ON, ActionType.AC_COMPRESSOR_OFF,
                        ActionType.AC_VENTILATION, ActionType.AC_CYCLE_INTERNAL, ActionType.AC_CYCLE_EXTERNAL,
                        ActionType.AC_FRONT_DEFROST_ON, ActionType.AC_FRONT_DEFROST_OFF, ActionType.AC_REAR_DEFROST_ON, ActionType.AC_REAR_DEFROST_OFF -> {
                            // The pause follows every climate action, including ones that were
                            // skipped or failed; window groups and other kinds move on at once.
                            try { Thread.sleep(2500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                        }
                        else -> {}
                    }
                    i++
                }
            }
        }
    }

    /**
     * 把 STREAM_MUSIC 音量从 [start] 分最多约 20 步渐变到 [target]，每步间隔 120ms，
     * 每步前校验会员与档位；连续多步音量不变或档位读不到时中止。
     * @return true=已到位；false=已中止。
     */
    fun rampVolume(
        context: Context, am: AudioManager, start: Int, target: Int,
        requireGear: Int?, pct: Int,
    ): Boolean {
        // Works in whole STREAM_MUSIC volume levels; start is the level the caller read and target
        // lies within 0..max.
        val gap = abs(target - start)
        if (gap == 0) return true
        // The step is the gap divided by 20, rounded up. Example: from 3 to 30 the gap is 27 and
        // the step is 2, so the writes go 5, 7, ... 29, then 30, fourteen writes in all.
        val step = ((gap + 19) / 20).coerceAtLeast(1)
        val up = target > start
        // v holds the level last read back, emptySteps counts unreadable gear reads in a row, and
        // stuck counts writes in a row that did not move the level.
        var v = start; var emptySteps = 0; var stuck = 0
        while (v != target) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "abort volume ramp $pct%: membership locked at $v→$target"); return false
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "abort volume ramp $pct%: gear changed at $v→$target"); return false }
                GearResult.RETRY -> {
                    // Each unreadable gear read pauses 350 ms and retries the same step; the
                    // seventh in a row ends the ramp as aborted without another pause, and one
                    // good read resets the count.
                    emptySteps++
                    if (emptySteps > 6) { Logger.e("自动设音量($pct%)缓爬中断：档位还没读到"); return false }
                    waitRetryDelay(); continue
                }
                GearResult.OK -> emptySteps = 0
            }
            // The step is clamped to the target, so the write itself never goes past it.
            val next = if (up) (v + step).coerceAtMost(target) else (v - step).coerceAtLeast(target)
            // The system volume UI is shown only for the final write; the steps in between change
            // the volume silently.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, next, if (next == target) AudioManager.FLAG_SHOW_UI else 0)
            val actual = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Reaching or passing the target in the ramp's direction counts as arrival and ends
            // the loop, even if the device settled beyond the target.
            val progressed = if (up) actual >= target else actual <= target
            // When the target was not reached, the next step starts from the level actually read
            // back, not the one requested, so the ramp follows whatever the device really applied.
            val landed = if (progressed) target else actual
            // 读回的音量没有变化则计数，连续过多视为音量不跟
            if (landed == v && landed != target) {
                // The seventh write in a row that leaves the level unchanged ends the ramp as
                // aborted; any movement resets the count.
                if (++stuck > 6) { Logger.e("自动设音量($pct%)缓爬中断：音量不跟"); return false }
            } else stuck = 0
            // The 120 ms pause is taken only between steps; arriving ends the loop without
            // waiting.
            if (landed != target) try { Thread.sleep(120) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            v = landed
        }
        // Records the start and target the caller gave together with the step size; an aborted
        // ramp never reaches this line.
        Log.i(TAG, "volume ramp $pct%: $start→$target step=$step")
        return true
    }

    /** 打开媒体：pkg 为空时打开音乐，否则打开指定应用。 */
    fun openMediaApp(context: Context, requireGear: Int?, pkg: String?, fullOpen: Boolean) {
        // n only appears in log text.
        val n = if (pkg.isNullOrBlank()) "音乐" else "应用"
        // Only the gear can cause a retry here; once the gear passes, the request is posted and
        // the method returns.
        for (attempt in 1..6) {
            if (!isAutomationUnlocked(context)) {
                Log.i(TAG, "skip open $n: membership locked"); return
            }
            when (checkGear(context, requireGear)) {
                GearResult.ABORT -> { Log.i(TAG, "skip open $n: gear changed"); return }
                GearResult.RETRY -> {
                    if (attempt >= 6) {
                        Logger.e("自动打开$n" + "没发出去：档位还没读到")
                        return
                    }
                    waitRetryDelay()
                }
                GearResult.OK -> {
                    val appCtx = context.applicationContext
                    if (pkg.isNullOrBlank()) {
                        // The work is posted to AutomationHandler.handler, so the launch runs
                        // later on that handler's thread and its outcome is not seen here.
                        AutomationHandler.handler.post(OpenMediaLauncherTask(fullOpen, appCtx, 2))
                    } else {
                        // A non-blank package is trimmed before use, so spaces around
                        // resolvedPackage never reach the launch task.
                        val trimmed = pkg.trim()
                        if (trimmed.isNotEmpty()) {
                            AutomationHandler.handler.post(OpenMediaAppTask(fullOpen, appCtx, trimmed))
                        }
                    }
                    // Logged right after posting, so it records the request, not that the app
                    // opened.
                    Log.i(TAG, "open $n requested pkg=${pkg.orEmpty()}")
                    return
                }
            }
        }
    }
}
