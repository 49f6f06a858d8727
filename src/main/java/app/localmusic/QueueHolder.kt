package app.localmusic

/** The play queue shared by the service and the screen. */
object QueueHolder {
    @Volatile
    var queue: List<LocalMusicTrack> = emptyList()

    var tracks: List<LocalMusicTrack>
        get() = queue
        set(value) { queue = value }

    fun trackFor(index: Int): LocalMusicTrack? = trackAt(index)

    fun trackAt(index: Int): LocalMusicTrack? = queue.getOrNull(index)
}

typealias PlayQueue = QueueHolder
typealias PlaybackQueue = QueueHolder
