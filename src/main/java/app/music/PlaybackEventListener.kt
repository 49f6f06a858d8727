/*
 * Turns AC core service callbacks into playback updates. A new connection marks the desk media SDK
 * as not ready and asks for a plain update. A multimediaPlaybackChanged notification either stores
 * a merged snapshot with a derived playing flag, or falls back to that same plain update.
 */
package app.music

import android.os.SystemClock
import app.boot.DeskMediaController
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import org.json.JSONObject

/**
 * Listens to the AC core service client and feeds vehicle multimedia playback changes
 * into [MusicPlaybackHub].
 */
class PlaybackEventListener : AcCoreServiceClient.Listener {

    override fun onConnectionChanged(connected: Boolean) {
        if (connected) {
            // sdkReady is cleared before the update is requested. A disconnect does nothing here.
            DeskMediaController.sdkReady.set(false)
            MusicPlaybackHub.requestUpdate(false, false)
        }
    }

    override fun onNotification(type: String, payload: JSONObject?) {
        if ("multimediaPlaybackChanged" == type) {
            if (payload != null && MusicPlaybackHub.sessionHelper != null) {
                // A parse failure is treated like a missing snapshot and ends in the plain update
                // below.
                val snap: app.boot.DeskMediaPlaybackSnapshot? = try {
                    DeskMediaController.parseSnapshot(payload)
                } catch (e: Throwable) {
                    null
                }
                if (snap != null && snap.ok) {
                    // Without an app context the method returns without requesting any update.
                    val ctx = MusicPlaybackHub.appContext ?: return
                    val merged = MediaControlGate.mergeSnapshot(ctx, snap)
                    MusicPlaybackHub.lastDeskState = merged
                    val nm = merged.fileName
                    // The pushed "playing" flag only counts for a valid snapshot with a track
                    // name and a media type outside the excluded ones.
                    val playing = merged.ok && !merged.mediaInfoWasNull && nm != null && !nm.isBlank()
                            && merged.mediaType != 3
                            && merged.mediaType != 4
                            && merged.mediaType != 5
                            && merged.mediaType != 9
                            && merged.mediaType != 11
                            && merged.mediaType != 13
                            && merged.mediaType != 15
                            && payload.optBoolean("playing", false)
                    // The flag is stored even when false. For example, a payload with playing true
                    // but mediaType 4 stores false.
                    MediaControlGate.setVehiclePlaying(playing)
                    MusicPlaybackHub.lastDeskTime = SystemClock.elapsedRealtime()
                    // The second argument is true only on this path, after lastDeskState and
                    // lastDeskTime have been set.
                    MusicPlaybackHub.requestUpdate(false, true)
                    return
                }
            }
            MusicPlaybackHub.requestUpdate(false, false)
        }
    }
}
