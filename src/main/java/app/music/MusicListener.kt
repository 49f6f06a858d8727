/*
 * Implementers supply only onSnapshot, and both change callbacks forward to it by default.
 */
package app.music

/** Receives the hub's now-playing snapshot. */
interface MusicListener {
    fun onSnapshot(snapshot: MusicPlaybackSnapshot)

    fun onStateChanged(snapshot: MusicPlaybackSnapshot) = onSnapshot(snapshot)

    fun onMusicChanged(snapshot: MusicPlaybackSnapshot) = onSnapshot(snapshot)
}
