/*
 * Gathers the desktop music helpers as members of one object. The source is chosen first, and
 * cover and title are then looked up for that source and track.
 */
package app.boot

import android.content.Context
import android.graphics.Bitmap
import app.music.CoverMeta
import app.boot.DeskMediaPlaybackSnapshot as MediaInfo

/** The music source, cover and title that the desktop and nav bar show for the playing track. */
object MusicRole {
    /**
     * This forwards unchanged to the package-level resolver. lastSource may be null.
     */
    fun resolveMusicSource(
        track: MediaInfo,
        preferThirdParty: Boolean,
        musicAppConfig: CoverMeta,
        context: Context,
        vehicleRequested: Boolean,
        lastSource: MusicSource?,
    ): MusicSource = app.boot.resolveMusicSource(track, preferThirdParty, musicAppConfig, context, vehicleRequested, lastSource)

    /**
     * The cover may be null; it is loaded for the given source.
     */
    fun resolveCoverPriority(source: MusicSource, track: MediaInfo, context: Context): Bitmap? =
        loadMediaArtwork(source, track, context)

    /**
     * sdkEnabled is passed through along with the rest.
     */
    fun getMediaTitle(
        source: MusicSource,
        track: MediaInfo,
        musicAppConfig: CoverMeta,
        sdkEnabled: Boolean,
        context: Context,
    ): String = app.boot.getMediaTitle(source, track, musicAppConfig, sdkEnabled, context)
}
