package app.lyrics

import android.app.Activity
import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import media.MediaControllers

/** Swallows mouse-wheel scrolls on the lyric window so they do not reach the screen below. */
internal class OverlayMotionListener : View.OnGenericMotionListener {
    override fun onGenericMotion(v: View?, event: MotionEvent?): Boolean =
        event != null && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && event.actionMasked == MotionEvent.ACTION_SCROLL
}

/** After the window is added: keeps it on screen, syncs the seek bar and lays out the lines. */
internal class OverlayLayoutTask(
    private val overlay: LyricOverlay,
    private val root: View,
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (overlay.contentView !== root) return
        overlay.clampToScreen()
        overlay.updateSeekBar(context)
        overlay.resetMeasurements(null)
        overlay.postUpdate()
    }
}

/** Lays out the lyric embedded in the desktop slot, unless a newer attach replaced it. */
internal class DesktopLayoutTask(
    private val generation: Int,
    private val overlay: LyricOverlay,
    private val activity: Activity,
    private val group: ViewGroup,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (generation != overlay.attachGeneration || activity.isFinishing) return
        if (overlay.layoutTask === this) overlay.layoutTask = null
        if (group.visibility != View.VISIBLE) group.visibility = View.VISIBLE
        overlay.resetMeasurements(null)
        overlay.postUpdate()
    }
}

/** A tap on the lyric window opens the app that plays. */
internal class OverlayTapAction(private val context: Context, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val controller = MediaControllers.activeController(context) ?: return
        try { controller.sessionActivity?.send() } catch (_: Throwable) {}
    }
}
