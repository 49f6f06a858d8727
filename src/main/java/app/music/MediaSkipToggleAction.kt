/*
 * Sends next, previous or toggle to either vehicle media or a third-party player. dispatch casts
 * its three arguments to DeskMediaController, MusicSource and Context, in that order, so a wrong
 * argument type throws ClassCastException. Vehicle media goes through MediaControlGate and falls
 * back to a multimedia command. Third-party playback first settles the shared MusicPlaybackState
 * under its lock. It then either starts the local music service with an action string or calls an
 * AppLabelFormatter fallback. Each branch ends by scheduling a refresh for the source it handled.
 */
package app.music

import android.content.Context
import android.os.SystemClock
import app.boot.DeskMediaController
import app.boot.MusicSource
import app.callback.Dispatcher
import app.localmusic.LocalMusicUtils

/**
 * Next/prev/toggle for the current [MusicSource].
 *
 * Vehicle media: sends the multimedia command unless [MediaControlGate] handles it.
 * Third party: the launcher's local music service is driven when the active package is
 * usable by it, otherwise the [AppLabelFormatter] fallback is used.
 * Both paths schedule a refresh of the source afterwards.
 */
class MediaSkipToggleAction(private val action: Int) : Dispatcher {
    override fun dispatch(gatewayArg: Any?, sourceArg: Any?, contextArg: Any?) {
        // 0 is next, 1 is previous, and every other value is toggle, matching the companion
        // instances.
        when (action) {
            0 -> {
                val gateway = gatewayArg as DeskMediaController
                val musicSource = sourceArg as MusicSource
                val ctx = contextArg as Context
                when (musicSource) {
                    MusicSource.VehicleMedia -> {
                        if (!MediaControlGate.trySkipNext(ctx)) gateway.sendCommand("multimediaSkipNext")
                        // The refresh is scheduled whether the gate or the sent command handled
                        // the skip.
                        MusicPlaybackHub.scheduleRefresh(MusicSource.VehicleMedia)
                    }

                    MusicSource.ThirdParty -> {
                        // Expire a stale pending play state, then read the active package.
                        val pkg = synchronized(MusicPlaybackState.lock) {
                            val pending = MusicPlaybackState.pendingPlaying
                            // A pending state expires once more than 4000 ms have passed since
                            // pendingPlayingAt. For example, pendingPlayingAt 10000 with the clock
                            // at 14001 clears it, while 14000 keeps it. Both fields are reset
                            // together so a later check never sees a timestamp without a value.
                            if (pending != null && SystemClock.elapsedRealtime() - MusicPlaybackState.pendingPlayingAt > 4000L) {
                                MusicPlaybackState.pendingPlaying = null
                                MusicPlaybackState.pendingPlayingAt = 0L
                                if (MusicPlaybackState.playing == null) {
                                    // An expired pending value is promoted only when nothing is
                                    // playing, so a confirmed playing value is never overwritten
                                    // here.
                                    MusicPlaybackState.playing = pending
                                }
                            }
                            MusicPlaybackState.activePackage
                        }
                        // The package is read inside the lock but checked outside it. A null or
                        // unusable package sends the action to the fallback instead of the local
                        // music service.
                        if (MusicAppResolver.isPackageUsable(ctx, pkg)) {
                            LocalMusicUtils.startPlaybackService(ctx, "com.fenvevia.qiangu.launcher.localmusic.NEXT", null)
                        } else AppLabelFormatter.skipNextFallback(ctx)
                        MusicPlaybackHub.scheduleRefresh(MusicSource.ThirdParty)
                    }
                }
            }

            1 -> {
                val gateway = gatewayArg as DeskMediaController
                val musicSource = sourceArg as MusicSource
                val ctx = contextArg as Context
                when (musicSource) {
                    MusicSource.VehicleMedia -> {
                        if (!MediaControlGate.trySkipPrevious(ctx)) gateway.sendCommand("multimediaSkipPrevious")
                        MusicPlaybackHub.scheduleRefresh(MusicSource.VehicleMedia)
                    }

                    MusicSource.ThirdParty -> {
                        // Expire a stale pending play state, then read the active package.
                        val pkg = synchronized(MusicPlaybackState.lock) {
                            val pending = MusicPlaybackState.pendingPlaying
                            // The same 4000 ms expiry rule applies as for skipping forward.
                            if (pending != null && SystemClock.elapsedRealtime() - MusicPlaybackState.pendingPlayingAt > 4000L) {
                                MusicPlaybackState.pendingPlaying = null
                                MusicPlaybackState.pendingPlayingAt = 0L
                                if (MusicPlaybackState.playing == null) {
                                    MusicPlaybackState.playing = pending
                                }
                            }
                            MusicPlaybackState.activePackage
                        }
                        // The usability check decides between the service's PREV action and
                        // skipPrevFallback.
                        if (MusicAppResolver.isPackageUsable(ctx, pkg)) {
                            LocalMusicUtils.startPlaybackService(ctx, "com.fenvevia.qiangu.launcher.localmusic.PREV", null)
                        } else AppLabelFormatter.skipPrevFallback(ctx)
                        MusicPlaybackHub.scheduleRefresh(MusicSource.ThirdParty)
                    }
                }
            }

            else -> {
                val gateway = gatewayArg as DeskMediaController
                val musicSource = sourceArg as MusicSource
                val ctx = contextArg as Context
                when (musicSource) {
                    MusicSource.VehicleMedia -> {
                        if (!MediaControlGate.tryToggle(ctx)) {
                            // The prior state comes from the gate's flag, then from the
                            // controller. A throwing query is treated as not playing, so the flag
                            // is then set to playing.
                            val was = if (MediaControlGate.isVehiclePlaying(ctx)) {
                                true
                            } else {
                                try {
                                    gateway.isDeskMediaPlaying()
                                } catch (e: Throwable) {
                                    false
                                }
                            }
                            gateway.sendCommand("multimediaTogglePlayPause")
                            // The stored flag is only a prediction; a later playback notification
                            // can replace it.
                            MediaControlGate.setVehiclePlaying(!was)
                        }
                        MusicPlaybackHub.scheduleRefresh(MusicSource.VehicleMedia)
                    }

                    MusicSource.ThirdParty -> {
                        // Expire a stale pending play state, then read the active package.
                        val pkg = synchronized(MusicPlaybackState.lock) {
                            val pending = MusicPlaybackState.pendingPlaying
                            // The same expiry and promotion rules run before toggling, so the
                            // toggle sees the settled state.
                            if (pending != null && SystemClock.elapsedRealtime() - MusicPlaybackState.pendingPlayingAt > 4000L) {
                                MusicPlaybackState.pendingPlaying = null
                                MusicPlaybackState.pendingPlayingAt = 0L
                                if (MusicPlaybackState.playing == null) {
                                    MusicPlaybackState.playing = pending
                                }
                            }
                            MusicPlaybackState.activePackage
                        }
                        if (MusicAppResolver.isPackageUsable(ctx, pkg)) {
                            // A usable package gets the service's TOGGLE action; otherwise
                            // togglePlayFallback handles it.
                            LocalMusicUtils.startPlaybackService(ctx, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE", null)
                        } else AppLabelFormatter.togglePlayFallback(ctx)
                        MusicPlaybackHub.scheduleRefresh(MusicSource.ThirdParty)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The dispatch branches rely on these action codes.
         */
        val NEXT = MediaSkipToggleAction(0)
        val PREV = MediaSkipToggleAction(1)
        val TOGGLE = MediaSkipToggleAction(2)
    }
}
