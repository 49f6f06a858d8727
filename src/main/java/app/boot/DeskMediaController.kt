package app.boot

import android.content.Context
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The launcher side of the vehicle multimedia: sends the multimedia commands to the core service
 * and reads its playback snapshot. Calls block, so they run off the main thread.
 */
class DeskMediaController(val context: Context) {

    private fun call(command: String, params: JSONObject?): JSONObject? {
        val response = AcCoreServiceClient.getInstance().sendCommand(command, params, TIMEOUT_MS)
        return if (response.success) response.data ?: JSONObject() else null
    }

    /** Sends a transport command; true when the core service ran it. */
    fun sendCommand(command: String): Boolean = call(command, null) != null

    /** Runs [command] and returns its result code; throws when the command fails. */
    fun readInt(command: String): Int {
        val data = call(command, null) ?: throw IllegalStateException("$command failed")
        return data.optInt("result", FAILED)
    }

    /** Switches the head unit to media [source], showing its screen. */
    fun enterWithSource(source: Int): Int {
        val params = JSONObject().put("source", source).put("withUi", true)
        return call("multimediaEnterSource", params)?.optInt("result", FAILED) ?: FAILED
    }

    fun readSnapshot(): DeskMediaPlaybackSnapshot {
        val data = call("getMultimediaPlayback", null)
            ?: return DeskMediaPlaybackSnapshot(false, "multimedia unavailable", 0, true, null, null, null)
        val snapshot = parseSnapshot(data)
        sdkReady.set(snapshot.ok)
        return snapshot
    }

    fun snapshot(): DeskMediaPlaybackSnapshot = readSnapshot()

    /** True while the vehicle's own player reports playing. */
    fun isPlaying(): Boolean = call("getMultimediaPlayback", null)?.optBoolean("playing", false) ?: false

    fun isDeskMediaPlaying(): Boolean = isPlaying()

    /** True once the multimedia SDK answered a snapshot since the core service connected. */
    fun isActive(): Boolean = sdkReady.get()

    companion object {
        private const val TIMEOUT_MS = 3_000L
        private const val FAILED = -2147482648

        /** Cleared when the core service reconnects, set again by the next good snapshot. */
        val sdkReady = AtomicBoolean(false)

        /** Reads the core service's playback payload; missing names stay null. */
        fun parseSnapshot(data: JSONObject): DeskMediaPlaybackSnapshot {
            fun text(key: String): String? = data.optString(key, "").trim().takeIf { it.isNotEmpty() }
            return DeskMediaPlaybackSnapshot(
                data.optBoolean("ok", false),
                text("error"),
                data.optInt("mediaType", 0),
                data.optBoolean("mediaInfoNull", true),
                text("fileName"),
                text("artistName"),
                text("albumName"),
            )
        }
    }
}
