package app.lyrics

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import app.boot.ContextUtils
import app.boot.LauncherHelper
import app.launcher.task.DockActionTask
import androidx.appcompat.content.res.AppCompatResources
import app.util.LauncherUtils
import overlay.ViewWrapper
import kotlin.math.roundToInt

/** Button listeners of the lyric window. [mode] selects behavior:
 *  -> 0: lock button (toggle the locked pref, close the popup, refresh lock button and lock state)
 *  -> 1: unlock (write the locked pref false, apply the lock state)
 *  -> else: toggle the options popup under the clicked view */
internal class PopupClickListener(
    private val context: Context,
    private val lyricWindow: LyricOverlay,
    private val mode: Int
) : View.OnClickListener {
    constructor(lyricWindow: LyricOverlay, context: Context) : this(context, lyricWindow, 2)

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Toggles the stored lock flag, with unlocked as the default when it was never
                // written.
                val newLocked = !context.applicationContext
                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getBoolean("lyric_window_locked", false)
                LauncherUtils.putBooleanPref(0,
                    context, "launcher_prefs", "lyric_window_locked", newLocked)
                // A failing dismiss is ignored so that the holder is still cleared.
                try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                PopupHolder.activePopup = null
                lyricWindow.updateLockButton(context)
                lyricWindow.applyLockState(context)
            }
            1 -> {
                // apply() updates the in-memory prefs at once, so a prefs read inside
                // applyLockState already sees false.
                context.applicationContext
                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("lyric_window_locked", false)
                    .apply()
                lyricWindow.applyLockState(context)
            }
            else -> {
                val autoHide = lyricWindow.autoHide
                // While auto-hide is disabled, the options button does nothing.
                if (!autoHide.isEnabled()) return
                // A popup that is already showing is closed instead (toggle behavior).
                val existingPopup = PopupHolder.activePopup
                if (existingPopup != null && existingPopup.isShowing) {
                    try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                    PopupHolder.activePopup = null
                    return
                }
                // Keep the controls from being hidden while the popup is open.
                if (autoHide.targets.isNotEmpty()) {
                    autoHide.paused = true
                    autoHide.handler.removeCallbacks(autoHide.task)
                    autoHide.update(false)
                }
                // dismissAction is the single cleanup step for a popup that closes or never shows.
                // It runs through the dismiss listener, the detached-view branch, or the catch.
                val dismissAction = DockActionTask(2, lyricWindow)
                // Clear prior popup holder before building new one.
                try { PopupHolder.activePopup?.dismiss() } catch (_: Throwable) {}
                PopupHolder.activePopup = null
                // A detached anchor cannot show a drop-down. The cleanup still runs because
                // auto-hide may have been paused above.
                if (!v!!.isAttachedToWindow) { dismissAction.invoke(); return }
                val ctx = context.applicationContext
                try {
                    val popupView = LayoutInflater.from(ContextUtils.wrapContext(ctx))
                        .inflate(R.layout.overlay_lyric_popup, null, false)
                    // The application context is used so the popup does not depend on the clicked
                    // view's context.
                    PopupHolder.bindPopupView(ctx, popupView)
                    // Popup width clamped to the screen margins.
                    val sw = ctx.resources.displayMetrics.widthPixels
                    val margin = LauncherHelper.scaleDp(ctx, 24f)
                    val popMargin = margin.roundToInt()
                    val preferredWidth = LauncherHelper.scaleDp(ctx, 300f).roundToInt()
                    // Preferred width, shrunk to the screen width minus one margin. For example,
                    // with 900 px preferred and a 72 px margin, a 720 px screen gives 648.
                    val popW = if (preferredWidth > sw - popMargin) sw - popMargin else preferredWidth
                    val popWin = PopupWindow(ViewWrapper.wrap(popupView, false), popW,
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT, true)
                    popWin.isOutsideTouchable = true
                    popWin.isFocusable = true
                    popWin.elevation = LauncherHelper.scaleDp(ctx, 8f)
                    val bgRef = AppCompatResources.getDrawable(ctx,
                        R.drawable.live_card_action_popup_bg)
                    // Plain color background when the drawable cannot be loaded.
                    popWin.setBackgroundDrawable(bgRef ?: ColorDrawable(0xF21A2430.toInt()))
                    popWin.animationStyle = R.style.AnimSlideUpIn
                    popWin.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                    // The holder is set only after the popup is fully configured, so the catch
                    // below can tell whether a popup exists.
                    popWin.setOnDismissListener(PopupDismissListener(popWin, dismissAction, 0))
                    PopupHolder.activePopup = popWin

                    // Anchor positioning: centered under the button, clamped to the screen.
                    val popupTriggerOffset = LauncherHelper.scaleDp(ctx, 4f).roundToInt()
                    val anchorRect = IntArray(2).also { v.getLocationOnScreen(it) }
                    val screenEdgeMargin = LauncherHelper.scaleDp(ctx, 8f).roundToInt()
                    val screenW = ctx.resources.displayMetrics.widthPixels
                    val anchorLeft = anchorRect[0]
                    val anchorWidth = v.width
                    // Center popup under trigger (offset relative to the anchor).
                    var popupStartX = (anchorWidth - popW) / 2
                    val popupScreenX = anchorLeft + popupStartX
                    // Clamp: must not go off left or right edge.
                    if (popupScreenX < screenEdgeMargin) {
                        popupStartX = screenEdgeMargin - anchorLeft
                    } else if (popupScreenX + popW > screenW - screenEdgeMargin) {
                        // For example, with anchorLeft 600, popW 648, screenW 720 and a 24 px edge
                        // margin, the popup would end at 984. The offset becomes 720-24-648-600 =
                        // -552.
                        popupStartX = screenW - screenEdgeMargin - popW - anchorLeft
                    }

                    popWin.showAsDropDown(v, popupStartX, popupTriggerOffset, Gravity.TOP or Gravity.START)
                } catch (e: Throwable) {
                    // Building or showing failed: drop the popup without its dismiss listener, then run the fallback.
                    val popupRef = PopupHolder.activePopup
                    PopupHolder.activePopup = null
                    if (popupRef != null) {
                        // The listener is removed first so that dismissAction runs once, not
                        // twice.
                        popupRef.setOnDismissListener(null)
                        try { popupRef.dismiss() } catch (_: Throwable) {}
                    }
                    dismissAction.invoke()
                }
            }
        }
    }
}
