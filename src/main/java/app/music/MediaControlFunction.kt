/*
 * Maps an integer action to a vehicle multimedia command: 0 skips forward, 1 skips back, and any
 * other value toggles play/pause. invoke expects a Context in p1 and a DeskMediaController in p2.
 * Each branch sends its command only when MediaControlGate declines the action. A toggle also
 * records the opposite of the best known prior playing state.
 */
package app.music

import android.content.Context
import app.boot.DeskMediaController
import app.callback.AcAction

/**
 * Next/prev/toggle for vehicle media: sends the multimedia command to the
 * [DeskMediaController] unless [MediaControlGate] handles it.
 */
class MediaControlFunction(private val action: Int) : AcAction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val actx = p1 as Context
        val hv = p2 as DeskMediaController
        when (action) {
            0 -> {
                if (!MediaControlGate.trySkipNext(actx)) hv.sendCommand("multimediaSkipNext")
            }

            1 -> {
                if (!MediaControlGate.trySkipPrevious(actx)) hv.sendCommand("multimediaSkipPrevious")
            }

            else -> {
                if (!MediaControlGate.tryToggle(actx)) {
                    // The gate's cached flag is checked first and the controller is queried only
                    // when that flag is false. A query that throws counts as not playing, so after
                    // the toggle the gate records playing.
                    val was = if (MediaControlGate.isVehiclePlaying(actx)) {
                        true
                    } else {
                        try {
                            hv.isDeskMediaPlaying()
                        } catch (e: Throwable) {
                            false
                        }
                    }
                    hv.sendCommand("multimediaTogglePlayPause")
                    MediaControlGate.setVehiclePlaying(!was)
                }
            }
        }
        return Unit
    }

    companion object {
        /**
         * These shared instances cover the three actions; any value from 2 up behaves like TOGGLE.
         */
        val NEXT = MediaControlFunction(0)
        val PREV = MediaControlFunction(1)
        val TOGGLE = MediaControlFunction(2)
    }
}
