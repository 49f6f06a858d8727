/*
 * Wraps the three MediaControlFunction transport actions as lambdas that pass their context and
 * controller straight through.
 */
package app.music

import android.content.Context
import app.boot.DeskMediaController

/** Vehicle-media transport commands in the shape [MusicPlaybackHub.enqueue] runs. */
object MediaControlCommand {
    /**
     * Next, Previous and TogglePlay differ only in which MediaControlFunction member they call.
     */
    val Next: (Context, DeskMediaController) -> Unit = { context, controller -> MediaControlFunction.NEXT(context, controller) }
    val Previous: (Context, DeskMediaController) -> Unit = { context, controller -> MediaControlFunction.PREV(context, controller) }
    val TogglePlay: (Context, DeskMediaController) -> Unit = { context, controller -> MediaControlFunction.TOGGLE(context, controller) }
}
