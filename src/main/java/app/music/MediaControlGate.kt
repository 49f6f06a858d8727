package app.music

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState

/**
 * Transport controls for the vehicle's own media player: sent to its media session when one is
 * visible, otherwise the caller falls back to the core-service command. Also keeps the vehicle
 * play state last set by a command, until the next push corrects it.
 */
object MediaControlGate {
    private const val VEHICLE_PACKAGE = "com.fenvevia.mediacenter"
    private const val LISTENER_SERVICE = "com.fenvevia.qiangu.launcher.DeskMediaControllerService"

    @Volatile private var vehiclePlaying: Boolean? = null

    fun isVehiclePlaying(context: Context): Boolean =
        vehiclePlaying ?: (findSessionController(context)?.playbackState?.state == PlaybackState.STATE_PLAYING)

    fun setVehiclePlaying(playing: Boolean) {
        vehiclePlaying = playing
    }

    /** The vehicle player's media session, when notification-listener access lets us see it. */
    fun findSessionController(context: Context): MediaController? {
        val app = context.applicationContext
        val manager = app.getSystemService(MediaSessionManager::class.java) ?: return null
        val sessions = try {
            manager.getActiveSessions(ComponentName(app.packageName, LISTENER_SERVICE))
        } catch (e: SecurityException) {
            return null
        }
        return sessions.firstOrNull { it.packageName == VEHICLE_PACKAGE }
    }

    /** Title, artist and album of a session, blank parts as null. */
    fun readMetadata(controller: MediaController): Triple<String?, String?, String?> {
        val metadata = controller.metadata
        return Triple(
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() },
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() },
            metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM)?.takeIf { it.isNotBlank() },
        )
    }

    fun trySkipNext(context: Context): Boolean {
        val controller = findSessionController(context) ?: return false
        controller.transportControls.skipToNext()
        return true
    }

    fun trySkipPrevious(context: Context): Boolean {
        val controller = findSessionController(context) ?: return false
        controller.transportControls.skipToPrevious()
        return true
    }

    fun tryToggle(context: Context): Boolean {
        val controller = findSessionController(context) ?: return false
        val playing = controller.playbackState?.state == PlaybackState.STATE_PLAYING
        if (playing) controller.transportControls.pause() else controller.transportControls.play()
        vehiclePlaying = !playing
        return true
    }
}
