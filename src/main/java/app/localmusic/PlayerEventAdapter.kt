/*
 * Forwards ExoPlayer events to its owning MusicPlayer and ignores them once the owner is released
 * or its playback type is no longer EXO. The ended and error handlers capture owner.generation
 * when the event arrives and pass it through owner.post. The owner's handlers thus receive the
 * generation the event belonged to.
 */
package app.localmusic

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerEventAdapter(
        private val owner: MusicPlayer,
        player: ExoPlayer,
    ) : Player.Listener {


    private val source: ExoPlayer = player

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) return
            // A change to not-playing is withheld while a pause is pending, but a change to
            // playing always passes.
            if (!isPlaying && owner.pausePending) return
            owner.callback.onPlayingChanged(isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) return
            // 4: playback ended
            if (playbackState == 4) {
                val expectedGeneration = owner.generation
                owner.post { owner.onEnded(expectedGeneration) }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) {
                return
            }
            val sourceUri = owner.sourceUri
            // A failing position read gives 0, and negative positions clamp to 0.
            val position = runCatching { source.currentPosition }.getOrDefault(0L).coerceAtLeast(0L)
            val generation = owner.generation
            owner.post { owner.onExoError(generation, "${error.message} at $position ms: $sourceUri") }
        }


    }
