package app.localmusic

/** One published state of the scanned library; [version] grows with each publish. */
data class LibrarySnapshot(val tracks: List<LocalMusicTrack> = emptyList(), val version: Long = 0L)

typealias Snapshot = LibrarySnapshot
typealias LibraryState = LibrarySnapshot
