/*
 * On dismiss, clears the matching static activePopup (LyricSizeCalculator for kind 0,
 * MotionInjector otherwise) only if it still points at this popup, then runs the optional action.
 */
package app.lyrics

import android.widget.PopupWindow
import app.pip.MotionInjector

internal class PopupDismissListener(
    private val popupWindow: PopupWindow,
    private val onDismissAction: (() -> Any?)?,
    private val kind: Int
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        when (kind) {
            0 -> {
                // The identity check keeps a newer popup that was registered after this one.
                if (LyricSizeCalculator.activePopup === popupWindow) {
                    LyricSizeCalculator.activePopup = null
                }
                onDismissAction?.invoke()
            }

            else -> {
                if (MotionInjector.activePopup === popupWindow) {
                    MotionInjector.activePopup = null
                }
                onDismissAction?.invoke()
            }
        }
    }
}
