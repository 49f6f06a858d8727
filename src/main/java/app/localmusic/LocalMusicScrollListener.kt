package app.localmusic

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import kotlin.math.min

class LocalMusicScrollListener(
    val kind: Int,
    val target: Any,
) : n1.K_2() {
    override fun b(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (kind) {
            // Keeps the fast scroller's thumbs in step with the scroll position.
            2 -> (target as n1.j_2).apply {
                val offsetX = recyclerView.computeHorizontalScrollOffset()
                val offsetY = recyclerView.computeVerticalScrollOffset()
                val range = s.computeVerticalScrollRange()
                val extent = r
                val minRange = a
                // A vertical thumb needs content longer than the view and a view at least minRange
                // tall.
                t = range - extent > 0 && extent >= minRange
                val rangeH = s.computeHorizontalScrollRange()
                val extentH = q
                u = rangeH - extentH > 0 && extentH >= minRange
                if (t || u) {
                    if (t) {
                        val height = extent.toFloat()
                        // Example: extent 1000, range 4000, offset 1000 give centre
                        // (500+1000)*1000/4000 = 375 and thumb length 1000*1000/4000 = 250.
                        l = ((height / 2f + offsetY) * height / range).toInt()
                        k = min(extent, extent * extent / range)
                    }
                    if (u) {
                        val width = extentH.toFloat()
                        o = ((width / 2f + offsetX) * width / rangeH).toInt()
                        n = min(extentH, extentH * extentH / rangeH)
                    }
                    // States 0 and 1 move to state 1; other states are left alone.
                    when (v) {
                        0, 1 -> f(1)
                    }
                } else if (v != 0) {
                    f(0)
                }
            }
        }
    }

    override fun a(recyclerView: RecyclerView, state: Int) {
        when (kind) {
            0 -> (target as LocalMusicActivity).apply {
                when (state) {
                    0 -> if (isUserScrolling) {
                        val mainHandler = handler
                        val resume = resumeAutoScroll
                        // Removing the callback first keeps a single pending resume, restarting
                        // the 3000 ms delay.
                        mainHandler.removeCallbacks(resume)
                        mainHandler.postDelayed(resume, 3000L)
                    }
                    // Auto-scroll stays off until 3000 ms after this state.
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
