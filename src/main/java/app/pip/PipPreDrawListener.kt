package app.pip

import android.view.ViewTreeObserver

/** Runs [action] (the pane show animation) once, on the next pre-draw of the PiP window, then unregisters. */
class PipPreDrawListener(
    private val owner: PipWindowController,
    private val action: () -> Unit,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        owner.removePreDrawListener()
        action()
        return true
    }
}
