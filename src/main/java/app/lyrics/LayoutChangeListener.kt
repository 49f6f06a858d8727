package app.lyrics

import android.view.View

/** OnLayoutChangeListener: refreshes the lyrics when the height changes while [slot] still matches the window's version. */
internal class LayoutChangeListener(
    private val slot: Int,
    private val lyricWindow: LyricOverlay
) : View.OnLayoutChangeListener {
    @Suppress("UNUSED_PARAMETER")
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A listener added for an earlier version does nothing, so old registrations cannot
        // trigger updates.
        if (slot != lyricWindow.version) return
        if (lyricWindow.rootView == null) return
        // Only height changes trigger a refresh. Moves and width-only changes are ignored.
        if (bottom - top == oldBottom - oldTop) return
        if (lyricWindow.lines == null) return
        // The update is posted rather than run here, so it runs outside the layout pass.
        lyricWindow.postUpdate()
    }
}
