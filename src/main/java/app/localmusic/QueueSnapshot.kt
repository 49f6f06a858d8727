package app.localmusic

/** A queue handed to the service with the PLAY_QUEUE action. */
data class QueueSnapshot(
    val tracks: List<LocalMusicTrack>,
    val startIndex: Int,
    val sourceKind: RepeatMode = RepeatMode.NONE,
    val sourceKeys: List<String> = emptyList(),
    val sourceIndex: Int = -1,
)

typealias PendingQueue = QueueSnapshot
