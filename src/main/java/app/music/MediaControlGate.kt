package app.music

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import app.boot.DeskMediaPlaybackSnapshot
import java.util.concurrent.atomic.AtomicReference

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

    /** Title, artist and album of a media session. */
    data class SessionTrack(val title: String?, val artist: String?, val album: String?)

    /** The vehicle snapshot last pushed by the core service, until third-party playback wins. */
    val pendingDesk = AtomicReference<DeskMediaPlaybackSnapshot?>(null)

    /** Title, artist and album of a session, blank parts as null. */
    fun readMetadata(controller: MediaController): SessionTrack {
        val metadata = controller.metadata
        return SessionTrack(
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() },
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() },
            metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM)?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * A good snapshot without a track name takes the names from the vehicle player's media
     * session, when it shows one.
     */
    fun resolveMusicTrack(context: Context, snapshot: DeskMediaPlaybackSnapshot): DeskMediaPlaybackSnapshot {
        if (!snapshot.ok || !snapshot.fileName.isNullOrBlank()) return snapshot
        val controller = findSessionController(context) ?: return snapshot
        val track = readMetadata(controller)
        val title = track.title ?: return snapshot
        return snapshot.copy(mediaInfoWasNull = false, fileName = title, artistName = track.artist, albumName = track.album)
    }

    /**
     * A pushed snapshot of the same media type that lacks the names keeps those of the previous
     * one; the result becomes the pending desk snapshot.
     */
    fun mergeSnapshot(context: Context, snapshot: DeskMediaPlaybackSnapshot): DeskMediaPlaybackSnapshot {
        val previous = pendingDesk.get()
        val merged = if (previous != null && previous.ok && previous.mediaType == snapshot.mediaType &&
            snapshot.fileName.isNullOrBlank() && !previous.fileName.isNullOrBlank()
        ) {
            snapshot.copy(
                mediaInfoWasNull = false,
                fileName = previous.fileName,
                artistName = snapshot.artistName ?: previous.artistName,
                albumName = snapshot.albumName ?: previous.albumName,
            )
        } else {
            snapshot
        }
        pendingDesk.set(merged)
        return resolveMusicTrack(context, merged)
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
