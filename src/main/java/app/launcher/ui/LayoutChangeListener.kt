/*
 * Runs one layout reaction, chosen by kind, on a target object passed in as Any. Kind 0 rounds a
 * card to half its view's shorter side. Kind 1 updates the dock margin once the activity is ready
 * and active. Kind 2 refits the clock's date text when the width changes. Kind 3 reapplies the
 * video transform and checks whether playback can start. Any other kind re-lays out a carousel
 * whenever the bounds move.
 */
package app.launcher.ui

import android.view.View
import com.fenvevia.qiangu.launcher.MainActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.carousel.CarouselLayoutManager

class LayoutChangeListener(
    private val kind: Int,
    private val target: Any
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (kind) {
            0 -> {
                val card = target as MaterialCardView
                // A 120 by 80 view gives radius 40, turning the card into a pill. A zero size is
                // skipped.
                val s: Int = minOf(v.getWidth(), v.getHeight())
                if (s > 0) {
                    card.setRadius(s.toFloat() / 2f)
                }
            }
            1 -> {
                val self = target as DesktopAppearanceController
                val host: MainActivity = self.activity
                if (host.isUiReady() && host.isActive()) {
                    self.updateBottomDockMargin()
                }
            }
            2 -> {
                val self = target as DesktopClock
                val width = right - left
                // A change in height alone, or a zero width, does not refit the text.
                if (width > 0 && width != oldRight - oldLeft) {
                    self.fitDateText()
                }
            }
            3 -> {
                val view = target as VideoWallPlayer
                view.applyVideoTransform()
                view.checkReadyAndStart()
            }
            else -> {
                val lm = target as CarouselLayoutManager
                if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                    // The request is posted, so it runs after the current layout pass instead of
                    // during it.
                    v.post(lm::requestLayout)
                }
            }
        }
    }
}
