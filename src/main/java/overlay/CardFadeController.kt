package overlay

import android.os.Handler
import android.view.View
import tasks.AcIntReader

/**
 * Shows an overlay's controls on touch and fades them out after [FADE_DELAY_MS] without one.
 * The fade itself runs as [AcIntReader] kind 27; each fade takes a new [fadeToken] so that the
 * listeners of an older fade do nothing.
 */
class CardFadeController(val handler: Handler) {
    val views = ArrayList<View>()
    var released = true
    var fadeScheduled = false
    var fadeToken = 0
    val fadeTask = AcIntReader(27, this)

    /** Takes over [targets] (nulls skipped), shown, and schedules their fade. */
    fun register(targets: Array<out View?>) {
        clear()
        targets.filterNotNullTo(views)
        released = false
        begin()
        end()
    }

    /** Stops any pending or running fade and forgets the views. */
    fun clear() {
        handler.removeCallbacks(fadeTask)
        fadeScheduled = false
        fadeToken++
        for (v in views) v.animate().cancel()
        views.clear()
        released = true
    }

    /** A touch began: the controls come back at once and no fade is pending. */
    fun begin() {
        if (released) return
        handler.removeCallbacks(fadeTask)
        fadeScheduled = false
        fadeToken++
        for (v in views) {
            v.animate().cancel()
            v.alpha = 1f
            setInteractive(v, true)
        }
    }

    /** The touch ended: the fade is scheduled anew. */
    fun end() {
        if (released) return
        handler.removeCallbacks(fadeTask)
        fadeScheduled = true
        handler.postDelayed(fadeTask, FADE_DELAY_MS)
    }

    companion object {
        const val FADE_DELAY_MS = 3000L

        /** A faded control takes no clicks, so touches reach the view under it. */
        fun setInteractive(view: View, interactive: Boolean) {
            view.isClickable = interactive
            view.isEnabled = interactive
        }
    }
}
