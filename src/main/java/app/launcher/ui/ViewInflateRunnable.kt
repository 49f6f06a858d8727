/*
 * Loads one overlay page in two handler steps. The secondary constructor sets mode 1, which
 * inflates the page layout with a themed inflater and posts a PageAttachRunnable carrying the
 * view, or null when inflation failed. The primary constructor leaves mode 0, which finishes the
 * page load with no view. Mode 1 posts such an instance if posting the attach step throws.
 */
package app.launcher.ui

import android.view.View
import android.widget.FrameLayout
import app.settings.OverlayTarget

/** Mode 0 finishes the page without a view; mode 1 inflates the page layout first. */
class ViewInflateRunnable(
    private val owner: DeskPanelController,
    private val root: View,
    private val container: FrameLayout,
    private val page: OverlayTarget
) : Runnable {

    private var mode: Int = 0

    /**
     * The swapped parameter order sets this constructor apart from the primary one, and only this
     * one sets mode 1.
     */
    constructor(owner: DeskPanelController, page: OverlayTarget, container: FrameLayout, root: View) :
            this(owner, root, container, page) {
        mode = 1
    }

    override fun run() {
        when (mode) {
            0 -> {
                owner.finishPageLoad(root, container, page, null)
            }
            else -> {
                val activity = owner.activity
                try {
                    val result = kotlin.runCatching {
                        val inflater = DeskPanelController.createThemedInflater(activity.applicationContext)
                        // Passing false for attachToRoot means the container only supplies layout
                        // params; attaching is left to the posted step.
                        inflater.inflate(page.layoutRes, container, false)
                    }
                    val loadedRoot = result.getOrNull()
                    activity.handler.post(PageAttachRunnable(owner, root, container, page, loadedRoot, 1))
                } catch (t: Throwable) {
                    // Fall back to finishing the page without an inflated view.
                    activity.handler.post(ViewInflateRunnable(owner, root, container, page))
                }
            }
        }
    }
}
