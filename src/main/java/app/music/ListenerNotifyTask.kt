/*
 * Runnable that forwards one snapshot to one listener's onMusicChanged, whatever the kind value.
 */
package app.music

class ListenerNotifyTask(
    private val listener: MusicListener,
    private val snapshot: MusicPlaybackSnapshot,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> listener.onMusicChanged(snapshot)
            else -> listener.onMusicChanged(snapshot)
        }
    }
}
