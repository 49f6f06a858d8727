/*
 * Describes one vehicle data feed: where its snapshot file lives, which push event and IPC command
 * carry it, and how readers should order and time their sources. Implementers supply parsing,
 * validation and app-cache access. The default readFromIpc first tries the heartbeat response when
 * heartbeatKeys is non-empty, then falls back to the channel's own command. Both paths return only
 * values that pass isValid.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

interface VehicleDataChannel<T : Any> {
    val id: String
    val sdcardPath: String
    val pushEvent: String
    val ipcCommand: String?

    val maxAgeMs: Long get() = 120_000L
    val ipcMinIntervalMs: Long get() = 15_000L
    val connectPolicy: VehicleCoreConnectPolicy get() = VehicleCoreConnectPolicy.LIGHT
    /** 是否支持直接读取 sdcard。 */
    val supportsSdcardDirectRead: Boolean get() = true
    /** 为 true 时先读 ADB，再读 sdcard。 */
    val preferAdbBeforeSdcard: Boolean get() = false
    /** 为 true 时先读应用缓存，再走 IPC。 */
    val preferCacheBeforeIpc: Boolean get() = true

    val heartbeatKeys: Array<String> get() = emptyArray()

    val watchdogStaleMs: Long get() = 0L

    fun parsePayload(json: String): T?
    fun parseIpcJson(data: JSONObject): T?

    fun parsePush(data: JSONObject, current: T?): T? = parseIpcJson(data)

    fun isValid(value: T): Boolean
    fun formatLog(value: T): String

    fun readAppCache(context: Context): T?
    fun writeAppCache(context: Context, value: T)

    fun readSdcardDirect(context: Context): T? = null

    fun needsSupplementalRead(value: T): Boolean = false

    /**
     * SHELL channels get longer limits: 8000 ms per command and 5000 ms to connect, against 3000
     * ms and 2000 ms for every other policy.
     */
    fun ipcCommandTimeoutMs(): Long =
        if (connectPolicy == VehicleCoreConnectPolicy.SHELL) 8000L else 3000L

    fun ipcConnectWaitMs(): Long =
        if (connectPolicy == VehicleCoreConnectPolicy.SHELL) 5000L else 2000L

    fun readFromIpc(context: Context, client: AcCoreServiceClient): T? {
        readFromHeartbeat(client)?.let { return it }
        // A channel with no ipcCommand can still be served from the heartbeat; otherwise the
        // result is null.
        val cmd = ipcCommand ?: return null
        val response = client.sendCommand(cmd, null, ipcCommandTimeoutMs())
        if (!response.success) return null
        val data = response.data ?: return null
        val value = parseIpcJson(data)
        return value?.takeIf { isValid(it) }
    }

    fun logDebug(message: String) {}

    fun logInfo(message: String) {}

    private fun readFromHeartbeat(client: AcCoreServiceClient): T? {
        if (heartbeatKeys.isEmpty()) return null
        val response = client.sendCommand("heartbeat", null, ipcCommandTimeoutMs())
        if (!response.success) return null
        val data = response.data ?: return null
        // A heartbeat that lacks every listed key falls through, so readFromIpc sends ipcCommand
        // instead.
        if (heartbeatKeys.any { data.has(it) }) {
            return parseIpcJson(data)?.takeIf { isValid(it) }
        }
        return null
    }
}
