/*
 * Shows a Cast / Details / Uninstall popup next to an anchor view, and keeps it in the inherited
 * popup field after calling the inherited dismiss(). The content is sized by an unconstrained
 * measure and placed in window coordinates. bindClicks lets only the first item click through: it
 * disables the anchor, calls onPick, dismisses on a later post and re-enables the anchor 400 ms
 * after that. The dismiss listener clears popup only while it still refers to this window, so a
 * newer popup is not dropped.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref
import androidx.appcompat.content.res.AppCompatResources
import app.boot.LauncherSystemBars
import com.fenvevia.qiangu.launcher.R

/**
 * 投屏 idle 态弹出菜单（投 / 详情 / 卸载）。
 * 不自动消失：点菜单项或点外部时关闭。
 */
object InstrumentCastIdleMenu : CastMenuPopup() {

    enum class Action { Cast, Details, Uninstall }

    /**
     * @param anchor 锚点，菜单显示在其上方（上方放不下时在下方）
     * @param onPick 点菜单项回调（每个菜单只触发一次）
     * @param onDismiss 菜单消失时回调
     */
    fun show(context: Context, anchor: View, onPick: (Action) -> Unit, onDismiss: (() -> Unit)? = null) {
        dismiss()
        // A detached anchor gets no popup, though the earlier one has already been dismissed.
        if (!anchor.isAttachedToWindow) {
            return
        }
        val dm = context.resources.displayMetrics
        val density = dm.density
        val screen = LauncherSystemBars.getRealScreenSize(context)
        // Compact means the shorter real screen side is under 900 px: for 800x1280 the padding
        // becomes 6 dp by 3 dp, or 12 by 6 px at density 2.
        val compact = minOf(screen.first, screen.second) < 900
        val content = LayoutInflater.from(context).inflate(R.layout.block_menu, null, false)
        if (compact) {
            val padH = (6f * density).toInt()
            val padV = (3f * density).toInt()
            content.setPadding(padH, padV, padH, padV)
        }
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // At density 2 the width is held to 144 to 352 px, so a measured 400 becomes 352 and a
        // measured 100 becomes 144.
        val w = content.measuredWidth.coerceIn((72f * density).toInt(), (176f * density).toInt())
        val h = content.measuredHeight.coerceAtLeast(1)
        val pw = PopupWindow(content, w, h, true).apply {
            isOutsideTouchable = true
            isFocusable = true
            isClippingEnabled = false
            elevation = 6f * density
            // 背景图缺失时用半透明深色兜底
            setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.bg_panel) ?: ColorDrawable(-0xdd1d1ce))
            animationStyle = R.style.Animation_Minimal
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            setOnDismissListener {
                if (popup === this) popup = null
                onDismiss?.invoke()
            }
        }
        popup = pw
        bindClicks(content, pw, anchor, onPick)
        // 水平居中于锚点并夹在窗口边内；默认放锚点上方，上方放不下且下方放得下时放下方
        val anchorLoc = IntArray(2)
        anchor.getLocationInWindow(anchorLoc)
        val margin = (4f * density).toInt()
        // When the root is narrower than the popup plus one margin, the upper bound falls back to
        // margin, which keeps the coerceIn range valid: with root 300, w 352 and margin 8,
        // rlpRight is -60, so xMax is 8 and x is 8.
        val rlpRight = anchor.rootView.width - w - margin
        val xMax = if (rlpRight < margin) margin else rlpRight
        // With the anchor at x 500, anchor width 100 and w 200, the centred x is 500 + (100 - 200)
        // / 2 = 450.
        val x = (anchorLoc[0] + (anchor.width - w) / 2).coerceIn(margin, xMax)
        val yAbove = anchorLoc[1] - h - margin
        val yBelow = anchorLoc[1] + anchor.height + margin
        // Below is used only when above would cross the top margin and below fits: with anchor y
        // 50, h 200 and margin 8, yAbove is -158. Otherwise the popup stays above, even if it ends
        // up partly off-window, since clipping is disabled.
        val y = if (yAbove < margin && yBelow + h <= anchor.rootView.height - margin) yBelow else yAbove
        try {
            pw.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, x, y)
        } catch (t: Throwable) {
            // If showing fails, the window is not kept in popup.
            popup = null
        }
    }

    private fun bindClicks(
        content: View,
        pw: PopupWindow,
        anchor: View,
        onPick: (Action) -> Unit,
    ) {
        // One flag is shared by all three items of this popup, so each show gives at most one
        // pick.
        var fired = false
        fun bind(id: Int, action: Action) {
            val item = content.findViewById<View>(id) ?: return
            item.setOnClickListener {
                if (fired) return@setOnClickListener
                fired = true
                anchor.isClickable = false
                onPick(action)
                // 延后收菜单，400ms 后恢复锚点可点
                content.post {
                    if (pw.isShowing) pw.dismiss()
                    anchor.postDelayed({ if (anchor.isAttachedToWindow) anchor.isClickable = true }, 400L)
                }
            }
        }
        bind(R.id.block_menu_cast, Action.Cast)
        bind(R.id.block_menu_details, Action.Details)
        bind(R.id.block_menu_uninstall, Action.Uninstall)
    }

    /** 菜单项点击（[app.launcher.ui.ChipToggleListener] 用），同 [InstrumentCastRunningMenu.onActionClick]。 */
    fun onActionClick(fired: Ref.BooleanRef, anchor: View, onPick: Function1<*, *>?, action: Action, content: View, pw: PopupWindow, v: View) =
        InstrumentCastRunningMenu.onActionClick(fired, anchor, onPick, action, content, pw, v)
}
