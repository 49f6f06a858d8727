package app.pip

import android.view.View

/**
 * kind 0 forwards every tap; any other kind is gated below.
 */
internal class PipClickListener(
    private val owner: PipSurfaceController,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> owner.handleTap()
            // Only react while the title is visible and touches are not blocked
            else -> if (!owner.touchBlocked &&
                owner.titleView?.visibility == View.VISIBLE
            ) {
                owner.handleTap()
            }
        }
    }
}
