/*
 * Handles the outcome of a desk panel action. It first clears the owner's cancelled flag, and only
 * while the activity is alive does anything else. An unlocked result updates the action state; a
 * locked one can write a message and color into the text view. onDone, when present, follows in
 * either case, subject to unlockedAfterPay for the unlocked case.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import app.callback.ValueProvider
import kotlin.jvm.internal.Ref

internal class TextUpdateRunnable(
    private val owner: DeskPanelController,
    private val unlocked: Boolean,
    private val railView: View,
    private val stateRef: AppDialog?,
    private val unlockedAfterPay: Ref.BooleanRef,
    private val textView: TextView?,
    private val textColor: Int,
    private val showMessage: Boolean,
    private val onDone: ValueProvider?,
    private val hasError: Boolean,
    private val msg: String,
) : Runnable {
    override fun run() {
        val unlocked = unlocked
        val railView = railView
        val unlockedAfterPay = unlockedAfterPay
        val textView = textView
        val textColor = textColor
        val showMessage = showMessage
        val onDone = onDone
        val hasError = hasError
        val msg = msg
        // isCancelled is reset even when the activity is no longer alive.
        owner.isCancelled = false
        val isAlive = owner.activity.isAlive()
        if (isAlive) {
            if (unlocked) {
                owner.updateActionState(railView, stateRef, unlockedAfterPay.element, textView, textColor, showMessage)
                // After an unlock, onDone runs only when unlockedAfterPay is false; when it is
                // true updateActionState receives that flag and onDone is skipped.
                if (!unlockedAfterPay.element && onDone != null) {
                    onDone.invoke()
                }
            } else {
                if (showMessage) {
                    // hasError replaces msg with a fixed string resource; otherwise msg is shown
                    // as given, and a null text view shows nothing.
                    if (hasError) {
                        if (textView != null) {
                            textView.setText(owner.activity.getString(2131822114))
                        }
                    } else if (textView != null) {
                        textView.text = msg
                    }
                    // A textColor of 0 keeps the view's current color; any other value is applied.
                    if (textColor != 0 && textView != null) {
                        textView.setTextColor(textColor)
                    }
                }
                // Without an unlock, onDone runs whether or not a message was shown.
                if (onDone != null) {
                    onDone.invoke()
                }
            }
        }
    }
}
