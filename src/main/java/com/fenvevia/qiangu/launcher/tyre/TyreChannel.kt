/*
 * Defines the tyre-pressure channel for the shared vehicle data repository: its push event name,
 * sdcard JSON path, IPC command and shell connect policy. It also supplies the hooks that read and
 * write the app cache, parse payloads and IPC JSON, validate and log a TyrePressureSnapshot by
 * delegating to TyreSnapshotFile and the snapshot.
 */
package com.fenvevia.qiangu.launcher.tyre

import android.content.Context
import com.fenvevia.qiangu.launcher.vehicle.VehicleCoreConnectPolicy
import com.fenvevia.qiangu.launcher.vehicle.VehicleDataChannel
import org.json.JSONObject

/** 胎压轮询 + 通道策略定义（由 [VehicleDataRepository] 统一调度刷新）。 */
internal object TyreChannel : VehicleDataChannel<TyrePressureSnapshot> {
    override val id = "tyre"
    override val pushEvent: String = "tyrePressureChanged"
    override val sdcardPath: String = "/storage/emulated/0/QGZM/data/tyre_pressure.json"
    override val ipcCommand: String = "getAllTyrePressure"
    override val connectPolicy = VehicleCoreConnectPolicy.SHELL
    /**
     * ADB is tried before the sdcard file, and IPC before the cache.
     */
    override val preferAdbBeforeSdcard: Boolean = true
    override val preferCacheBeforeIpc: Boolean = false
    override val watchdogStaleMs: Long = 0L

    override fun readAppCache(context: Context): TyrePressureSnapshot? =
        TyreSnapshotFile.read(context)

    override fun writeAppCache(context: Context, value: TyrePressureSnapshot) {
        TyreSnapshotFile.writeFromApp(context, value)
    }

    override fun parsePayload(raw: String): TyrePressureSnapshot? = TyreSnapshotFile.parsePayload(raw)

    override fun parseIpcJson(data: JSONObject): TyrePressureSnapshot? =
        TyrePressureSnapshot.fromIpcJson(data)

    /**
     * Snapshots with no data at all are rejected as invalid.
     */
    override fun isValid(value: TyrePressureSnapshot): Boolean = value.hasAnyData()

    override fun formatLog(value: TyrePressureSnapshot): String = value.formatLog()

    /**
     * Asks for an extra read only when pressures exist but no temperature does; an empty snapshot
     * never triggers it.
     */
    override fun needsSupplementalRead(value: TyrePressureSnapshot): Boolean =
        value.hasAnyData() && !value.hasAnyTemp()
}
