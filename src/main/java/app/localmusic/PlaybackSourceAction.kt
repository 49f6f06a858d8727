package app.localmusic

/**
 * Switches [target] to the EXO media source, unless it was released
 * or a newer generation has started meanwhile.
 */
class PlaybackSourceAction(
    private val target: MusicPlayer,
    private val expectedGeneration: Int,
    private val trackId: Int,
    private val startSec: Int,
) : () -> Unit {
    override fun invoke() {
        if (target.released) return
        if (expectedGeneration != target.generation) return
        // The old player is released before the type switches to EXO.
        target.releasePlayer()
        target.playbackType = NavBarBootstrap.EXO
        // For trackId 7 and startSec 42 this gives "media:7/42".
        val encoded = "media:$trackId/$startSec"
        target.callback.onSource(encoded)
    }
}
