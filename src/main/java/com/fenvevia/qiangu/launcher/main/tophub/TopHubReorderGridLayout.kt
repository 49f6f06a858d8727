package com.fenvevia.qiangu.launcher.main.tophub

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import app.drag.TopHubDragController

/**
 * The top hub's tile grid (rows of tiles stacked vertically). Drag-to-reorder runs in
 * [dragController]; with none set it behaves as a plain LinearLayout.
 */
class TopHubReorderGridLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    internal var dragController: TopHubDragController? = null

    init {
        orientation = VERTICAL
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        dragController?.observeTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val ctrl = dragController ?: return super.onInterceptTouchEvent(ev)
        return ctrl.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val ctrl = dragController ?: return super.onTouchEvent(event)
        return ctrl.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
