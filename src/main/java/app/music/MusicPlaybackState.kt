/*
 * Keeps the now-playing track and the pinned music package in process-wide state. All fields live
 * in the companion, so every instance shares one pin and one track record. updateState merges each
 * media event under stateLock, deciding whether it is a new track or the same one seen again, and
 * snapshot copies the result out. The pin is read lazily from shared preferences once, then
 * validated, and written back under the companion's monitor.
 */
package app.music

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.SystemClock
import app.dispatch.MathUtils

class MusicPlaybackState {

    /**
     * Double-checked load: the first check skips the lock once loaded, and the second stops a
     * thread that waited on the lock from reading preferences again.
     */
    fun loadPinnedPackage(context: Context) {
        if (pinnedLoaded) return
        synchronized(Companion) { // @Volatile does not make the check-then-load atomic
            if (pinnedLoaded) return
            val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            val configuredPackage = prefs.getString("music_pinned_package", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            // The last used package is only a fallback when it is not a vehicle media source.
            val lastPackage = prefs.getString("music_last_package", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() &&
                    it != "__vehicle_multimedia__" &&
                    it != "com.fenvevia.mediacenter" }
            // An explicit pin wins over the last used package; with neither, the pin stays null
            // but still counts as loaded.
            pinnedPackage = configuredPackage ?: lastPackage
            pinnedLoaded = true
        }
    }

    fun getPinnedPackage(context: Context): String? {
        loadPinnedPackage(context)
        val saved = pinnedPackage ?: return null
        if (saved.isBlank()) return null
        // A saved pin is returned only while the resolver still accepts it as selectable and it is
        // not a vehicle media source.
        if (MusicAppResolver.isSelectableMusicPackage(context, saved)) {
            val normalized = saved.trim()
            if (normalized == "__vehicle_multimedia__" || normalized == "com.fenvevia.mediacenter") return null
            return saved
        }
        // A pin that is no longer selectable is erased from memory and preferences, so later calls
        // return null without checking it again.
        clearPinnedPackage(context)
        return null
    }

    fun pinPackage(context: Context, packageName: String?) {
        // Null, empty or blank names are ignored, as are unselectable ones below.
        val safePackage = packageName?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Vehicle media sources are never pinned.
        val normalized = safePackage.trim()
        if (normalized == "__vehicle_multimedia__" || normalized == "com.fenvevia.mediacenter") return
        if (!MusicAppResolver.isSelectableMusicPackage(context, safePackage)) return
        // Loading first lets the comparison below see the stored pin, so pinning the same package
        // again writes nothing.
        loadPinnedPackage(context)
        synchronized(Companion) {
            if (pinnedPackage == safePackage) return
            // Marks the pin as loaded so a later loadPinnedPackage does not replace it from
            // preferences.
            pinnedPackage = safePackage
            pinnedLoaded = true
            context.applicationContext
                .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("music_pinned_package", safePackage)
                .apply()
        }
    }

    companion object {
        /**
         * Both instances read and write the same companion fields, so they share one pin.
         */
        val primaryInstance = MusicPlaybackState()
        val secondaryInstance = MusicPlaybackState()
        /**
         * Guards the track fields in updateState and snapshot; the pin fields use the companion
         * object's own monitor instead.
         */
        val stateLock = Any()
        var currentTitle: String?= null
        var currentArtist: String?= null
        var currentPackage: String?= null
        var albumArt: Bitmap? = null
        var sessionToken: MediaSession.Token? = null
        var duration = 0L
        var position = 0L
        /**
         * The last reported position above 8 s for the current track, or 0; a report far behind it
         * counts against the same track.
         */
        var peakPosition = 0L
        /**
         * A play state awaiting confirmation. pendingSince is the elapsedRealtime at which it was
         * set, which expirePendingState compares against 4 s.
         */
        var pendingState: Boolean? = null
        var pendingSince = 0L
        var isPlaying: Boolean? = null
        var lastUpdateTime = 0L
        var currentAlbum: String? = null
        @Volatile var pinnedPackage: String? = null
        @Volatile var pinnedLoaded = false
        var pinnedPackageLoaded: Boolean get() = pinnedLoaded; set(value) { pinnedLoaded = value }

        /**
         * A blank or null a never matches, even against a blank b. Otherwise the comparison
         * ignores case and surrounding spaces, so " Song " matches "song".
         */
        fun isSameName(a: String?, b: String?): Boolean {
            val left = a?.trim().orEmpty()
            if (left.isEmpty()) return false
            return left.equals(b?.trim().orEmpty(), ignoreCase = true)
        }

        /**
         * Returns the metadata duration in milliseconds, or 0 when it is missing or not positive.
         */
        fun normalizeDuration(metaData: MediaMetadata?, positionMs: Long): Long {
            val reported = metaData?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
            val safePosition = MathUtils.atLeast(positionMs, 0L)
            // Some sources report the duration in seconds instead of milliseconds.
            var normalized = if (reported > 0L) reported else 0L
            if (normalized > 0L) {
                // Examples: 240 becomes 240 000; 180 000 and 2 000 stay; 1 500 becomes 1 500 000
                // only when the position exceeds 4 000; 30 stays 30.
                when {
                    normalized >= 10_000L -> Unit
                    normalized >= 1_000L && normalized % 1_000L == 0L -> Unit
                    normalized in 45L..599L -> normalized = reported * 1_000L
                    normalized in 600L..9_999L && safePosition > normalized + 2_500L -> normalized = reported * 1_000L
                    else -> Unit
                }
            }
            return normalized
        }

        fun getMediaId(metaData: MediaMetadata?): String? {
            return metaData?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.trim()?.takeIf { it.isNotEmpty() }
        }

        // Clears the cached track state when playback moves to another package.
        fun resetForPackage(pkgName: String) {
            // Nothing is cleared for the first package seen, or when the package repeats.
            val oldPkg = currentPackage?.takeIf { it.isNotBlank() } ?: return
            if (oldPkg == pkgName) return
            currentTitle = null
            currentArtist = null
            sessionToken = null
            albumArt = null
            isPlaying = null
            currentAlbum = null
            duration = 0L
            position = 0L
            peakPosition = 0L
            pendingState = null
            pendingSince = 0L
            // The AutoSdkClient session key is cleared only when DoorState tracks the old or the
            // new package.
            if (DoorState.isTrackedPackage(oldPkg) || DoorState.isTrackedPackage(pkgName)) {
                AutoSdkClient.sessionKey.set(null)
            }
        }

        // A pending play state older than four seconds is dropped; it becomes the play state if none is known.
        fun expirePendingState() {
            val pending = pendingState ?: return
            // Example: a pending value set at 10 000 ms and checked at 15 000 ms is 5 000 ms old,
            // over the 4 000 ms limit. It is dropped and, with isPlaying null, becomes the play
            // state.
            if (SystemClock.elapsedRealtime() - pendingSince <= 4_000L) return
            pendingState = null
            pendingSince = 0L
            if (isPlaying == null) {
                isPlaying = pending
            }
        }

        /**
         * Determines whether an event with a different title still belongs to the cached track.
         *
         * @param reportedDuration The reported duration in milliseconds, <= 0 when unknown
         * @param reportedPosition The reported position in milliseconds, negative when unknown
         * @param incomingTitle    The title of the new event
         * @param incomingAlbum    The album of the new event
         */
        fun matchesCurrentTrack(
            reportedDuration: Long,
            reportedPosition: Long,
            incomingTitle: String,
            incomingAlbum: String?
        ): Boolean {
            // Returns false when nothing is cached or the titles match, so this only decides cases
            // where the title changed; true means the event is still treated as the cached track.
            val cachedTitle = currentTitle?.trim().orEmpty()
            if (cachedTitle.isEmpty() || isSameName(cachedTitle, incomingTitle)) {
                return false
            }

            // An empty title or a lyric notice in the title field does not change the track.
            val title = incomingTitle.trim()
            if (title.isEmpty() || title == "该歌词不支持自动滚动" || title.contains("不支持自动滚动")) return true

            val currentAlbumName = currentAlbum?.trim().orEmpty()
            val incomingAlbumName = incomingAlbum?.trim().orEmpty()
            val safeDuration = if (reportedDuration > 0L) reportedDuration else 0L
            val currentDuration = duration
            val isAutoOrigin = MusicAppRegistry.isAutoPackage(currentPackage)

            // Checks run from the strongest evidence down: differing albums, durations more than 2
            // s apart, then a jump back in position, each meaning a new track.
            val albumProvesDifferentTrack = currentAlbumName.isNotEmpty() &&
                incomingAlbumName.isNotEmpty() && currentAlbumName != incomingAlbumName
            if (albumProvesDifferentTrack) return false

            // Example: a cached 200 000 ms against a reported 203 000 ms differ by 3 000, so the
            // event is a new track.
            if (currentDuration > 0L && safeDuration > 0L &&
                kotlin.math.abs(currentDuration - safeDuration) > 2_000L) return false

            val sameAlbum = currentAlbumName.isNotEmpty() && incomingAlbumName.isNotEmpty() &&
                currentAlbumName == incomingAlbumName
            // Example: with a peak of 60 000 and a report of 10 000, 15 000 is below 60 000, so
            // without a matching album the event is a new track.
            val progressedIntoOpeningZone =
                MathUtils.atLeast(peakPosition, position) > 8_000L
            // A position that fell back well behind the furthest seen one means another track, unless the album matches.
            if (reportedPosition >= 0L &&
                progressedIntoOpeningZone &&
                reportedPosition + 5_000L < MathUtils.atLeast(peakPosition, position) &&
                !sameAlbum) return false

            if (sameAlbum) return true

            // For sources that isAutoPackage accepts, the event must carry an album before a new
            // title can count as the same track.
            if (isAutoOrigin && incomingAlbumName.isEmpty()) return false

            // Durations within 2 s of each other and a position past 5 s are taken as the same
            // track continuing under another title.
            if (currentDuration > 0L && safeDuration > 0L &&
                kotlin.math.abs(currentDuration - safeDuration) <= 2_000L && reportedPosition > 5_000L) {
                return incomingAlbumName.isEmpty() || currentAlbumName.isEmpty() || currentAlbumName == incomingAlbumName
            }

            var result = false
            // Last resort: an event with neither album nor duration counts as the same track only
            // past 5 s of play, and only when the cached track has an album or a duration.
            if (incomingAlbumName.isEmpty() && safeDuration <= 0L) {
                if (isAutoOrigin) return false
                if (reportedPosition > 5_000L && (currentAlbumName.isNotEmpty() || currentDuration > 0L)) {
                    result = true
                }
            }
            return result
        }

        /**
         * Marks the pin as loaded so loadPinnedPackage will not bring back the last used package
         * as a fallback; music_last_package itself stays in preferences.
         */
        fun clearPinnedPackage(context: Context) {
            synchronized(Companion) {
                pinnedPackage = null
                pinnedLoaded = true
                context.applicationContext
                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("music_pinned_package")
                    .apply()
            }
        }

        /**
         * Merges one media event into the cached track. A blank title, artist or album counts as
         * absent. A durationFromAuto or positionFromAuto of -1 leaves the cached value alone
         * unless the track changed.
         */
        fun updateState(
            title: String?,
            artist: String?,
            pkg: String?,
            token: MediaSession.Token?,
            art: Bitmap?,
            isPlayingValue: Boolean? = null,
            forceUpdate: Boolean = false,
            albumName: String?,
            // -1 when the source did not report a value
            durationFromAuto: Long = -1,
            positionFromAuto: Long = -1
        ) {
            synchronized(stateLock) {
                if (!pkg.isNullOrBlank()) {
                    // Switching package first wipes the old track, so the event below is compared
                    // against an empty cache and counts as a change.
                    resetForPackage(pkg)
                    currentPackage = pkg
                }

                val cleanTitle = title?.takeIf { it.isNotBlank() }
                val cleanArtist = artist?.takeIf { it.isNotBlank() }
                val cachedTitle = currentTitle
                val cachedArtist = currentArtist
                // Title and artist arriving swapped against the cached pair keep the cached pair.
                val sameTrack = !MusicAppRegistry.isKugouPackage(currentPackage) &&
                    cleanTitle != null && cleanArtist != null &&
                    cachedTitle != null && cachedArtist != null &&
                    cleanTitle.equals(cachedArtist, ignoreCase = true) &&
                    cleanArtist.equals(cachedTitle, ignoreCase = true)
                val cleanAlbum = albumName?.trim().orEmpty()
                val previousAlbum = currentAlbum?.trim().orEmpty()
                // Consulted only when the titles differ, because matchesCurrentTrack returns false
                // for equal titles.
                val albumMatch = !sameTrack && cleanTitle != null &&
                    matchesCurrentTrack(durationFromAuto, positionFromAuto, cleanTitle, albumName)
                // Example: cached "A", event "B", no album or duration and position -1. The pair
                // is not swapped and does not match, so the track changed.
                val trackChanged = !sameTrack && !albumMatch && cleanTitle != null &&
                    !isSameName(cachedTitle, cleanTitle)
                val albumProvesDifferentTrack =
                    previousAlbum.isNotEmpty() && cleanAlbum.isNotEmpty() && previousAlbum != cleanAlbum

                if (sameTrack || albumMatch) {
                    // The same track only fills a missing artist.
                    if (albumMatch && currentArtist.isNullOrBlank() && cleanArtist != null &&
                        !isSameName(cleanArtist, cleanTitle)) {
                        currentArtist = cleanArtist
                    }
                } else {
                    if (cleanTitle != null) currentTitle = cleanTitle
                    if (cleanArtist != null) currentArtist = cleanArtist
                }
                if (trackChanged) {
                    // A new track drops the old album even when the event carries none; otherwise
                    // a non-empty album simply replaces the cached one.
                    currentAlbum = cleanAlbum.takeIf { it.isNotEmpty() }
                } else if (cleanAlbum.isNotEmpty()) {
                    currentAlbum = cleanAlbum
                }
                if (trackChanged || albumProvesDifferentTrack) {
                    // New artwork must be at least 32×32 and a different object from the cached
                    // bitmap; otherwise the art is cleared.
                    albumArt = if (art != null && art.width >= 32 && art.height >= 32 && art !== albumArt) art else null
                }
                if (trackChanged && durationFromAuto <= 0L) {
                    duration = 0L
                } else if (durationFromAuto > 0L) {
                    duration = durationFromAuto
                }
                if (trackChanged || albumProvesDifferentTrack) {
                    // Example: a new track reported at 12 000 ms starts with position and peak at
                    // 12 000, while one reported at -1 starts at 0 with no peak.
                    if (positionFromAuto > 8_000L) {
                        position = positionFromAuto
                        peakPosition = positionFromAuto
                    } else {
                        position = MathUtils.atLeast(positionFromAuto, 0L)
                        peakPosition = 0L
                    }
                } else if (positionFromAuto >= 0L) {
                    position = positionFromAuto
                    // The peak follows any report above 8 s, so it can also move down.
                    if (positionFromAuto > 8_000L) peakPosition = positionFromAuto
                }
                token?.let { sessionToken = it }
                if (art != null && art.width >= 32 && art.height >= 32) {
                    // On a track change the artwork was already decided above, so it is not
                    // overwritten here.
                    if (!trackChanged && !albumProvesDifferentTrack) {
                        albumArt = art
                    }
                }
                if (isPlayingValue != null) {
                    // A stale pending value is expired before the new value is compared with it.
                    expirePendingState()

                    // forceUpdate wins over any pending value and clears it.
                    if (forceUpdate) {
                        isPlaying = isPlayingValue
                        pendingState = null
                        pendingSince = 0L
                    } else {
                        val currentPending = pendingState
                        // Example: with false pending, an incoming true is ignored, while an
                        // incoming false is applied and clears the pending value.
                        if (currentPending != null) {
                            // While a state is pending, only a matching value is applied.
                            if (isPlayingValue == currentPending) {
                                pendingState = null
                                pendingSince = 0L
                                isPlaying = isPlayingValue
                            }
                        } else {
                            isPlaying = isPlayingValue
                        }
                    }
                }
            }
        }

        // The same fields under the names other parts use.
        val lock: Any get() = stateLock
        val instance: MusicPlaybackState get() = primaryInstance
        /**
         * Java callers set this property through changePlaying.
         */
        @set:JvmName("changePlaying")
        var playing: Boolean?
            get() = isPlaying
            set(value) { isPlaying = value }
        var pendingPlaying: Boolean?
            get() = pendingState
            set(value) { pendingState = value }
        var pendingPlayingAt: Long
            get() = pendingSince
            set(value) { pendingSince = value }
        var activePackage: String?
            get() = currentPackage
            set(value) { currentPackage = value }
        var packageName: String?
            get() = currentPackage
            set(value) { currentPackage = value }
        var title: String?
            get() = currentTitle
            set(value) { currentTitle = value }
        var artist: String?
            get() = currentArtist
            set(value) { currentArtist = value }
        var album: String?
            get() = currentAlbum
            set(value) { currentAlbum = value }
        var artwork: Bitmap?
            get() = albumArt
            set(value) { albumArt = value }
        var durationMs: Long
            get() = duration
            set(value) { duration = value }
        var positionMs: Long
            get() = position
            set(value) { position = value }
        var lastUpdatedAt: Long
            get() = lastUpdateTime
            set(value) { lastUpdateTime = value }

        /** The pin kept for the package whose media session is playing. */
        val sessionPins: MusicPlaybackState get() = primaryInstance

        /** What the built-in player publishes: a forced state for its own track. */
        fun publish(
            title: String?,
            artist: String?,
            pkg: String?,
            token: MediaSession.Token?,
            art: Bitmap?,
            playing: Boolean,
            force: Boolean,
            mediaId: String?,
            durationMs: Long,
            positionMs: Long,
        ) = updateState(title, artist, pkg, token, art, playing, force, null, durationMs, positionMs)

        fun snapshot(): MusicStateSnapshot {
            synchronized(stateLock) {
                // Expiring first lets a pending value older than 4 s reach isPlaying in the copy.
                expirePendingState()
                return MusicStateSnapshot(
                    title = currentTitle,
                    artist = currentArtist,
                    packageName = currentPackage,
                    sessionToken = sessionToken,
                    isPlaying = isPlaying
                )
            }
        }

        fun getSnapshot(): MusicStateSnapshot = snapshot()

        /** The pin kept in this companion, reached without an instance. */
        fun getPinnedPackage(context: Context): String? = primaryInstance.getPinnedPackage(context)

        fun loadPinnedPackage(context: Context) = primaryInstance.loadPinnedPackage(context)

        fun pinPackage(context: Context, packageName: String?) = primaryInstance.pinPackage(context, packageName)

        /**
         * Same as pinPackage, under a second name.
         */
        fun setPinnedPackage(context: Context, packageName: String?) = primaryInstance.pinPackage(context, packageName)

        /** Fields of the playing track that the resolver clears together with the rest. */
        var mediaId: String? = null
        var sourceName: String? = null
        var positionUpdatedAt = 0L
        var playbackState: Int? = null

        val mediaLock: Any get() = stateLock
        var bitmap: Bitmap?
            get() = albumArt
            set(value) { albumArt = value }

        /** Guards [lastPickerOpenTime], which drops picker requests that come too close together. */
        val pickerLock = Any()
        @Volatile var lastPickerOpenTime = 0L
    }
}

/** The pin store under the name the music card uses. */
typealias MusicPackageStore = MusicPlaybackState
