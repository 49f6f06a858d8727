package app.launcher.ui

import android.content.Context
import android.view.View

/**
 * A tap on a bar-item chip (or its buttons) while the bar is not active: it explains why instead
 * of acting. [kind] only tells which button of the chip it sits on.
 */
class DisabledItemClickListener(
    private val context: Context,
    private val bar: BarType,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        StatusItemBinder.showUnavailableToast(context, bar)
    }
}
