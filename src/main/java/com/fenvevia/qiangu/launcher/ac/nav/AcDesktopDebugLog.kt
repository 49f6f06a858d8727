/*
 * Turns air-conditioning channel events (connection changes, read results, writes, fill batches,
 * lifecycle notices) into log lines, and suppresses repeats. Binder callbacks go through
 * scheduleConnectionLog, which keeps only the latest state and posts flushConnectionLog on the
 * main looper after the settle period. onConnectWaitDone logs at once, and both paths end in
 * logConnectionNow, which logs only when the state changes. Read results are compared against
 * lastReadKey, which a disconnect clears, and other notices go through noticeThrottled, which uses
 * a per-key time gap. All shared state is in volatile fields and is read and written without
 * locks.
 */
package com.fenvevia.qiangu.launcher.ac.nav

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot
import com.fenvevia.qiangu.launcher.ac.CoreCmd
import app.log.Logger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 空调通道连接与读写的桌面调试日志，相同内容按 key 节流。
 */
object AcDesktopDebugLog {

    private const val TAG = "AcDesktopDebug"

    /** 连接状态变化后延迟落盘的稳定期。 */
    private const val CONNECT_SETTLE_MS = 600L
    /** 「仍在等待挂上」提示的最小间隔。 */
    private const val CONNECT_PENDING_GAP_MS = 12_000L
    /** 相同 detail key 的最小间隔。 */
    private const val DETAIL_GAP_MS = 2_500L
    /**
     * Minimum gap between not-connected read warnings, applied for every source alike.
     */
    private const val NOT_CONNECTED_GAP_MS = 8_000L

    /**
     * Null until the first state is logged, so the first report always logs.
     */
    @Volatile private var lastConnected: Boolean? = null
    /**
     * Pending state waiting for the settle flush; null means nothing is pending.
     */
    @Volatile private var pendingConnected: Boolean? = null
    @Volatile private var pendingDetail: String = ""
    /**
     * Key of the last logged read outcome; the same outcome twice in a row is not logged again.
     */
    @Volatile private var lastReadKey: String? = null
    @Volatile private var lastNotConnectedAt: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on the main thread after the settle period. It clears the pending state before logging,
     * so a second run with nothing pending does nothing.
     */
    private val flushConnectionLog = Runnable {
        val c = pendingConnected ?: return@Runnable
        val d = pendingDetail
        pendingConnected = null
        logConnectionNow(c, d)
    }

    /**
     * Makes onEngineSkipped log once; the next transition to connected resets it.
     */
    private val skippedOnce = AtomicBoolean(false)

    /** 立即记录连接状态（不经稳定期延迟）。 */
    private fun logConnection(connected: Boolean, detail: String) {
        // Skips the settle delay, but a flush already posted by scheduleConnectionLog stays queued
        // and can still log afterwards.
        logConnectionNow(connected, detail)
    }

    /**
     * Reaching connected re-arms the skipped notice. Reaching disconnected clears lastReadKey, so
     * the first read after a reconnect logs even if it matches the last one.
     */
    private fun logConnectionNow(connected: Boolean, detail: String) {
        val prev = lastConnected
        if (prev == connected) {
            return
        }
        lastConnected = connected
        if (connected) {
            skippedOnce.set(false)
            Logger.info("空调通道已连（$detail）")
        } else {
            lastReadKey = null
            Logger.warn("空调通道未连（$detail）")
        }
    }

    /**
     * Each call replaces the pending state and restarts the 600 ms timer, so a quick flap logs
     * only the final state. For example, true at 0 ms and false at 200 ms give a single flush at
     * 800 ms that logs false.
     */
    private fun scheduleConnectionLog(connected: Boolean, detail: String) {
        pendingConnected = connected
        pendingDetail = detail
        mainHandler.removeCallbacks(flushConnectionLog)
        mainHandler.postDelayed(flushConnectionLog, CONNECT_SETTLE_MS)
    }

    /**
     * Only one key is remembered, so the alternating keys A, B, A all log.
     */
    @Volatile private var lastDetailAt: Long = 0L
    @Volatile private var lastDetailKey: String? = null

    /** 相同 key 在间隔内只记一次。 */
    private fun noticeThrottled(key: String, message: String) {
        // Uses elapsedRealtime, which is monotonic. For example, the same key at 0 ms and again at
        // 2000 ms is dropped, while at 2600 ms it logs. The message goes to both android Log and
        // Logger.
        val now = SystemClock.elapsedRealtime()
        val gap = if (key == "connectPending") CONNECT_PENDING_GAP_MS else DETAIL_GAP_MS
        if (key == lastDetailKey && now - lastDetailAt < gap) {
            return
        }
        lastDetailKey = key
        lastDetailAt = now
        Log.i(TAG, message)
        Logger.info(message)
    }

    /**
     * Handles three cases (command failed, no data, data present), and each builds a key that is
     * skipped if it equals lastReadKey. A timing argument left at -1 is omitted from the message.
     */
    fun onGetAcState(
        resp: AcCoreServiceClient.Response,
        snapshot: AcStateSnapshot,
        source: String? = null,
        readMs: Long = -1,
        fillMs: Long = -1,
        fillOk: Int = -1,
        fillFail: Int = -1
    ) {
        val srcTag = if (!source.isNullOrBlank()) " 来源=$source" else ""
        if (!resp.success) {
            val reason = failReason(resp.error, "命令失败且无详细原因")
            // The key includes the source, so the same failure from another source still logs.
            val failKey = "fail:$reason:$source"
            if (failKey == lastReadKey) {
                return
            }
            lastReadKey = failKey
            Logger.warn("读空调 命令号1003 getAcPower 失败：$reason$srcTag ${channelHint()}")
            return
        }
        if (resp.data == null) {
            val failKey = "fail:empty-data:$source"
            if (failKey == lastReadKey) {
                return
            }
            lastReadKey = failKey
            Logger.warn("读空调 命令号1003 getAcPower 失败：通道已应答但没有数据$srcTag")
            return
        }
        val power = if (snapshot.hasPower()) snapshot.power.toString() else "?"
        val timing = buildString {
            if (readMs >= 0) append(" 开关耗时${readMs}ms")
            if (fillMs >= 0) append(" 补读耗时${fillMs}ms")
            if (fillOk >= 0 && fillFail >= 0) {
                append(" 补读成功$fillOk/失败$fillFail")
            }
        }
        val detail = NavBarAcStateReader.formatSnapshot(snapshot)
        val hasAny = snapshot.hasAny()
        // Timing is left out of the key, so an unchanged state read with different durations is
        // not logged again.
        val key = buildString {
            append(hasAny)
            append("|")
            append(power)
            append("|")
            append(detail)
            append("|").append(source)
        }
        if (key == lastReadKey) {
            return
        }
        lastReadKey = key
        // Checked in order: a valid power value first, then any other field, then an empty reply.
        when {
            snapshot.hasPower() -> Logger.info("读开关成功 state=$power${timing}$srcTag $detail")
            hasAny -> Logger.info("读空调有数据但开关无效$timing$srcTag $detail")
            else -> Logger.info("读空调 命令号1003 已返回，但开关/温/风都空$timing$srcTag")
        }
    }

    /**
     * Throttled by time only; it neither reads nor changes lastReadKey.
     */
    fun onGetAcStateNotConnected(source: String? = null) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastNotConnectedAt < NOT_CONNECTED_GAP_MS) {
            return
        }
        lastNotConnectedAt = now
        val srcTag = if (!source.isNullOrBlank()) " 来源=$source" else ""
        Logger.warn("读空调 命令号1003 getAcPower 失败：通道未连$srcTag ${channelHint()}")
    }

    fun onReadBegin(source: String) {
        noticeThrottled(
            "readBegin:$source",
            "准备读开关(1003) 来源=$source ${channelHint()}"
        )
    }

    /**
     * Queries the live client and launcher each time it is called. In onBinderChanged, that means
     * the values are taken when the change is scheduled, not when it is flushed.
     */
    fun channelHint(): String {
        val c = AcCoreServiceClient.getInstance()
        return "连=${c.isConnected()} 远端=${c.isRemoteConnected()} " +
            "可用=${AcCoreServiceLauncher.isUsableCoreUp()} Binder=${AcCoreServiceLauncher.isCoreBinderAvailable()} 源=${c.getLastResolveSource()}"
    }

    /**
     * 回调连接状态变化，经稳定期后记录。
     */
    fun onBinderChanged(connected: Boolean, detail: String? = null) {
        val tag = if (connected) "回调已连" else "回调断开"
        // The detail text, including the channel hint, is fixed now and logged after the settle
        // period.
        scheduleConnectionLog(connected, if (!detail.isNullOrBlank()) "$tag：$detail ${channelHint()}" else "$tag ${channelHint()}")
    }

    fun onConnectionChanged(connected: Boolean) {
        onBinderChanged(connected)
    }

    fun onConnectPending() {
        // This key gets the longer 12 s gap in noticeThrottled.
        noticeThrottled("connectPending", "空调通道仍在等待挂上 ${channelHint()}（起来再绑，不空等长握手）")
    }

    fun onConnectWaitDone(connected: Boolean) {
        // Logs immediately, bypassing the settle delay.
        logConnection(connected, if (connected) "握手完成 ${channelHint()}" else "仍未挂上 ${channelHint()}（常见：车控未开通/ADB未授权/后台进程在但通道未挂）")
    }

    /**
     * Not throttled, so every write logs.
     */
    fun onWriteSent(command: String, payload: JSONObject?) {
        val id = CoreCmd.idOf(command)
        val arg = CoreCmd.resolveArg(command, payload)
        Logger.info("写空调 命令号$id ${labelOf(command)}($command) arg=$arg")
    }

    fun onWriteResult(command: String, success: Boolean, error: String?) {
        val id = CoreCmd.idOf(command)
        val label = labelOf(command)
        if (success) {
            Logger.info("写空调 命令号$id $label 成功")
        } else {
            val reason = failReason(error, "未知失败")
            Logger.warn("写空调 命令号$id $label 失败：$reason")
        }
    }

    /** 补读批次详情。 */
    fun onFillBatch(source: String, label: String, snapshot: AcStateSnapshot, round: Int) {
        // Throttled per label and source pair.
        noticeThrottled(
            "fill:$label:$source",
            "补读[$label] 到${round}项 来源=$source ${NavBarAcStateReader.formatSnapshot(snapshot)}"
        )
    }

    fun onFillDone(source: String, okCount: Int, failCount: Int, costMs: Long) {
        noticeThrottled(
            "fillDone:$source",
            "补读结束 成功$okCount/失败$failCount 耗时${costMs}ms 来源=$source"
        )
    }

    fun onCoreLifecycle(detail: String) {
        noticeThrottled("life", "后台：$detail")
    }

    fun onEngineSkipped(reason: String) {
        // compareAndSet lets only the first caller log, even when callers race across threads.
        if (!skippedOnce.compareAndSet(false, true)) {
            return
        }
        Logger.info("空调通道未开：$reason")
    }

    /**
     * Commands not listed here fall back to their raw name.
     */
    private fun labelOf(command: String): String = when (command) {
        "startAc" -> "开"
        "stopAc" -> "关"
        "setAcTemperature" -> "设温度"
        "setAcDefrostState" -> "设前除霜"
        "setAcRearDefrostState" -> "设后除霜"
        "setAcWindLevel" -> "设风量"
        "getAcPower",
        "getAcState" -> "读开关"
        "setAcCycleMode" -> "设循环"
        "setAcCompressorMode" -> "设压缩机"
        "setAcVentilationState" -> "设通风"
        "setAcControlMode" -> "设控制模式"
        "setAcTemperatureControlMode" -> "设分区"
        else -> command
    }

    /**
     * A null or blank error returns the fallback. Otherwise the first matching substring wins:
     * "未连接" becomes a fixed text without the raw message, and the other matches keep the raw text
     * in parentheses. For example, the "Core 未连接" response from fastSendCommand becomes "通道未连".
     */
    private fun failReason(error: String?, fallback: String): String {
        val raw = error?.trim()?.takeIf { it.isNotEmpty() } ?: return fallback
        return when {
            raw.contains("未连接") -> "通道未连"
            raw.contains("超时") || raw.contains("timeout", true) ->
                "等待应答超时（$raw）"
            raw.contains("未就绪") -> "空调模块未就绪（$raw）"
            raw.contains("未知命令") -> "命令号不被当前通道识别（$raw）"
            raw.contains("permission", true) || raw.contains("权限") -> "权限不足（$raw）"
            else -> raw
        }
    }
}
