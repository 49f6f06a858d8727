/*
 * Callback for a status or navigation item button: it runs the item's action, refreshes the item's
 * count text and button pair, then animates the card view. The order stays fixed in every mode, so
 * the refresh sees the state after the action has run.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.callback.ValueProvider

internal class ButtonActionLambda(
    private val mode: Int,
    private val infoRef: ItemSpec,
    private val appRef: BarType,
    private val context: Context,
    private val view: View,
    private val button: ImageButton,
    private val button1: ImageButton,
    private val textView: TextView,
    private val flag: Boolean,
) : ValueProvider {
    override fun invoke(): Any {
        val mode = this.mode
        // Mode 0 refreshes through updateStatusCount; every other mode goes through updateNavCount
        // with the same arguments.
        when (mode) {
            0 -> {
                StatusItemBinder.runItemAction(context, appRef)
                StatusItemBinder.updateStatusCount(context, appRef, flag, textView, infoRef, button, button1)
                CardAnimationHelper.animateCard(view)
            }
            1 -> {
                StatusItemBinder.runItemAction(context, appRef)
                StatusItemBinder.updateNavCount(context, appRef, flag, textView, infoRef, button, button1)
                CardAnimationHelper.animateCard(view)
            }
            else -> {
                StatusItemBinder.runItemAction(context, appRef)
                StatusItemBinder.updateNavCount(context, appRef, flag, textView, infoRef, button, button1)
                CardAnimationHelper.animateCard(view)
            }
        }
        // invoke must return a value for ValueProvider, so Unit is returned.
        return Unit
    }
}
