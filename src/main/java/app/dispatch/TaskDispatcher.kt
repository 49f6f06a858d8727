/*
 * Holds a target object, an integer type code and a payload. When run, it casts both to the types
 * that code expects and performs one UI or scheduling step. Code 2 drops a scheduled entry and
 * queues work on the engine's executor. Code 21 opens a panel, 22 runs a callback while the main
 * screen is alive, 23 pushes a playback snapshot into a navigation card, and 24 applies a theme
 * schedule. Any other code does nothing.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import app.boot.LauncherHelper
import app.boot.NavCardController
import app.boot.PanelCallback
import app.boot.ThemeSchedule
import app.launcher.ui.DialogHelper
import app.music.MusicPlaybackSnapshot
import app.settings.ItemClickTask
import app.solvivia.DoorLiveState
import app.solvivia.SolviViaEngine
import com.fenvevia.qiangu.launcher.AppListActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.util.Arrays
import java.util.concurrent.CountDownLatch

/**
 * Runs one of several deferred actions, selected by [taskType], on [target] with [payload].
 */
class TaskDispatcher (val target: Any?, val taskType: Int, val payload: Any?) : Runnable {
    /**
     * Each branch does its own casts, so a wrong target or payload type throws ClassCastException
     * only when that branch runs.
     */
    override fun run() {
        when (taskType) {
        2 -> {
            val rule = target as DoorLiveState

            // The entry keyed by the rule id is removed before the follow-up task is queued, so
            // the map stops holding this runnable once it has fired.
            SolviViaEngine.scheduledRunnables.remove(rule.id)

            SolviViaEngine.executor.execute(ItemClickTask(payload as Context, 18))
        }
        21 -> {
            val activity = target as AppListActivity
            val content = payload as View

            if (activity.isFinishing){
                return
            }

            // Together with the check above, this skips the panel if the activity is closing, the
            // panel is already shown, or there is no container to host it.
            if (activity.isDestroyed || activity.panelVisible || activity.panelContainer == null) {
                return
            }

            val overlayRoot = activity.overlayRoot()

            val textColor = LauncherHelper.getThemeTextColor(activity)

            val callback = PanelCallback(activity, 1)

            // This is true only on the first display for this activity instance, because the flag
            // is set just after showPanel returns.
            val isFirst = !activity.panelShownBefore

            DialogHelper.showPanel(content, activity, overlayRoot, textColor, callback, activity.panelStyle, isFirst)

            activity.panelShownBefore = true
            activity.panelVisible = true
        }
        22 -> {
            val activity = target as MainActivity
            val action = payload as Function0<*>
            // Failures inside the action are logged and not rethrown, so the posting thread keeps
            // running.
            if (activity.isAlive()) {
                runCatching {
                    action.invoke()
                }.onFailure {
                    Log.e("BydLauncherCrash", "postToMainIfAlive action failed", it)
                }

            }
        }
        23 -> {
            val card = target as NavCardController
            val snapshot = payload as MusicPlaybackSnapshot
            // While the marquee is stopped, the snapshot is dropped and the card keeps its old
            // state.
            if (!card.marqueeRunning) return

            card.mediaState = snapshot
            card.source = snapshot.source
            val sanitized = snapshot.navBarTitleLine
            // A new title is applied as is. If the title is unchanged, the marquee is only
            // re-synced when its selection differs from the playing state.
            if (sanitized != card.title) {
                card.title = sanitized
                card.setTitle(sanitized)
            } else if (card.titleSelected != card.isPlaying()) {
                card.updateMarquee(card.isPlaying())
            }

            var drawableRef: Bitmap? = null
            // A recycled bitmap is treated the same as having no cover.
            val coverBmp = snapshot.cover?.takeUnless { it.isRecycled }
            if (coverBmp != null) {
                drawableRef = coverBmp
            }
            // The key comes from the bitmap's identity, or from the title hash with the sign bit
            // flipped. For example, a title hash of 5 gives -2147483643, so repeated snapshots
            // with the same title and no cover leave the icon alone.
            val iconKey = if (drawableRef != null) {
                System.identityHashCode(drawableRef)
            } else {
                sanitized.hashCode() xor Int.MIN_VALUE
            }
            if (card.pendingIconRes != iconKey) {
                card.pendingIconRes = iconKey
                if (drawableRef != null) {
                    card.icon.setImageBitmap(drawableRef)
                    card.setCardActive(true)
                } else {
                    card.icon.setImageResource(R.drawable.widget_music_note)
                    card.setCardActive(false)
                }
            }

            // Only touch the transport controls when their state actually changed.
            val nextPillPlaying = snapshot.playing
            val nextHasMedia = snapshot.transportEnabled
            val nextPlayRes = if (nextPillPlaying) R.drawable.button_widget_pause else R.drawable.button_widget_play
            // Each value is compared against the card's cached state and the buttons' live state,
            // so unchanged snapshots return early.
            val needsTransportBatch =
                nextPillPlaying != card.loading ||
                    nextHasMedia != card.hasMedia ||
                    card.prevButton.tag != nextPlayRes ||
                    card.prevButton.isEnabled != nextHasMedia ||
                    card.nextButton.isEnabled != nextHasMedia
            if (!needsTransportBatch) return

            card.loading = nextPillPlaying
            card.hasMedia = nextHasMedia
            // Disabled controls are dimmed to 0.55 alpha.
            val controlAlpha = if (nextHasMedia) 1.0f else 0.55f
            card.prevButton.isEnabled = nextHasMedia
            card.nextButton.isEnabled = nextHasMedia
            card.prevButton.alpha = controlAlpha
            card.nextButton.alpha = controlAlpha
            // The button tag caches the current resource id, so the image is reset and the color
            // refreshed only when the play or pause icon actually changes.
            if (card.prevButton.tag != nextPlayRes) {
                card.prevButton.tag = nextPlayRes
                card.prevButton.setImageResource(nextPlayRes)
                NavCardController.refreshColor(card)
            }
        }
        24 -> {
            val context = target as Context
            // A null intent or a null action falls back to "clock".
            ThemeSchedule.applySchedule(
                context,
                (payload as Intent?)?.action ?: "clock"
            )
        }
            // The other task types re-created media3 player internals; they stay out of the
            // build (see README).
        }
    }
}
