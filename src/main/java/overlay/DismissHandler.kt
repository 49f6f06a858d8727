/*
 * Reacts to a PopupWindow closing, choosing its cleanup by kind. With kind 0 the target is an
 * OverlayShell, which is only cleaned up if it was visible or fading out: its flags are cleared,
 * its views are reset, the hidden state is reported and its onDismissed callback runs. Any other
 * kind treats the target as a PopupWindow. If that popup is the one PermissionUtils tracks, the
 * stored attach-state listener is removed and PermissionUtils' three fields are cleared.
 */
package overlay

import android.widget.PopupWindow
import app.boot.NavBarBackground
import app.launcher.ui.DockCardTransition
import app.launcher.ui.LauncherSettings
import app.launcher.ui.OverlayStateHelper
import app.settings.PermissionUtils

class DismissHandler(val kind: Int, val target: Any) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        when (kind) {
            0 -> {
                val owner = target as OverlayShell
                // OverlayShell sets suppressDismiss while it dismisses the popup itself and
                // reports the hidden state on its own, so the close is not reported twice.
                if (!owner.suppressDismiss && (owner.visible || owner.hiding)) {
                    owner.visible = false
                    owner.hiding = false
                    DockCardTransition.resetViews(owner.dismissView, owner.contentLayout)
                    LauncherSettings.onOverlayHidden()
                    OverlayStateHelper.onOverlayHidden()
                    NavBarBackground.update()
                    val onDismissed = owner.onDismissed
                    if (onDismissed != null) {
                        onDismissed.invoke()
                    }
                }
            }
            else -> {
                val popup = target as PopupWindow
                if (PermissionUtils.activePopup == popup) {
                    val view = PermissionUtils.attachedView
                    val listener = PermissionUtils.attachListener
                    if (view != null && listener != null) {
                        view.removeOnAttachStateChangeListener(listener)
                    }
                    PermissionUtils.attachListener = null
                    PermissionUtils.attachedView = null
                    PermissionUtils.activePopup = null
                }
            }
        }
    }
}
