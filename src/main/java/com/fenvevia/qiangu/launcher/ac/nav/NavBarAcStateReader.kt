/*
 * Reads air-conditioning state for the desktop navigation bar from the core service through
 * AcCoreServiceClient. readPower sends getAcPower alone and returns an empty snapshot when there
 * is no connection or the call fails. When readPower gets a power value, readSnapshot runs
 * fillExtras. fillExtras sends the frequent getters and then the rest, one at a time. It folds
 * every reply into one JSON payload and hands the growing merged snapshot to a callback after each
 * success. readOutdoorTemp is a separate single read, and formatSnapshot renders a snapshot as a
 * status line.
 */
package com.fenvevia.qiangu.launcher.ac.nav

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcStateSnapshot

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * 桌面导航栏空调 SP 读取（常用→其余）。
 */
object NavBarAcStateReader {

    private const val TAG = "NavBarAcStateReader"
    /**
     * This is the per-command timeout for every extra getter and for the outdoor temperature read;
     * getAcPower itself uses a fixed 8000 ms.
     */
    private const val EXTRA_GET_TIMEOUT_MS = 2500L

    /**
     * fillExtras sends this group first, so temperatures, wind, compressor and cycle values arrive
     * before the secondary group.
     */
    private val priorityExtraGets = arrayOf(
        "getAcMainTemp",
        "getAcPassengerTemp",
        "getAcWindLevel",
        "getAcCompressorMode",
        "getAcCycleMode",
    )

    private val secondaryExtraGets = arrayOf(
        "getAcControlMode",
        "getAcWindMode",
        "getAcTemperatureControlMode",
        "getAcFrontDefrost",
        "getAcRearDefrost",
        "getAcVentilation",
        "getAcInteriorTemp",
        "getAcOutdoorTemp",
    )

    /**
     * 传感器温度（℃）有效范围为 (-100, 100)，且排除 -1。
     */
    private fun isValidSensorTempCelsius(temp: Int): Boolean =
        temp > -100 && temp < 100 && temp != -1

    /**
     * 读 getAcPower（仅开关）。
     */
    fun readPower(
        context: Context,
        client: AcCoreServiceClient,
        waitMs: Long = 0L,
        source: String = "get",
        onStateUpdated: ((AcStateSnapshot) -> Unit)? = null,
    ): AcStateSnapshot {
        // It waits only when waitMs is positive and the client is not yet connected; the check
        // below still decides whether to read.
        if (waitMs > 0L && !client.isConnected) {
            NavBarAcCoreConnection.waitConnected(client, waitMs)
        }
        if (!client.isConnected) {
            AcDesktopDebugLog.onGetAcStateNotConnected(source)
            return AcStateSnapshot.empty()
        }
        AcDesktopDebugLog.onReadBegin(source)
        val providerT0 = SystemClock.elapsedRealtime()
        val response = client.sendCommand(
            "getAcPower",
            null,
            8000L,
        )
        val providerElapsedMs = SystemClock.elapsedRealtime() - providerT0
        // On failure the debug log receives an empty snapshot, and a fresh empty snapshot is
        // returned.
        if (!response.success) {
            Log.w(
                TAG,
                "getAcPower failed source=$source err=${response.error} ${AcDesktopDebugLog.channelHint()}",
            )
            val empty = AcStateSnapshot.empty()
            AcDesktopDebugLog.onGetAcState(response, empty, source, providerElapsedMs)
            return AcStateSnapshot.empty()
        }
        val snapshot = AcStateSnapshot.fromGetAcState(response.data)
        // The callback fires only when the reply actually carried a power key; a successful reply
        // without power is still returned and logged.
        if (snapshot.hasPower()) {
            onStateUpdated?.invoke(snapshot)
        }
        AcDesktopDebugLog.onGetAcState(response, snapshot, source, providerElapsedMs)
        return snapshot
    }

    /**
     * 读 getAcPower；可选追加其余 SP get。
     */
    fun readSnapshot(
        context: Context,
        client: AcCoreServiceClient,
        waitMs: Long = 0L,
        source: String = "get",
        onStateUpdated: ((AcStateSnapshot) -> Unit)? = null,
        fillExtrasAfterLoad: Boolean = true,
    ): AcStateSnapshot {
        val powerOnly = readPower(
            context = context,
            client = client,
            waitMs = waitMs,
            source = source,
            onStateUpdated = onStateUpdated,
        )
        // Extras are skipped if power was not read, if the caller opted out, or if the connection
        // dropped during readPower. In each case the power-only snapshot is returned.
        if (!powerOnly.hasPower() || !fillExtrasAfterLoad || !client.isConnected) return powerOnly
        val clientRef = client
        // Each merged batch replaces latest, so the result is the last cumulative snapshot, or the
        // power-only one if no getter yields data.
        var latest = powerOnly
        fillExtras(
            client = client,
            source = source,
            seed = powerOnly,
            shouldContinue = { clientRef.isConnected },
            onBatch = { batch ->
                latest = batch
            },
        )
        return latest
    }

    /**
     * 补读其余 SP（不读 getAcPower）。
     */
    fun fillExtras(
        client: AcCoreServiceClient,
        source: String,
        seed: AcStateSnapshot = AcStateSnapshot.empty(),
        shouldContinue: () -> Boolean,
        onBatch: (AcStateSnapshot) -> Unit,
    ) {
        if (!client.isConnected || !shouldContinue()) return
        // One payload accumulates across both batches. Seeding it with the power under the key
        // state lets every merged snapshot keep the power reading.
        val payload = JSONObject()
        if (seed.hasPower()) {
            payload.put("state", seed.power)
        }
        // The IntRefs let the local runBatch function update counters shared by both batches.
        val okCount = Ref.IntRef()
        val failCount = Ref.IntRef()
        val t0 = SystemClock.elapsedRealtime()

        fun runBatch(
            batchName: String,
            gets: Array<String>,
        ) {
            if (!shouldContinue() || !client.isConnected) return
            for (command in gets) {
                // shouldContinue and the connection are checked again before every command, so a
                // cancel or a disconnect stops the loop between sends.
                if (!shouldContinue() || !client.isConnected) {
                    Log.w(TAG, "fill extras stop: $batchName at $command")
                    return
                }
                val response = client.sendCommand(command, null, EXTRA_GET_TIMEOUT_MS)
                // A failed command counts as a failure. If the client has also disconnected, this
                // batch ends and the next batch's entry check returns at once; otherwise the next
                // getter is tried.
                if (!response.success) {
                    failCount.element++
                    if (!client.isConnected) {
                        return
                    }
                    continue
                }
                okCount.element++
                val data = response.data ?: continue
                val keys = data.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Every reply key except value is copied into the payload, and a later reply
                    // with the same key overwrites the earlier one.
                    if (key == "value") continue
                    payload.put(key, data.get(key))
                }
                // This check comes after the send, so a result that arrives after cancellation is
                // not published.
                if (!shouldContinue()) return
                // Parses the whole cumulative payload, so each onBatch call receives every value
                // gathered so far, not just this reply's.
                val merged = AcStateSnapshot.fromGetAcState(payload)
                if (merged.hasAny()) {
                    onBatch(merged)
                    AcDesktopDebugLog.onFillBatch(source, command, merged, 1)
                }
            }
        }

        // The batches run in order, and the final counts and timing cover both, even if either
        // stopped early.
        runBatch("常用", priorityExtraGets)
        runBatch("其余", secondaryExtraGets)
        val totalMs = SystemClock.elapsedRealtime() - t0
        Log.i(
            TAG,
            "fill extras done source=$source ok=${okCount.element} fail=${failCount.element}" +
                " ms=$totalMs ${AcDesktopDebugLog.channelHint()}",
        )
        AcDesktopDebugLog.onFillDone(source, okCount.element, failCount.element, totalMs)
    }

    /** 读车外温度（℃）；读取失败或数值无效时返回 null。 */
    fun readOutdoorTemp(
        context: Context,
        client: AcCoreServiceClient,
        waitMs: Long = 0L,
    ): Int? {
        if (waitMs > 0L && !client.isConnected) {
            NavBarAcCoreConnection.waitConnected(client, waitMs)
        }
        if (!client.isConnected) return null
        val response = client.sendCommand(
            "getAcOutdoorTemp",
            null,
            EXTRA_GET_TIMEOUT_MS,
        )
        if (!response.success) {
            Log.w(TAG, "getAcOutdoorTemp failed err=${response.error}")
            return null
        }
        val data = response.data ?: return null
        // Prefers the outdoorTemp key and falls back to value. A missing key becomes Int.MIN_VALUE
        // and fails the range check, as does -1. For example, {outdoorTemp:-1, value:12} returns
        // 12.
        val direct = data.optInt("outdoorTemp", Int.MIN_VALUE)
        if (isValidSensorTempCelsius(direct)) return direct
        val scalar = data.optInt("value", Int.MIN_VALUE)
        return scalar.takeIf { isValidSensorTempCelsius(it) }
    }

    fun formatSnapshot(snapshot: AcStateSnapshot): String {
        // Fields the snapshot lacks print as ?, and only power, both temperatures, wind,
        // compressor and cycle are shown.
        if (!snapshot.hasAny()) return "Core：未读到有效空调数据"
        val power = if (snapshot.hasPower()) snapshot.power.toString() else "?"
        val temp = if (snapshot.hasTemp()) "${snapshot.temp}°" else "?"
        val passengerTemp = if (snapshot.hasPassengerTemp()) "${snapshot.passengerTemp}°" else "?"
        val wind = if (snapshot.hasWind()) snapshot.wind.toString() else "?"
        val compressor = if (snapshot.hasCompressor()) snapshot.compressor.toString() else "?"
        val cycle = if (snapshot.hasCycle()) snapshot.cycle.toString() else "?"
        return buildString {
            append("Core：开关=")
            append(power)
            append(" 主驾温度=")
            append(temp)
            append(" 副驾温度=")
            append(passengerTemp)
            append(" 风量=")
            append(wind)
            append(" 压缩机=")
            append(compressor)
            append(" 循环=")
            append(cycle)
        }
    }
}
