package com.fenvevia.qiangu.launcher.vehicle

import java.io.File

/** sdcard snapshot files written by the core ({"...","ts":epochMs}). */
object VehicleSnapshotStore {

    /**
     * Returns null when the file is missing or empty, older than [maxAgeMs] by its "ts" (a file
     * without ts is not aged), or when [parse] fails.
     */
    fun <T> readSdcard(path: String, maxAgeMs: Long, parse: (String) -> T?): T? {
        return try {
            val file = File(path)
            if (!file.isFile) return null
            val text = file.readText(Charsets.UTF_8).trim()
            if (text.isEmpty()) return null
            val ts = runCatching { org.json.JSONObject(text).optLong("ts", 0L) }.getOrDefault(0L)
            if (ts > 0L && maxAgeMs > 0L && System.currentTimeMillis() - ts > maxAgeMs) return null
            parse(text)
        } catch (_: Throwable) {
            null
        }
    }
}
