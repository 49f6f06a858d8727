/*
 * Popup menus for a running cast. A shared base owns one PopupWindow and tears it down; the
 * running-state object inflates the menu, wires three items to actions and anchors it below a
 * view. A flag per menu lets only the first item click count. The anchor is disabled while the
 * pick is handled, and the popup is dismissed afterwards through a post.
 */
package com.fenvevia.qiangu.launcher.instrumentnav

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref
import com.fenvevia.qiangu.launcher.R

/** 一个投屏弹出菜单的窗口（[InstrumentCastIdleMenu] 与 [InstrumentCastRunningMenu] 各持一个）。 */
open class CastMenuPopup {
    protected var popup: PopupWindow? = null

    fun isShowing(): Boolean = popup?.isShowing == true

    fun dismiss() {
        // Dismiss errors are ignored; popup is cleared regardless.
        try {
            popup?.dismiss()
        } catch (_: Throwable) {
        }
        popup = null
    }
}

/**
 * 投屏运行态弹出菜单（退出投屏 / 投屏 / 结束进程），与 [InstrumentCastIdleMenu] 同一时刻只开一个。
 * 不能退出投屏时不显示该项；点菜单项或点外部时关闭，每个菜单只回调一次。
 */
object InstrumentCastRunningMenu : CastMenuPopup() {

    enum class Action { ExitCast, Cast, Kill }

    fun show(
        context: Context,
        anchor: View,
        canExitCast: Boolean,
        onAction: (Action) -> Unit,
        onDismissed: (() -> Unit)? = null,
    ) {
        // Closing any previous popup first keeps at most one running menu open; an anchor that is
        // not attached to a window cannot host a dropdown, so nothing is shown.
        dismiss()
        if (!anchor.isAttachedToWindow) return
        val content = LayoutInflater.from(context).inflate(R.layout.block_menu_running, null, false)
        content.findViewById<View>(R.id.block_menu_exit_cast).visibility = if (canExitCast) View.VISIBLE else View.GONE
        val pw = PopupWindow(content, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(-0xdd1d1ce))
            setOnDismissListener {
                // The field is cleared only if it still points at this popup, so dismissing an old
                // menu never wipes a newer one.
                if (popup === this) popup = null
                onDismissed?.invoke()
            }
        }
        popup = pw
        // One flag shared by all three item listeners of this menu.
        val fired = Ref.BooleanRef()
        fun bind(id: Int, action: Action) {
            content.findViewById<View>(id).setOnClickListener { onActionClick(fired, anchor, onAction, action, content, pw, it) }
        }
        bind(R.id.block_menu_exit_cast, Action.ExitCast)
        bind(R.id.block_menu_cast, Action.Cast)
        bind(R.id.block_menu_kill, Action.Kill)
        try {
            pw.showAsDropDown(anchor)
        } catch (t: Throwable) {
            popup = null
        }
    }

    /**
     * 菜单项点击（[app.launcher.ui.ChipToggleListener] 用）：同一菜单只回调一次，收起锚点点击，
     * 随后收菜单，400ms 后恢复锚点可点。[InstrumentCastIdleMenu] 的菜单项也走这里。
     */
    fun <A> onActionClick(
        fired: Ref.BooleanRef,
        anchor: View,
        onPick: Function1<*, *>?,
        action: A,
        content: View,
        pw: PopupWindow,
        @Suppress("UNUSED_PARAMETER") v: View,
    ) {
        if (fired.element) return
        fired.element = true
        anchor.isClickable = false
        @Suppress("UNCHECKED_CAST")
        (onPick as ((A) -> Unit)?)?.invoke(action)
        content.post {
            if (pw.isShowing) pw.dismiss()
            // The anchor becomes clickable again after 400 ms, but only if it is still attached to
            // a window.
            anchor.postDelayed({ if (anchor.isAttachedToWindow) anchor.isClickable = true }, 400L)
        }
    }
}
