package app.lyrics

import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.launcher.ui.DockCardTransition

/** OnPreDraw dispatcher. [mode] selects behavior:
 *  -> 0: lyrics scroll (translate the container to center the active line / count row)
 *  -> 1: clear the pending card transition, then run the delayed action
 *  -> else: (CoordinatorLayout internals, out of the build) */
internal class PreDrawDispatcher(
    private val mode: Int,
    private val target: Any
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        when (mode) {
            0 -> {
                val lyricWindow = target as LyricOverlay
                val container = lyricWindow.lyricsContainer
                val panelRef = lyricWindow.panelView
                // Without a container there is no observer to detach from. Returning true lets the
                // frame draw.
                if (container == null || panelRef == null) {
                    val vto = container?.viewTreeObserver
                    if (vto != null) { if (vto.isAlive) vto.removeOnPreDrawListener(this) }
                    return true
                }
                val panelHeight = panelRef.height
                // The panel is not measured yet. The listener stays registered and tries again on
                // the next frame.
                if (panelHeight <= 0) return true
                // Count mode: center count row. Normal mode: center active line.
                val targetY: Float? = if (lyricWindow.countVisible) {
                    val countContainer = LyricOverlay.findCountContainer(container)
                    if (countContainer != null && countContainer.height > 0) {
                        val countTop = countContainer.top.toFloat()
                        val countHeight = countContainer.height / 2f
                        // The count row's centre is placed at the panel's centre. For example, a
                        // 400 px panel with the row at top 100 and half-height 30 gives 200-130 =
                        // 70.
                        panelHeight / 2f - (countTop + countHeight)
                    } else null
                } else {
                    val mappedIndex = lyricWindow.mapIndex(lyricWindow.currentIndex)
                    if (mappedIndex in 0 until container.childCount) {
                        val group = container.getChildAt(mappedIndex) as ViewGroup
                        if (group.height > 0) {
                            val firstChild = group.getChildAt(0)
                            // Prefer the first child's height over the row's.
                            val textHeight = (firstChild?.height
                                ?: group.height).toFloat()
                            val childTop = group.top + group.paddingTop
                            // For example, a 400 px panel with a row at top 300, 10 px top padding
                            // and a 48 px text gives 200-(310+24) = -134.
                            panelHeight / 2f - (childTop + textHeight / 2f)
                        } else null
                    } else null
                }
                if (targetY == null) {
                    // Not ready: remove listener and return
                    val vto = container.viewTreeObserver
                    // This is a one-shot listener. It is removed even when no target is found, so
                    // it never retries on later frames.
                    if (vto.isAlive) vto.removeOnPreDrawListener(this)
                    return true
                }
                // Got valid center: remove listener
                val vto = container.viewTreeObserver
                val aliveListener: ViewTreeObserver? = if (vto.isAlive) vto else null
                aliveListener?.removeOnPreDrawListener(this)
                // Apply translation
                container.animate().cancel()
                // With no redraw pending the container jumps. Otherwise it slides over 280 ms.
                if (!lyricWindow.redrawPending) {
                    container.setTranslationY(targetY)
                } else {
                    container.animate().translationY(targetY)
                        .setDuration(280).setInterpolator(LyricOverlay.interpolator).start()
                }
                return true
            }
            1 -> {
                val delayedAction = target as Runnable
                // The pending transition is cleared before the action runs, so the action sees
                // none pending.
                DockCardTransition.clearPending(false)
                delayedAction.run()
                return true
            }
            // The other kinds re-created CoordinatorLayout's own pre-draw listener, which calls a
            // package-private method; they stay out of the build (see README).
            else -> return true
        }
    }
}
