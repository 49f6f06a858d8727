/*
 * Posted check of whether a ScrollView's content overflows. Mode 0 only reposts itself as mode 1,
 * so the check runs one queue turn later, after layout.
 */
package app.launcher.ui

import android.view.View
import android.widget.ScrollView
import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.R

class ScrollCheckTask(
    val scrollView: ScrollView,
    val owner: DeskPanelController,
    val targetView: View,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                scrollView.post(ScrollCheckTask(scrollView, owner, targetView, 1))
            }
            else -> {
                val child = scrollView.getChildAt(0) ?: return
                // The viewport is the height minus vertical padding. The scrollbar shows only when
                // the first child is taller, and content that fits is scrolled back to the top.
                // Outside portrait, a ScrollRestoreTask is posted to auto_close_scroll.
                val viewport = (scrollView.height - scrollView.paddingTop - scrollView.paddingBottom).coerceAtLeast(0)
                val overflows = child.height > viewport
                scrollView.isVerticalScrollBarEnabled = overflows
                if (!overflows) scrollView.scrollTo(0, 0)
                if (!LanguageManager.isPortraitScreen(owner.activity)) {
                    val autoCloseScroll = targetView.findViewById<ScrollView>(R.id.auto_close_scroll)
                    autoCloseScroll?.post(ScrollRestoreTask(autoCloseScroll, 0))
                }
            }
        }
    }
}
