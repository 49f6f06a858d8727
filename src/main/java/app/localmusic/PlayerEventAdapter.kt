package app.localmusic

import f0.Q_2
import f0.U_2
import launcher.dispatch.E_2
import launcher.dispatch.r_2

class PlayerEventAdapter(
        private val owner: MusicPlayer,
        player: E_2,
    ) : U_2 {


    private val source: r_2 = player

        override fun I(isPlaying: Boolean) {
            // Events are ignored unless the owner uses EXO playback and has not been released.
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) return
            // A not-playing report is dropped while a pause is pending.
            if (!isPlaying && owner.pausePending) return
            owner.callback.onPlayingChanged(isPlaying)
        }

        override fun c(playbackState: Int) {
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) return
            // 4: playback ended
            if (playbackState == 4) {
                // The generation read at this point is passed with the task.
                val expectedGeneration = owner.generation
                owner.post(StateUpdateTask(owner, expectedGeneration, 0))
            }
        }

        override fun g(error: Q_2) {
            if (owner.playbackType != NavBarBootstrap.EXO || owner.released) {
                return
            }
            val sourceUri = owner.sourceUri
            // Falls back to 0 if reading the position throws, and clamps negative positions to 0.
            val position = MathUtils.atLeast(runCatching { (source as E_2).j() }.getOrDefault(0L), 0L)
            owner.post(AppInitializer(owner, owner.generation, sourceUri, position, error))
        }


    }
