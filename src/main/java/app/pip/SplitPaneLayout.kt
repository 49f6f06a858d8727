/*
 * Hosts two panes with a draggable divider between them, and positions both children itself
 * instead of leaving placement to LinearLayout. Touches that land in the divider hot zone are
 * claimed in onInterceptTouchEvent or onTouchEvent. Moves past touch slop go through moveDivider,
 * which clamps the first pane's size, stores it via applyPaneSize in paneSizePx and the
 * LayoutParams, and lays both children out at once. Release goes through finishDrag, which either
 * reports the settled size through onSettled or counts a plain tap toward a double tap that fires
 * onSwap. The swapped flag only changes which child index getFirstPane and getSecondPane return,
 * so every size, hit test and drawing step follows the rendered order.
 */
package app.pip

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.boot.LauncherHelper
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 分屏的可交互容器：两片面板 + 中间可拖拽分隔条。
 *
 * 拖动时回写首面板的 LayoutParams，并直接 layout() 两个子 View 到新位置。
 * 在分隔条上双击触发 [onSwap]。
 */
class SplitPaneLayout(context: Context) : LinearLayout(context) {
    /**
     * Invoked from finishDrag when two taps on the divider fall within doubleTapTimeout and
     * doubleTapSlop; the layout does not flip swapped itself.
     */
    var onSwap: (() -> Unit)? = null
    /**
     * Receives the first pane's size in pixels when a drag ends, or when swapped changes while the
     * new first pane has a nonzero extent; it can receive 0 when no size is recorded and no child
     * exists.
     */
    var onSettled: ((Int) -> Unit)? = null
    /**
     * Fired once per drag, when movement first exceeds touchSlop and before the first moveDivider
     * call.
     */
    var onDragStarted: (() -> Unit)? = null

    /**
     * Lower bound for the first pane; moveDivider and computePaneSize also reserve this much plus
     * the gap for the second pane when space allows.
     */
    var minPanePx = 0
    /**
     * Negative values count as 0 in all layout math, while isOnDivider compares the raw value
     * against the 18dp minimum.
     */
    var gapPx = 0

    /** 拖拽状态：按下是否在 divider 上、是否已进入拖拽 */
    private var pressed = false
    /**
     * Set only after movement passes touchSlop; a release while pressed but not dragging is
     * treated as a tap.
     */
    private var dragging = false
    /**
     * During a drag this is overwritten with each MOVE position, so after a drag it holds the last
     * position rather than the press point.
     */
    private var downPos = 0f

    /** 双击检测 */
    private var lastTapTime = 0L
    private var lastTapPos = 0f

    /** 当前第一面板尺寸（px），0 = 由 weight 分配 */
    private var paneSizePx = 0

    /** 拖拽起始偏移：手指按下点相对 divider 中心的距离，拖动计算时扣除 */
    private var dragOffset = 0f

    /** 预计算的触摸参数，避免 onTouchEvent 每次都砸 ViewConfiguration */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val doubleTapSlop = ViewConfiguration.get(context).scaledDoubleTapSlop.toFloat()
    /**
     * The double-tap window is never shorter than 400 ms, even if the system timeout is.
     */
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong().coerceAtLeast(400L)
    /**
     * Reused for the grip bounds on every draw, so dispatchDraw does not allocate a new rect.
     */
    private val dividerRect = RectF()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /** 两面板是否互换 */
    var swapped = false
        set(value) {
            // Returning early on an unchanged value avoids reapplying the size and firing
            // onSettled for nothing.
            if (field == value) return
            field = value
            // 当前像素尺寸与新首位的约束不一定兼容，立刻重算并回写
            val first = getFirstPane()
            // getFirstPane already reflects the new value, so w is the extent of the child that
            // now renders first. After swapping a 300/700 split, that child keeps its 700px and
            // moves to the front.
            val w = if (first == null) 0 else if (orientation == HORIZONTAL) first.width else first.height
            if (w > 0) {
                applyPaneSize(w)
                onSettled?.invoke(w)
            } else {
                // With no extent known yet, the next layout pass lets weights or the recorded size
                // decide.
                requestLayout()
            }
            invalidate()
        }

    init {
        // Forcing LTR keeps the first pane at the left padding, so the left/right arithmetic in
        // layout and hit testing is never mirrored.
        layoutDirection = LAYOUT_DIRECTION_LTR
        showDividers = SHOW_DIVIDER_NONE
        // Without a layout transition, the positions set during a drag are not animated.
        layoutTransition = null
        clipChildren = false
        clipToPadding = false
        isClickable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = context.getString(R.string.split_divider_desc)
    }

    /**
     * 把首面板尺寸回写到两个孩子的 LayoutParams，并记录为当前尺寸。
     * size<=0 表示"按 weight 分"。
     */
    fun applyPaneSize(size: Int) {
        // With fewer than two children nothing is written, and paneSizePx keeps its old value.
        if (childCount < 2) return
        val first = getFirstPane() ?: return
        val second = getSecondPane() ?: return
        val lp1 = first.layoutParams as LayoutParams
        val lp2 = second.layoutParams as LayoutParams
        if (orientation == HORIZONTAL) {
            if (size > 0) {
                // Gives the first pane a fixed width with zero weight, and the second pane takes
                // the rest via weight 1. For example, size 50 with minPanePx 120 writes 120.
                lp1.width = size.coerceAtLeast(minPanePx)
                lp1.weight = 0f
            } else {
                // Zero width with weight 1 on both panes makes LinearLayout split the free space
                // evenly.
                lp1.width = 0
                lp1.weight = 1f
            }
            lp1.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Margins are cleared because the spacing between panes comes only from gapPx.
            lp1.marginEnd = 0
            lp1.marginStart = 0
            lp2.width = 0
            lp2.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp2.weight = 1f
            lp2.marginStart = 0
            lp2.marginEnd = 0
        } else {
            if (size > 0) {
                lp1.height = size.coerceAtLeast(minPanePx)
                lp1.weight = 0f
            } else {
                lp1.height = 0
                lp1.weight = 1f
            }
            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp1.bottomMargin = 0
            lp1.topMargin = 0
            lp2.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp2.height = 0
            lp2.weight = 1f
            lp2.topMargin = 0
            lp2.bottomMargin = 0
        }
        // The recorded value matches what was written, so computePaneSize sees the clamped size; 0
        // hands sizing back to the weights.
        paneSizePx = if (size <= 0) 0 else size.coerceAtLeast(minPanePx)
        first.layoutParams = lp1
        second.layoutParams = lp2
    }

    private fun getFirstPane(): View? {
        // A single child counts as the first pane, but getSecondPane then returns null, so every
        // caller that needs both panes stops early.
        if (childCount < 2) return if (childCount > 0) getChildAt(0) else null
        // swapped = 第 0 位被渲染为"第二面板"
        return getChildAt(if (swapped) 1 else 0)
    }

    private fun getSecondPane(): View? {
        if (childCount < 2) return null
        // swapped = 第 1 位被渲染为"第一面板"
        return getChildAt(if (swapped) 0 else 1)
    }

    // ── 拖拽处理 ──

    /** 拦截判定：已处于按下/拖拽态时拦截 MOVE，避免被父容器拖走 */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Claiming DOWN here routes the divider gesture to this view's onTouchEvent even when a
        // pane under the finger would consume it.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (isOnDivider(ev)) {
                    val pos = if (orientation == HORIZONTAL) ev.x else ev.y
                    pressed = true
                    dragging = false
                    downPos = pos
                    // Stops ancestors from intercepting the rest of this gesture until finishDrag
                    // releases it.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true  // 在 divider 上按下直接吃
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (pressed || dragging) return true  // 一旦进入按下态就吃掉所有 MOVE
            }
        }
        // For any other action, interception continues only while a drag is active.
        return dragging // 已经在拖动时一律拦截，避免被父拦截
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A DOWN outside the divider returns false, so the rest of the gesture is not
                // delivered here.
                if (!isOnDivider(ev)) return false
                val pos = if (orientation == HORIZONTAL) ev.x else ev.y
                pressed = true
                dragging = false
                downPos = pos
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!pressed && !dragging) return false
                val pos = if (orientation == HORIZONTAL) ev.x else ev.y
                // A drag begins only once main-axis movement exceeds touchSlop. Clearing
                // lastTapTime makes a drag break any pending double tap.
                if (!dragging && abs(pos - downPos) > touchSlop) {
                    dragging = true
                    lastTapTime = 0L
                    // 计算手指相对 divider 中心的偏移：后续拖动扣除这个偏移
                    // 避免一上来 divider 跳到手指处的"跳一格"
                    val cur = downPos
                    val first = getFirstPane()
                    val second = if (first == null) null else getSecondPane()
                    // The center is the midpoint of the gap between the panes' facing edges. For
                    // example, a first pane at 0..400 and a second at 416..1000 give (400+416)/2 =
                    // 408.
                    val center = when {
                        first == null -> cur
                        second == null -> cur
                        orientation == HORIZONTAL -> {
                            val left = minOf(first.right, second.right)
                            val right = maxOf(first.left, second.left)
                            (left + right) / 2f
                        }
                        else -> {
                            val top = minOf(first.bottom, second.bottom)
                            val bottom = maxOf(first.top, second.top)
                            (top + bottom) / 2f
                        }
                    }
                    // Pressing at 415 against a center of 408 gives an offset of 7, which
                    // moveDivider subtracts so the divider does not jump to the finger.
                    dragOffset = cur - center
                    onDragStarted?.invoke()
                    moveDivider(downPos)  // 先以按下位置定位一次（扣除偏移后即 divider 当前中心）
                }
                if (dragging) {
                    moveDivider(pos)
                    downPos = pos
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                finishDrag(cancelled = false)
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                finishDrag(cancelled = true)
                true
            }
            else -> pressed || dragging
        }
    }

    /**
     * Clears the press state and lifts the ancestor intercept block before choosing between
     * settling a drag and handling a tap.
     */
    private fun finishDrag(cancelled: Boolean) {
        val wasDragging = dragging
        val wasPressed = pressed
        pressed = false
        dragging = false
        parent?.requestDisallowInterceptTouchEvent(false)
        if (wasDragging) {
            invalidate()
            lastTapTime = 0L
            onSettled?.let { cb ->
                val s = if (paneSizePx > 0) {
                    paneSizePx
                } else {
                    val first = getFirstPane()
                    if (first == null) {
                        0
                    } else {
                        if (orientation == HORIZONTAL) first.width else first.height
                    }
                }
                cb(s)
            }
            return
        }
        // A cancelled gesture, or a release without a divider press, never counts as a tap.
        if (cancelled || !wasPressed) return

        // 双击检测：在 divider 上连续点两下触发 swap
        val now = SystemClock.uptimeMillis()
        val withinTime = now - lastTapTime <= doubleTapTimeout
        val withinSlop = abs(downPos - lastTapPos) <= doubleTapSlop
        // Both time and position must match the previous tap. On a match lastTapTime is cleared,
        // so a third tap starts a new pair instead of swapping again.
        if (withinTime && withinSlop) {
            lastTapTime = 0L
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSwap?.invoke()
        } else {
            lastTapTime = now
            lastTapPos = downPos
        }
    }

    private fun isOnDivider(ev: MotionEvent): Boolean {
        val first = getFirstPane() ?: return false
        val second = getSecondPane() ?: return false
        // divider 触摸热区：取 gap 和 18dp 中较大值，让窄 gap 下也能点得到
        val slop = maxOf(gapPx, LauncherHelper.dpToPx(context, 18).roundToInt())
        return if (orientation == HORIZONTAL) {
            val left = minOf(first.right, second.right)
            val right = maxOf(first.left, second.left)
            // 分隔条半宽 = gap/2 + slop，至少为 slop
            val center = (left + right) / 2f
            // coerceAtLeast covers overlapping panes, where right - left is negative.
            val half = ((right - left) / 2f + slop).coerceAtLeast(slop.toFloat())
            ev.x >= center - half && ev.x <= center + half
        } else {
            val top = minOf(first.bottom, second.bottom)
            val bottom = maxOf(first.top, second.top)
            val center = (top + bottom) / 2f
            val half = ((bottom - top) / 2f + slop).coerceAtLeast(slop.toFloat())
            ev.y >= center - half && ev.y <= center + half
        }
    }

    /** 绘制分割条：胶囊把手 + 三条短线纹理 */
    override fun dispatchDraw(canvas: Canvas) {
        // Children draw first, so the grip is painted on top of both panes.
        super.dispatchDraw(canvas)
        if (childCount < 2) return
        val first = getFirstPane() ?: return
        val second = getSecondPane() ?: return
        if (first.width <= 0 && first.height <= 0) return
        val grip = LauncherHelper.dpToPx(context, 32f)
        val thick = LauncherHelper.dpToPx(context, 10f)
        val dark = LauncherHelper.isNightMode(context)
        if (dragging) {
            val color = ContextCompat.getColor(context, R.color.accent)
            // While dragging, the fill keeps the accent's RGB and replaces its alpha with a fixed
            // high alpha.
            fillPaint.color = 0xE6000000.toInt() or (color and 0xFFFFFF)
            strokePaint.color = 0xFFFFFFFF.toInt()
        } else {
            fillPaint.color = if (dark) 0xCC3A3A40.toInt() else 0xD0E8E8E8.toInt()
            strokePaint.color = LauncherHelper.getDividerColor(context)
        }
        strokePaint.strokeWidth = LauncherHelper.dpToPx(context, 1.2f)
        if (orientation == HORIZONTAL) {
            // Draws a capsule 10dp thick and 32dp long, centered on the gap midpoint and the
            // view's vertical center; a radius of half the thickness rounds its ends.
            val cx = (minOf(first.right, second.right) + maxOf(first.left, second.left)) / 2f
            val cy = height / 2f
            val half = grip / 2f
            val tHalf = thick / 2f
            dividerRect.set(cx - tHalf, cy - half, cx + tHalf, cy + half)
            val r = tHalf
            canvas.drawRoundRect(dividerRect, r, r, fillPaint)
            // 三条短线纹理
            val gap = thick * 0.38f
            // Three strokes sit 18% of the grip length apart, each reaching 38% of the thickness
            // on either side of the center line.
            val step = grip * 0.18f
            for (i in -1..1) {
                val y = cy + i * step
                canvas.drawLine(cx - gap, y, cx + gap, y, strokePaint)
            }
        } else {
            val cy = (minOf(first.bottom, second.bottom) + maxOf(first.top, second.top)) / 2f
            val cx = width / 2f
            val half = grip / 2f
            val tHalf = thick / 2f
            // In vertical mode the same capsule is rotated, 32dp wide and 10dp tall, with its
            // strokes running across it.
            dividerRect.set(cx - half, cy - tHalf, cx + half, cy + tHalf)
            val r = tHalf
            canvas.drawRoundRect(dividerRect, r, r, fillPaint)
            val gap = thick * 0.38f
            val step = grip * 0.18f
            for (i in -1..1) {
                val x = cx + i * step
                canvas.drawLine(x, cy - gap, x, cy + gap, strokePaint)
            }
        }
    }

    /** 把分隔条钉到指定位置（拖动核心路径） */
    private fun moveDivider(desiredPos: Float) {
        // Turns a finger position into a first-pane size, clamps and stores it, then lays out the
        // children directly so the panes follow the finger without waiting for a layout pass.
        val pt = paddingTop
        val pl = paddingLeft
        val mainSize: Int
        val padNearEnd: Int
        if (orientation == HORIZONTAL) {
            mainSize = width - pl - paddingRight
            padNearEnd = pl
        } else {
            mainSize = height - pt - paddingBottom
            padNearEnd = pt
        }
        val gap = if (gapPx < 0) 0 else gapPx
        // 把手指位置 - 起始偏移 = divider 应该到达的目标位置
        val adjusted = desiredPos - dragOffset
        val minSize = minPanePx
        // Reserves minPanePx plus the gap for the second pane. When space is too small the maximum
        // collapses to minSize, so coerceIn always gets a valid range.
        val maxSize = (mainSize - minSize - gap).let { if (it < minSize) minSize else it }
        // The divider center sits gap/2 past the first pane's end. For example, width 1000, no
        // padding, gap 16 and adjusted 508 give 500, clamped into 120..864 when minPanePx is 120.
        val rawSize = (adjusted - padNearEnd - gap / 2f).toInt()
        val requested = rawSize.coerceIn(minSize, maxSize)
        // 1) 回写 LayoutParams 并记录首面板尺寸
        applyPaneSize(requested)
        // 2) 手动 layout 当前两个孩子到新位置（不等待下一轮 measure/layout）
        if (childCount >= 2) {
            val first = getFirstPane() ?: return
            val second = getSecondPane() ?: return
            val l = paddingLeft
            val t = paddingTop
            val w = width - paddingLeft - paddingRight
            val h = height - paddingTop - paddingBottom
            val safeGap = if (gapPx < 0) 0 else gapPx
            if (orientation == HORIZONTAL) {
                // The second pane gets what is left after the first pane and the gap, never less
                // than zero; for example, 1000 - 500 - 16 = 484, starting at x = 516.
                val rawW1 = w - requested - safeGap
                val safeW1 = if (rawW1 < 0) 0 else rawW1
                val firstRight = l + requested
                val firstBottom = t + h
                first.layout(l, t, firstRight, firstBottom)
                // second 从 firstRight + safeGap 起，占据剩余宽度
                val secondLeft = firstRight + safeGap
                second.layout(secondLeft, t, secondLeft + safeW1, firstBottom)
            } else {
                val rawH1 = h - requested - safeGap
                val safeH1 = if (rawH1 < 0) 0 else rawH1
                val firstRight = l + w
                val firstBottom = t + requested
                first.layout(l, t, firstRight, firstBottom)
                val secondTop = firstBottom + safeGap
                second.layout(l, secondTop, firstRight, secondTop + safeH1)
            }
            invalidate()
        }
    }

    /** 自定义 onLayout：按首面板尺寸与 gap 把两个孩子定位 */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Measuring stays with LinearLayout's weight logic; this override only places the first
        // pane at the start padding and the second pane after the gap.
        if (childCount < 2) { super.onLayout(changed, l, t, r, b); return }
        val first = getFirstPane() ?: return super.onLayout(changed, l, t, r, b)
        val second = getSecondPane() ?: return super.onLayout(changed, l, t, r, b)
        val pl = paddingLeft
        val pt = paddingTop
        val w = r - l - paddingRight - pl
        val h = b - t - paddingBottom - pt
        val gap = if (gapPx < 0) 0 else gapPx
        if (orientation == HORIZONTAL) {
            // The positions used here can differ from the measured sizes, because computePaneSize
            // clamps the recorded size against the current width.
            val size1 = computePaneSize(w)
            val rawW2 = w - size1 - gap
            val size2 = if (rawW2 < 0) 0 else rawW2
            val segment2Left = pl + size1 + gap
            val paneBottom = pt + h
            first.layout(pl, pt, segment2Left - gap, paneBottom)
            second.layout(segment2Left, pt, segment2Left + size2, paneBottom)
        } else {
            val size1 = computePaneSize(h)
            val rawH2 = h - size1 - gap
            val size2 = if (rawH2 < 0) 0 else rawH2
            val segment2Top = pt + size1 + gap
            val paneRight = pl + w
            first.layout(pl, pt, paneRight, segment2Top - gap)
            second.layout(pl, segment2Top, paneRight, segment2Top + size2)
        }
    }

    /** 根据记录的像素尺寸或测量结果计算首面板尺寸 */
    private fun computePaneSize(main: Int): Int {
        // A recorded size is clamped into the same range moveDivider uses; otherwise the first
        // pane's measured size from the weight split is used without clamping.
        val gap = if (gapPx < 0) 0 else gapPx
        val minSize = minPanePx
        val maxSize = (main - minSize - gap).let { if (it < minSize) minSize else it }
        val requested = paneSizePx
        if (requested > 0) return requested.coerceIn(minSize, maxSize)
        val first = getFirstPane() ?: return minSize
        return if (orientation == HORIZONTAL) {
            // A negative measured value is reported as 0.
            if (first.measuredWidth >= 0) first.measuredWidth else 0
        } else {
            if (first.measuredHeight >= 0) first.measuredHeight else 0
        }
    }

}
