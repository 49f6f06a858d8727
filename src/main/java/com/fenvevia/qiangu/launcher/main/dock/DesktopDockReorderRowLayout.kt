package com.fenvevia.qiangu.launcher.main.dock

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import app.dock.DockCardDragController

/**
 * The row of desktop dock cards. Drag-to-reorder runs in [reorderController]; with none set it
 * behaves as a plain LinearLayout.
 */
class DesktopDockReorderRowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var reorderController: DockCardDragController? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every event passes here, even those a card consumes, so the pending long press sees
        // the whole gesture.
        reorderController?.observeTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val ctrl = reorderController ?: return super.onInterceptTouchEvent(ev)
        return ctrl.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ctrl = reorderController ?: return super.onTouchEvent(event)
        return ctrl.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
