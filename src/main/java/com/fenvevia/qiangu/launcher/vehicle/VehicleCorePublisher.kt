package com.fenvevia.qiangu.launcher.vehicle

import java.io.File

import org.json.JSONObject

/** Core side: pushes a channel event and mirrors its data to the channel's sdcard snapshot file. */
object VehicleCorePublisher {

    interface Broadcaster {
        fun broadcast(event: String, data: JSONObject)
    }

    /**
     * The file gets a copy of [data] plus "ts"; it is written only when its directory exists, and
     * write errors never stop the broadcast.
     */
    @JvmStatic
    fun publish(broadcaster: Broadcaster, event: String, data: JSONObject, sdcardPath: String?) {
        if (!sdcardPath.isNullOrEmpty() && data.length() > 0) {
            try {
                val file = File(sdcardPath)
                val parent = file.parentFile
                if (parent != null && parent.isDirectory) {
                    val payload = JSONObject(data.toString()).put("ts", System.currentTimeMillis())
                    file.writeText(payload.toString(), Charsets.UTF_8)
                }
            } catch (_: Throwable) {
            }
        }
        broadcaster.broadcast(event, data)
    }
}
