package com.fenvevia.qiangu.launcher.main.dock

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import tasks.AcIntReader
import kotlin.math.abs

/**
 * The horizontal viewport of the desktop dock cards. Once a scroll settles with the finger up, it
 * snaps so the nearest card starts at the left edge.
 */
class DesktopDockCardsScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    /** A finger is on the view; no snap happens until it lifts. */
    var touching = false

    private val snapTask = AcIntReader(19, this)

    /** Told true when the row starts moving sideways and false once it has settled. */
    private var onHorizontalMotionChanged: ((Boolean) -> Unit)? = null
    private var moving = false

    fun setOnHorizontalMotionChanged(listener: (Boolean) -> Unit) {
        onHorizontalMotionChanged = listener
    }

    private fun setMoving(value: Boolean) {
        if (moving == value) return
        moving = value
        onHorizontalMotionChanged?.invoke(value)
    }

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    /** With clipping off, a lifted card may draw outside the viewport while it is dragged. */
    fun setClipCardsToViewport(clip: Boolean) {
        clipChildren = clip
        clipToPadding = clip
        (getChildAt(0) as? ViewGroup)?.let {
            it.clipChildren = clip
            it.clipToPadding = clip
        }
    }

    /** Scrolls to the card whose left edge is nearest to the current scroll position. */
    fun snapToCard() {
        val row = getChildAt(0) as? ViewGroup ?: return
        var best = -1
        var bestDistance = Int.MAX_VALUE
        for (i in 0 until row.childCount) {
            val card = row.getChildAt(i)
            if (card.visibility != VISIBLE) continue
            val distance = abs(card.left - scrollX)
            if (distance < bestDistance) {
                bestDistance = distance
                best = card.left
            }
        }
        val lp = row.layoutParams as? ViewGroup.MarginLayoutParams
        val maxScroll = maxOf(0, row.width + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0) - (width - paddingLeft - paddingRight))
        val target = minOf(best, maxScroll)
        if (best >= 0 && target != scrollX) smoothScrollTo(target, 0) else setMoving(false)
    }

    private fun scheduleSnap() {
        removeCallbacks(snapTask)
        postDelayed(snapTask, SNAP_DELAY_MS)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                removeCallbacks(snapTask)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                scheduleSnap()
            }
        }
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (l != oldl) setMoving(true)
        // A fling keeps moving after the finger is up: the snap waits until it has settled.
        if (!touching) scheduleSnap()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(snapTask)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SNAP_DELAY_MS = 120L
    }
}
