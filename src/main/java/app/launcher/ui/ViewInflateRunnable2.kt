/*
 * A two-mode Runnable whose constructor argument order picks the mode. Mode 0 finishes the page
 * through finishPageLoadFor without a view. Mode 1 inflates tab.layoutRes for container,
 * unattached, with a themed inflater built from the application context. It then posts a
 * MultiModeTask holding that view to the activity's main handler; if that step throws, it posts a
 * mode 0 instance instead.
 */
package app.launcher.ui

import android.view.View
import android.widget.FrameLayout

class ViewInflateRunnable2 private constructor(
    private val mode: Int,
    private val owner: DeskPanelController,
    private val tab: TabSpec,
    private val container: FrameLayout,
    private val root: View,
    private val resolved: HubType,
) : Runnable {

    /**
     * Root-first argument order selects mode 0.
     */
    constructor(
        owner: DeskPanelController,
        root: View,
        container: FrameLayout,
        tab: TabSpec,
        resolved: HubType,
    ) : this(0, owner, tab, container, root, resolved)

    /**
     * Tab-first argument order selects mode 1.
     */
    constructor(
        owner: DeskPanelController,
        tab: TabSpec,
        container: FrameLayout,
        root: View,
        resolved: HubType,
    ) : this(1, owner, tab, container, root, resolved)

    override fun run() {
        when (mode) {
            0 -> {
                owner.finishPageLoadFor(root, container, tab, resolved, null)
            }

            else -> {
                val activity = owner.activity
                try {
                    // Inflation errors stay inside runCatching, so MultiModeTask then gets a null
                    // view and the catch below is not reached.
                    val result = runCatching {
                        val themedContext = activity.applicationContext
                        val inflater = DeskPanelController.createThemedInflater(themedContext)
                        inflater.inflate(tab.layoutRes, container, false)
                    }
                    val view = result.getOrNull()
                    activity.mainHandler.post(
                        MultiModeTask(owner, root, container, tab, resolved, view),
                    )
                } catch (_: Throwable) {
                    // Fall back to finishing the page without a pre-inflated view.
                    activity.mainHandler.post(
                        ViewInflateRunnable2(owner, root, container, tab, resolved),
                    )
                }
            }
        }
    }
}
