/*
 * Pauses a LocalMusicActivity's auto-scroll while the user scrolls the list by hand. Kind 0
 * cancels auto-scroll when a drag starts and marks the user as scrolling. It then schedules
 * resumeAutoScroll three seconds later, and reschedules it when the list goes idle. Kind 1 only
 * cancels on a drag.
 */
package app.localmusic

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class LocalMusicScrollListener(
    val kind: Int,
    val target: Any,
) : RecyclerView.OnScrollListener() {
    // Kind 2 re-created the RecyclerView fast scroller's onScrolled internals (a package-private
    // class); it stays out of the build (see README).

    override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
        when (kind) {
            0 -> (target as LocalMusicActivity).apply {
                when (state) {
                    // State 0 is idle: the three-second delay restarts from when the list stops,
                    // but only if a drag set isUserScrolling.
                    0 -> if (isUserScrolling) {
                        val mainHandler = handler
                        val resume = resumeAutoScroll
                        // Removing the callback first leaves one pending resume, so repeated drags
                        // push it back instead of stacking.
                        mainHandler.removeCallbacks(resume)
                        mainHandler.postDelayed(resume, 3000L)
                    }
                    // State 1 is dragging; autoScrollResumeAt records the same deadline as the
                    // delayed post below.
                    1 -> { cancelAutoScroll(); isUserScrolling = true; autoScrollResumeAt = SystemClock.uptimeMillis() + 3000L
                        val mainHandler = handler
                        val resume = resumeAutoScroll
                        mainHandler.removeCallbacks(resume)
                        mainHandler.postDelayed(resume, 3000L)
                    }
                }
            }
            1 -> when (state) {
                1 -> (target as LocalMusicActivity).apply { cancelAutoScroll() }
            }
        }
    }
}
