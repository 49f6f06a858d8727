/*
 * An immutable picture of player state; the getters below are second names over the same
 * constructor fields.
 */
package app.localmusic

/** What the local player shows: queue, library, current track, position and modes. */
data class PlaybackStateSnapshot(
    val queue: List<LocalMusicTrack> = emptyList(),
    val tracks: List<LocalMusicTrack> = emptyList(),
    val currentIndex: Int = -1,
    val playing: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val key: String = "",
    val position: Long = 0L,
    val duration: Long = 0L,
    val scanning: Boolean = false,
    val playMode: PlayMode = PlayMode.LOOP_ALL,
    val repeatMode: RepeatMode = RepeatMode.NONE,
    val sourceKey: String = "",
) {
    val isPlaying: Boolean get() = playing
    val trackId: String get() = key
    val trackKey: String get() = key
    val positionMs: Long get() = position
    val durationMs: Long get() = duration
    /**
     * Null when currentIndex is -1 or past the queue's end, or when that track has no path.
     */
    val path: String? get() = queue.getOrNull(currentIndex)?.path
    val lastTrackKey: String get() = key

    fun track(): LocalMusicTrack? = currentTrack()

    /**
     * The queued track counts only if key is blank or matches it, so an index left pointing at
     * another track gives null.
     */
    fun currentTrack(): LocalMusicTrack? = queue.getOrNull(currentIndex)?.takeIf { key.isBlank() || LocalMusicState.matchesKey(it, key) }
}
