/*
 * A two-argument callback whose mode picks its job. Modes 0 to 2 take a ResolveInfo and only show
 * DisclaimerCallback over the activity. Any other mode takes a Slot and an anchor View and shows a
 * dropdown menu built from dialog_nav_popup, with its buttons wired by
 * MotionInjector.bindPopupViews. Only one such popup is tracked, in MotionInjector.popupWindow,
 * and the previous one is dismissed first. Whenever the popup cannot be shown or its setup throws,
 * the slot's fallback action runs instead.
 */
package app.launcher.nav

import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import app.boot.LauncherHelper
import app.callback.AcAction
import app.dispatch.MathUtils
import app.launcher.ui.SettingsSource
import app.lyrics.PopupDismissListener
import app.pip.MotionInjector
import app.pip.NavBarController
import app.pip.Slot
import app.pip.SlotAction
import app.pip.SlotActivityAction
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda
import overlay.ViewWrapper
import app.log.Logger

class NavPopupFunction(
    private val activity: MainActivity,
    private val mode: Int
) : Lambda<Any?>(2), AcAction {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (mode) {
            0 -> {
                val pkg = p1 as ResolveInfo
                val d = DisclaimerCallback.shown
                DisclaimerCallback.show(activity)
                return Unit
            }
            1 -> {
                val pkg = p1 as ResolveInfo
                val d2 = DisclaimerCallback.shown
                DisclaimerCallback.show(activity)
                return Unit
            }
            2 -> {
                val pkg = p1 as ResolveInfo
                val d3 = DisclaimerCallback.shown
                DisclaimerCallback.show(activity)
                return Unit
            }
            else -> {
                val slot = p1 as Slot
                val anchorView = p2 as View
                val holder = NavBarController.handler

                // These callbacks are handed to bindPopupViews. fallback is the one run on every
                // failure path below and is also given to the dismiss listener.
                val onShow = SlotActivityAction(activity, slot, 0)
                val onDismiss = SlotActivityAction(activity, slot, 1)
                val onReportBug = SettingsSource(activity, 6)
                val onClose = SlotAction(slot, 0)
                val onMoreSettings = SettingsSource(activity, 7)
                val fallback = SlotAction(slot, 1)

                // A window cannot be shown for an activity that is finishing or destroyed, so the
                // fallback runs and no popup is built.
                if (activity.isFinishing || activity.isDestroyed) {
                    fallback.invoke()
                    return Unit
                }

                // Errors while dismissing the old popup are ignored, and the reference is cleared
                // either way, so a stale window never blocks the new one.
                try {
                    MotionInjector.popupWindow?.dismiss()
                } catch (t: Throwable) {
                }
                MotionInjector.popupWindow = null

                // showAsDropDown needs an anchor attached to a window for its token and screen
                // position.
                if (!anchorView.isAttachedToWindow) {
                    Logger.instance
                    fallback.invoke()
                    return Unit
                }

                try {
                    val layout = LayoutInflater.from(activity)
                        .inflate(R.layout.dialog_nav_popup, null, false)

                    MotionInjector.bindPopupViews(layout, activity, slot, onShow, onDismiss,
                        onReportBug, onClose, onMoreSettings)

                    val screenWidth = activity.resources.displayMetrics.widthPixels
                    val margin = MathUtils.roundToInt(LauncherHelper.scaleDp(activity, 24.0f))
                    val idealWidth = MathUtils.roundToInt(LauncherHelper.scaleDp(activity, 300.0f))
                    val maxWidth = screenWidth - margin

                    // Width is the smaller of the ideal and the screen width minus the margin. For
                    // example, with a margin of 48 and an ideal of 600, a 1080-px screen gives 600
                    // and a 500-px screen gives 452.
                    val width = if (idealWidth > maxWidth) maxWidth else idealWidth

                    // The last argument makes the popup focusable from construction; the height
                    // wraps the content.
                    val popup = PopupWindow(
                        ViewWrapper.wrap(layout, false),
                        width,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        true
                    )

                    popup.isOutsideTouchable = true
                    popup.isFocusable = true
                    popup.elevation = LauncherHelper.scaleDp(activity, 8.0f)

                    var shadowDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.bg_drawer)
                    if (shadowDrawable == null) {
                        // A solid ColorDrawable is used when bg_drawer cannot be loaded, so the
                        // popup always gets a non-null background.
                        shadowDrawable = ColorDrawable(-233167824)
                    }
                    popup.setBackgroundDrawable(shadowDrawable)

                    popup.animationStyle = R.style.NavMenuPopupAnim

                    popup.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED

                    popup.setOnDismissListener(PopupDismissListener(popup, fallback, 1))
                    // The popup is stored before showing so the catch block can find and dismiss
                    // it if showAsDropDown throws.
                    MotionInjector.popupWindow = popup

                    val offsetY = MathUtils.roundToInt(LauncherHelper.scaleDp(activity, 4.0f))
                    val anchorLocation = IntArray(2)
                    anchorView.getLocationOnScreen(anchorLocation)

                    val edgePadding = MathUtils.roundToInt(LauncherHelper.scaleDp(activity, 8.0f))
                    val screenW = activity.resources.displayMetrics.widthPixels
                    val anchorWidth = anchorView.width

                    // The popup is first centred under the anchor, then moved to stay edgePadding
                    // away from either screen edge. Example with edgePadding 16 and width 600: an
                    // anchor at x 20 with width 100 gives offsetX -250 and a left edge of -230, so
                    // offsetX becomes -4 and the popup starts at 16. On a 1080 screen, an anchor
                    // at 1000 with width 80 would end at 1340, so offsetX becomes -536 and the
                    // popup ends at 1064.
                    var offsetX = (anchorWidth - width) / 2
                    val anchorLeft = anchorLocation[0]
                    val popupLeft = anchorLeft + offsetX
                    val popupRight = popupLeft + width

                    if (popupLeft < edgePadding) {
                        offsetX = edgePadding - anchorLeft
                    } else if (popupRight > screenW - edgePadding) {
                        offsetX = screenW - edgePadding - width - anchorLeft
                    }

                    popup.showAsDropDown(anchorView, offsetX, offsetY, 8388659)
                } catch (t: Throwable) {
                    // The dismiss listener is removed before dismissing, so this dismiss does not
                    // trigger it. The fallback then runs once, explicitly.
                    val p = MotionInjector.popupWindow
                    MotionInjector.popupWindow = null
                    if (p != null) {
                        p.setOnDismissListener(null)
                        try {
                            p.dismiss()
                        } catch (dt: Throwable) {
                        }
                    }
                    Logger.instance
                    fallback.invoke()
                }
                return Unit
            }
        }
    }
}
