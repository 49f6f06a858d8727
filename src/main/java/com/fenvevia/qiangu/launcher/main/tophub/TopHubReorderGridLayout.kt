package com.fenvevia.qiangu.launcher.main.tophub

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.GridLayout
import app.drag.TopHubDragController

/**
 * The top hub's tile grid: rows of four tiles, the SOC and journey bars spanning a whole row
 * (TopHubController lays them out). Drag-to-reorder runs in [dragController]; with none set it
 * behaves as a plain GridLayout.
 */
class TopHubReorderGridLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : GridLayout(context, attrs, defStyleAttr) {

    internal var dragController: TopHubDragController? = null

    init {
        columnCount = 4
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
