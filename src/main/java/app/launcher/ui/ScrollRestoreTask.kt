package app.launcher.ui

import android.widget.ScrollView

// Mode 0 re-posts the check once more; any other mode shows the scroll bar only when the content overflows.
class ScrollRestoreTask(
    val scrollView: ScrollView,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            // The second post runs after the queued layout work, so the heights below have
            // settled.
            0 -> scrollView.post(ScrollRestoreTask(scrollView, 1))
            else -> {
                val child = scrollView.getChildAt(0) ?: return
                val availableHeight = scrollView.height - scrollView.paddingTop - scrollView.paddingBottom
                // Example: height 400 with padding 20 and 20 gives 360. A 500 px child scrolls;
                // padding larger than the height clamps to 0.
                val maxScroll = (availableHeight.coerceAtLeast(0))
                val needsScroll = child.height > maxScroll
                scrollView.isVerticalScrollBarEnabled = needsScroll
                // Content that fits is scrolled back to the top.
                if (!needsScroll) scrollView.scrollTo(0, 0)
            }
        }
    }
}
