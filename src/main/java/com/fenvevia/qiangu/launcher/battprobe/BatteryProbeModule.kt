/*
 * Fetches battery probe data from a core service over IPC, one part at a time ("soc", "cell",
 * "temp", "v12"), on a background thread. Each successful part and the final outcome are posted to
 * the main thread. A shared epoch counter and a per-fetch cancel flag decide staleness: starting a
 * new fetch or calling cancelActiveFetch bumps the epoch, so older runs stop delivering data.
 * ensureStarted, which fetch calls, registers the listener that drops the cached ready state on
 * disconnect, and release undoes it. For soc responses, a missing health percentage is filled from
 * the last saved value.
 */
package com.fenvevia.qiangu.launcher.battprobe

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.AppContextHolder
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 电池探针模块（独立）
 *
 * 分段拉取：每次触发最多顺序跑 4 个 IPC（soc → cell → temp → v12），
 * 每段独立 5 秒超时；失败只丢那一段，其余继续。
 */
object BatteryProbeModule {

    private const val TAG = "BattProbe"

    /** 单段 IPC 超时 */
    private const val PART_TIMEOUT_MS = 5000L

    @Volatile private var appContext: Context? = null
    private val started = AtomicBoolean(false)

    /** 已连过就认为就绪，避免重复 ensureConnected */
    private val coreReadyCached = AtomicBoolean(false)

    /** 每次拉取或取消时递增，旧任务检测到 epoch 变化就不再分发结果 */
    private val fetchEpoch = AtomicInteger(0)
    /**
     * Points at the cancel flag of the most recent fetch, so cancelActiveFetch can set it. Each
     * fetch swaps in the caller's own flag.
     */
    private val cancelToken = AtomicReference(AtomicBoolean(false))

    /**
     * onResult and onPartial are always invoked through this handler, so callers receive them on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当 service 连接断开，把 coreReadyCached 标失效 */
    private val clientListener = object : AcCoreServiceClient.Listener {
        override fun onConnectionChanged(connected: Boolean) {
            if (!connected) coreReadyCached.set(false)
        }
        override fun onNotification(type: String, payload: JSONObject) {}
    }

    /**
     * 新建一次拉取：记录 cancelToken、递增 epoch，起后台线程跑 4 段。
     * 每拿到一段数据立即 [onPartial] 送 UI（增量刷新）。
     *
     * @param onResult 全部段完成（或被取消）后的最终回调
     * @param onPartial 每段到位后的增量回调
     */
    fun fetch(
        context: Context,
        reason: String,
        cancel: AtomicBoolean,
        onPartial: (JSONObject) -> Unit,
        onResult: (Boolean, String?) -> Unit
    ) {
        ensureStarted(context)
        cancelToken.set(cancel)
        // Any earlier run is now stale. For example, a run holding epoch 3 sees 4 at its next
        // check and stops.
        val epoch = fetchEpoch.incrementAndGet()
        // One new thread per call. A run blocks for up to the 5-second connection wait plus four
        // 5-second part timeouts.
        Thread {
            runFetch(context, reason, epoch, cancel, onResult, onPartial)
        }.start()
    }

    /** 一次完整探测（不送增量），结果交给 [onResult]（成功, 说明）；[app.apps.ProbeTask] 用。 */
    fun runProbe(context: Context, onResult: Function2<*, *, *>) {
        // Uses a fresh flag that nothing else holds and a no-op partial callback. Only
        // cancelActiveFetch or a later fetch can make this run stale.
        @Suppress("UNCHECKED_CAST")
        fetch(context, "probe", AtomicBoolean(false), {}, onResult as (Boolean, String?) -> Unit)
    }

    /**
     * Runs on the main thread. The result is success when at least one part succeeded; otherwise
     * it is the last recorded error, or the generic localized message.
     */
    fun reportFetchResult(
        epoch: Int,
        cancel: AtomicBoolean,
        onResult: (Boolean, String?) -> Unit,
        anyOk: Boolean,
        lastError: String?,
        uiContext: Context
    ) {
        // Checked again because a cancel or a newer fetch can happen between posting and running.
        if (isStale(epoch, cancel)) {
            notifyCancelled(onResult)
            return
        }
        if (anyOk) notifySuccess(onResult)
        else {
            val msg = lastError ?: uiContext.getString(R.string.batt_probe_fetch_failed_generic)
            notifyFailedWithMessage(msg, onResult)
        }
    }


    fun runFetch(
        context: Context,
        reason: String,
        epoch: Int,
        cancel: AtomicBoolean,
        onResult: (Boolean, String?) -> Unit,
        onPartial: (JSONObject) -> Unit
    ) {
        val app = context.applicationContext
        val uiContext = AppContextHolder.LanguageManager.wrapContext(app)
        // A connection failure is only logged; the isConnected check below decides whether to go
        // on.
        try { ensureCoreReady(app, force = false) } catch (t: Throwable) {
            Log.w(TAG, "[$reason] 准备服务失败: ${t.message}")
        }
        if (isStale(epoch, cancel)) {
            // The number passed differs per checkpoint: 0 before any IPC, 1 before a part, 2 after
            // a part's response, 3 after the loop.
            mainHandler.post(BatteryProbeTask(onResult, 0))
            return
        }
        if (!AcCoreServiceClient.getInstance().isConnected()) {
            mainHandler.post { notifyFailed(onResult, uiContext) }
            return
        }

        var anyOk = false
        var lastError: String? = null
        // Parts run in a fixed order. A failed or throwing part only updates lastError, so
        // lastError holds the latest failure only.
        for (part in PARTS) {
            if (isStale(epoch, cancel)) { mainHandler.post(BatteryProbeTask(onResult, 1)); return }
            try {
                val p = JSONObject().put("part", part)
                val resp = AcCoreServiceClient.getInstance().sendCommand(
                    "getBatteryProbe", p, PART_TIMEOUT_MS
                )
                // Checked after the blocking call, so a response that arrives after cancellation
                // is dropped.
                if (isStale(epoch, cancel)) { mainHandler.post(BatteryProbeTask(onResult, 2)); return }
                if (resp.success && resp.data != null) {
                    val withLastSoh = applyLastSohIfMissing(app, resp.data)
                    anyOk = true
                    val logZh = withLastSoh.optString("logZh", "")
                    if (logZh.isNotEmpty()) Log.i(TAG, "[$reason] $logZh")
                    // Staleness is checked again on the main thread, since a cancel may come after
                    // posting.
                    mainHandler.post { if (!isStale(epoch, cancel)) onPartial.invoke(withLastSoh) }
                } else {
                    // A null or blank service error is replaced by the generic localized message.
                    val err = resp.error.orEmpty().ifBlank {
                        uiContext.getString(R.string.batt_probe_fetch_failed_generic)
                    }
                    Log.w(TAG, "[$reason/$part] 失败: $err")
                    lastError = err
                }
            } catch (t: Throwable) {
                Log.w(TAG, "[$reason/$part] 异常: ${t.message}")
                lastError = t.message ?: "异常"
            }
        }

        if (isStale(epoch, cancel)) { mainHandler.post(BatteryProbeTask(onResult, 3)); return }
        mainHandler.post { reportFetchResult(epoch, cancel, onResult, anyOk, lastError, uiContext) }
    }

    /**
     * Only responses whose part is "soc" or empty are touched. A numeric sohPercent is saved; a
     * non-numeric one is returned unsaved. Otherwise the stored value is inserted in place and
     * sources is annotated, e.g. "a" becomes "a;健康度=上次".
     */
    private fun applyLastSohIfMissing(context: Context, data: JSONObject): JSONObject {
        val part = data.optString("part", "")
        if (part.isNotEmpty() && part != "soc") return data
        if (data.has("sohPercent")) {
            val soh = data.optDouble("sohPercent", Double.NaN)
            if (!soh.isNaN()) BatteryProbeSohStore.save(context, soh)
            return data
        }
        val last = BatteryProbeSohStore.last(context)
        if (last != null) {
            data.put("sohPercent", last)
            val src = data.optString("sources", "")
            data.put(
                "sources",
                if (src.isEmpty()) "健康度=上次" else "$src;健康度=上次"
            )
            Log.i(TAG, "健康度当场未报，用上次 $last%")
        }
        return data
    }

    /**
     * The connect step is skipped only when the cached flag is set and the client is still
     * connected; force bypasses both. The flag is set only after a connection is confirmed.
     */
    private fun ensureCoreReady(context: Context, force: Boolean) {
        if (!force && coreReadyCached.get() && AcCoreServiceClient.getInstance().isConnected()) return
        CoreLifecycleCoordinator.ensureConnected(context, allowRestart = true, timeoutMs = 5000L)
        if (AcCoreServiceClient.getInstance().isConnected()) coreReadyCached.set(true)
    }

    /** 取消在进行的拉取，旧任务的结果会被丢弃 */
    fun cancelActiveFetch() {
        // Sets the latest fetch's flag and bumps the epoch, so runs whose flag was already swapped
        // out also become stale.
        cancelToken.get().set(true)
        fetchEpoch.incrementAndGet()
    }

    fun ensureStarted(context: Context) {
        appContext = context.applicationContext
        // compareAndSet registers the listener once, while appContext is refreshed on every call.
        if (!started.compareAndSet(false, true)) return
        CoreNotificationHub.addListener(clientListener)
        Log.i(TAG, "电池探针模块已就绪（进入详情页后按需拉取）")
    }

    /**
     * 读小电池电压（12V）。独立于 4 段探针的单次读取。
     * @return 电压 V（如 12.6）；读取失败返回 null
     */
    fun readVoltage12v(context: Context): Double? {
        val app = context.applicationContext
        try {
            // Blocks on the caller's thread with a shorter 2-second wait. It does not touch the
            // epoch or the cached ready flag.
            CoreLifecycleCoordinator.ensureConnected(
                context = app, allowRestart = true, timeoutMs = 2000L
            )
        } catch (_: Throwable) { }
        if (!AcCoreServiceClient.getInstance().isConnected()) return null
        return try {
            val p = JSONObject().put("part", "v12")
            val resp = AcCoreServiceClient.getInstance().sendCommand(
                "getBatteryProbe", p, PART_TIMEOUT_MS
            )
            val d = resp.data ?: return null
            // Returns null on failure or when the key is absent; a NaN value also becomes null.
            if (!resp.success || !d.has("voltage12v")) return null
            d.optDouble("voltage12v", Double.NaN).takeIf { !it.isNaN() }
        } catch (t: Throwable) {
            Log.w(TAG, "读小电池电压失败: ${t.message}")
            null
        }
    }

    fun release() {
        cancelActiveFetch()
        // When the module was never started, only the cached ready flag is cleared.
        if (!started.compareAndSet(true, false)) {
            coreReadyCached.set(false)
            return
        }
        CoreNotificationHub.removeListener(clientListener)
        coreReadyCached.set(false)
        appContext = null
        Log.i(TAG, "电池探针模块已释放")
    }

    // ---------- 内部 ----------

    private val PARTS = arrayOf("soc", "cell", "temp", "v12")

    /**
     * True once the fetch's own flag is set or the epoch has moved past the one captured when the
     * fetch began.
     */
    private fun isStale(epoch: Int, cancel: AtomicBoolean): Boolean =
        cancel.get() || epoch != fetchEpoch.get()

    private fun notifySuccess(onResult: (Boolean, String?) -> Unit) {
        onResult.invoke(true, null)
    }

    private fun notifyFailed(onResult: (Boolean, String?) -> Unit, uiContext: Context) {
        onResult.invoke(false, uiContext.getString(R.string.batt_probe_core_not_connected))
    }

    private fun notifyFailedWithMessage(message: String, onResult: (Boolean, String?) -> Unit) {
        onResult.invoke(false, message)
    }

    /**
     * Cancellation is reported as (false, null), while the failure paths here always pass a
     * message.
     */
    @JvmStatic
    fun notifyCancelled(onResult: (Boolean, String?) -> Unit) {
        onResult.invoke(false, null)
    }

}
