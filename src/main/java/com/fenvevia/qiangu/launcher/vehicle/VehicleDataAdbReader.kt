/*
 * Reads a channel's snapshot file with a local ADB shell `cat`, but only after the launcher prefs
 * record that local ADB was authorized. The trimmed output is parsed by the channel, and valid
 * values are also written to the app cache. A failed result, empty output or any thrown error
 * gives null.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider

object VehicleDataAdbReader {

    private const val ADB_HOST = "127.0.0.1"
    private const val TIMEOUT_MS = 8000L

    fun <T : Any> read(context: Context, channel: VehicleDataChannel<T>): T? {
        val app = context.applicationContext
        val auth = app.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("local_adb_authorized", false)
        // Without the stored authorization flag, no ADB command is attempted at all.
        if (!auth) {
            return null
        }
        return try {
            val cmd = listOf("cat ${channel.sdcardPath}")
            val result = AdbExecutor.execute(
                AdbKeyProvider.get(),
                TIMEOUT_MS,
                30_000L,
                app.filesDir,
                cmd,
            )
            val out = result.getOrNull()?.trim().orEmpty()
            if (!result.isSuccess || out.isEmpty()) {
                null
            } else {
                val value = channel.parsePayload(out)
                // An invalid parsed value is still returned, though it is not cached;
                // VehicleDataSources.readAdb filters it with isValid.
                if (value != null && channel.isValid(value)) {
                    channel.writeAppCache(app, value)
                }
                value
            }
        } catch (_: Throwable) {
            null
        }
    }
}
