/*
 * A single runnable holds three jobs chosen by mode: finishing a page load, refreshing track
 * status lines and loading album art. Its untyped fields are cast differently for each mode. A
 * caller must pass the types that mode expects, or run fails with a ClassCastException. For
 * example, anchor is a TextView in mode 1 but a title String in the art mode. Only mode 0 has a
 * typed constructor; the other modes are built through the primary one.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.boot.DeskMediaPlaybackSnapshot
import app.boot.MediaCoverLoader
import app.localmusic.TaskRunnable
import app.apps.ActivationState
import app.apps.HeartbeatManager

class MultiModeTask(
    val host: Any?,
    val view: Any?,
    val anchor: Any?,
    val container: Any?,
    val extra: Any?,
    val resolved: Any?,
    val mode: Int,
) : Runnable {

    /**
     * The anchor comes last here but goes into the third slot of the primary constructor.
     */
    constructor(
        host: DeskPanelController,
        view: View,
        container: FrameLayout,
        extra: TabSpec?,
        resolved: HubType,
        anchor: View?,
    ) : this(host, view, anchor, container, extra, resolved, 0)

    /**
     * Mode 0 finishes the page load, mode 1 reads the activation state and posts the line update,
     * other modes load the album art and post it to the media handler.
     */
    override fun run() {
        when (mode) {
            0 -> (host as DeskPanelController).finishPageLoadFor(
                view as View,
                container as FrameLayout,
                extra as TabSpec?,
                resolved as HubType,
                anchor as View?,
            )
            1 -> {
                val controller = host as DeskPanelController
                val activity = controller.activity
                val tvLine = view as TextView
                // A failed read falls back to ActivationState.Unknown, so the line update is always
                // posted.
                val state = runCatching { HeartbeatManager.getActivationState(activity) }.getOrElse {
                    ActivationState.Unknown
                }
                // The state and up to five text views are passed to TrackLinesUpdate on the
                // activity's UI handler.
                activity.uiHandler.post(
                    TrackLinesUpdate(
                        controller,
                        state,
                        tvLine,
                        anchor as TextView?,
                        container as TextView?,
                        extra as TextView?,
                        resolved as TextView?,
                    ),
                )
            }
            else -> {
                val app = host as Context?
                val mediaService = MediaCoverLoader
                val codedArt = view as String?
                val codedTitle = anchor as String?
                val codedArtist = container as String?
                val trackKey = extra as String
                // trackKey and desk are cast as non-null, so a null value for either throws before
                // any loading starts.
                val desk = resolved as DeskMediaPlaybackSnapshot
                // The coded art is tried first, and the title and artist lookup runs only when
                // that gives null. Any exception, including a null app, ends with no art.
                val result = runCatching {
                    mediaService.loadAlbumArt(app!!, codedArt)
                        ?: mediaService.loadAlbumArtByTitle(app, codedTitle, codedArtist)
                }.getOrNull()
                // A null bitmap is still posted, so the handler hears about the track key either
                // way.
                val chosenArt = result as Bitmap?
                mediaService.mainHandler.post(
                    TaskRunnable(
                        trackKey,
                        chosenArt,
                        app,
                        desk,
                        15,
                    ),
                )
            }
        }
    }
}
