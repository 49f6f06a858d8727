package app.boot

/**
 * Snapshot of the desk media playback metadata.
 */
data class DeskMediaPlaybackSnapshot(
    val ok: Boolean,
    val errorMessage: String?,
    val mediaType: Int,
    val mediaInfoWasNull: Boolean,
    val fileName: String?,
    val artistName: String?,
    val albumName: String?,
) {
    /** Names the music card code reads the snapshot under. */
    val infoReady: Boolean get() = ok
    val infoWasNull: Boolean get() = mediaInfoWasNull
    val title: String? get() = fileName
    val artist: String? get() = artistName
}
