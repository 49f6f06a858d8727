package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The spacer width dialog's buttons: kind 0 narrows by 1 dp, kind 1 widens by 1 dp, kind 2 takes
 * presetDp. The width stays within 4..64 dp and is shown again after each change.
 */
class WidthStepClickListener(
    private val kind: Int,
    private val minusButton: ImageButton,
    private val plusButton: ImageButton,
    private val valueText: TextView,
    private val host: Context,
    private val state: Ref.IntRef,
    private val presetDp: Int = 0,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val next = when (kind) {
            0 -> state.element - 1
            1 -> state.element + 1
            else -> presetDp
        }
        state.element = next.coerceIn(4, 64)
        DialogHelper.bindSpaceWidthDialog(state, valueText, host, minusButton, plusButton)
    }
}
