package app.launcher.ui

import android.view.View
import android.widget.FrameLayout
import app.settings.OverlayTarget

/** Hands a page inflated off the main thread (or null when inflating failed) back to the hub. */
class PageAttachRunnable(
    private val owner: DeskPanelController,
    private val root: View,
    private val container: FrameLayout,
    private val page: OverlayTarget,
    private val loadedRoot: View?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        owner.finishPageLoad(root, container, page, loadedRoot)
    }
}
