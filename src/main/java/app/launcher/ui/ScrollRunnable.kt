/*
 * Performs a deferred smooth scroll to targetY only while this job is still the view's tagged job,
 * the view is attached and visible, and it has not scrolled far.
 */
package app.launcher.ui

import android.view.View
import android.widget.ScrollView

class ScrollRunnable(
    val scrollView: ScrollView,
    val job: ScrollJob,
    val expectedY: Int,
    val height: Int,
    val targetY: Int
) : Runnable {

    override fun run() {
        val scrollView = this.scrollView
        val job = this.job
        if (scrollView.getTag(2131297559) != job) return
        if (!scrollView.isAttachedToWindow) return
        if (scrollView.visibility != View.VISIBLE) return
        // With height 400, the position may drift at most 208 pixels from expectedY before the
        // scroll is dropped.
        if (Math.abs(scrollView.scrollY - expectedY) > (height / 2 + 8)) return
        scrollView.smoothScrollTo(0, targetY)
    }
}
