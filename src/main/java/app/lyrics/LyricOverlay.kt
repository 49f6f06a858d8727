/*
 * Holds the lyric view's state for both its forms, the floating WindowManager window and the view
 * embedded in a desktop slot, together with static helpers for prefs, geometry, seeking and
 * playback anchoring. bindViews stores the inflated views and attaches a layout listener stamped
 * with attachGeneration. rebuildRows then fills lineContainer with a window of row views around an
 * anchor line, and firstRowIndex maps a line index to a child position. updateLineStates and
 * updateHighlight rebind those rows as playback moves, using progressFor for the sung part of the
 * active line. detach removes the view and calls releaseViews to drop every reference. The
 * companion's volatile playback fields, LyricSupport (written under its lock) and LyricCipher
 * (popup and outline cache) are shared with other code.
 */
package app.lyrics

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import app.boot.LauncherHelper
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.lyric.KaraokeLyricTextView
import media.MediaControllers
import kotlin.math.roundToInt

/**
 * The lyric view: either a floating window (WindowManager) or embedded in the desktop slot. The
 * controller drives it through the row members (lineContainer, renderedLines, bindLine, ...); the
 * window listeners reach the same state under their own names (lyricsContainer, lines, rootView,
 * windowParams, ...), which are the same fields.
 */
class LyricOverlay {

    /** Shows the window's buttons and fades them out after 4 s without touch. */
    class AutoHide {
        /**
         * The hide runs on the main looper, and task is the one pending hide, so
         * removeCallbacks(task) cancels it.
         */
        val handler = Handler(Looper.getMainLooper())
        val targets = ArrayList<View>()
        /**
         * paused is set while the seek bar is held and touching while a finger is down; either one
         * stops update from scheduling the next hide.
         */
        var paused = false
        var touching = false
        val task = Runnable { update(false) }

        fun isEnabled(): Boolean = targets.isNotEmpty()

        /**
         * clear drops the old targets, cancels their pending hide and resets both flags before the
         * new non-null views are added and shown, which starts a fresh 4 s countdown.
         */
        fun register(views: Array<out View?>) {
            clear()
            views.filterNotNullTo(targets)
            update(true)
        }

        fun clear() {
            handler.removeCallbacks(task)
            targets.clear()
            paused = false
            touching = false
        }

        /** Shows (or hides) the buttons; a shown state schedules the next hide unless held. */
        fun update(visible: Boolean) {
            // Removing first keeps at most one hide pending, so every show restarts the full
            // delay.
            handler.removeCallbacks(task)
            for (view in targets) {
                // Cancelling stops a running fade-out before its end action, so a view shown again
                // is not set INVISIBLE by the earlier fade.
                view.animate().cancel()
                if (visible) {
                    view.visibility = View.VISIBLE
                    view.animate().alpha(1f).setDuration(160L).start()
                } else {
                    // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not
                    // jump when they fade.
                    view.animate().alpha(0f).setDuration(240L).withEndAction { view.visibility = View.INVISIBLE }.start()
                }
            }
            if (visible && !paused && !touching) handler.postDelayed(task, HIDE_DELAY_MS)
        }

        /**
         * touching is set before update, so this show schedules no hide while the finger stays
         * down.
         */
        fun onTouchStart() {
            touching = true
            if (targets.isNotEmpty()) update(true)
        }

        /**
         * Releasing restarts the whole 4 s from now; while paused nothing is posted and the
         * buttons stay.
         */
        fun onTouchEnd() {
            touching = false
            if (targets.isNotEmpty() && !paused) {
                handler.removeCallbacks(task)
                handler.postDelayed(task, HIDE_DELAY_MS)
            }
        }
    }

    /** The seek bar's hide timer: the buttons stay while the user seeks. */
    inner class HideTimer {
        /**
         * Stops the pending hide and pauses, so neither update nor onTouchEnd posts a hide until
         * restart.
         */
        fun cancel() {
            autoHide.handler.removeCallbacks(autoHide.task)
            autoHide.paused = true
        }

        /**
         * restart unpauses and goes through onTouchEnd, which also clears touching and posts a
         * fresh 4 s hide.
         */
        fun restart() {
            autoHide.paused = false
            autoHide.onTouchEnd()
        }
    }

    /** Drops a click that follows the previous one within 500 ms. */
    class ClickGuard {
        private var lastClick = 0L
        /**
         * Dropped clicks do not move lastClick. Example: clicks at 10000, 10300 and 10600 ms pass,
         * drop and pass, since 10600 is measured from 10000.
         */
        fun tryClick(): Boolean {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClick < 500L) return false
            lastClick = now
            return true
        }
    }

    /** Collects style changes while the view is busy and applies them on flush. */
    inner class FadeController {
        var pending = false
        /**
         * Without a context nothing is applied; otherwise it sets text size and outline, then the
         * theme when a content view exists.
         */
        fun flush() {
            val ctx = context ?: return
            applyStyle(ctx)
            contentView?.let { applyTheme(ctx, it) }
        }
    }

    /**
     * Set by applyStyle to the application context, which flush, computeVisibleCount and seekTo
     * read.
     */
    var context: Context? = null
    var contentView: View? = null
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var hostGroup: ViewGroup? = null
    /**
     * Chooses between the desktop slot and the WindowManager window; isShowing, setVisible, detach
     * and applyTheme each branch on it.
     */
    var embedded = false
    var collapsed = false
    /**
     * Passed to each LayoutChangeListener, so a listener can tell which attach it belongs to.
     */
    var attachGeneration = 0
    var layoutTask: Runnable? = null
    var tapAction: View.OnClickListener? = null
    /** The close button turns the lyric window off. */
    var onClosed: (() -> Unit)? = { context?.let { LyricWindowController.setWindowEnabled(it, false) } }

    var panel: View? = null
    var headerView: View? = null
    var messageView: TextView? = null
    var lyricColumn: View? = null
    var lineContainer: LinearLayout? = null
    var closeButton: View? = null
    var modeButton: View? = null
    var optionsButton: View? = null
    var resizeHandle: View? = null
    var seekContainer: View? = null
    var seekBar: SeekBar? = null
    var loadingIndicator: DotsView? = null

    val buttonFader = AutoHide()
    val hideTimer = HideTimer()
    val clickGuard = ClickGuard()
    val fadeController = FadeController()
    var seekLocked = false

    var renderedLines: List<LyricLine>? = null
    var renderedDocument: LyricDocument? = null
    var lineProgress: LyricLineState? = null
    var wordTimed = false
    /**
     * Int.MIN_VALUE means no line is highlighted: childIndexOf turns it into -1, which matches no
     * row.
     */
    var highlightedIndex = Int.MIN_VALUE
    var highlightedInGap = false
    var lastPositionMs = 0L
    var nextIndex = -1
    var currentIndex = -1
    /**
     * ensureRows rebuilds around this index, raised to 0 when negative; startIndex reads it as
     * well.
     */
    var anchorIndex = 0
    var gapStartMs = 0L
    var gapLengthMs = 0L
    var pendingScroll = 0
    /**
     * Zero means not measured yet. rebuildRows computes visibleCount only when it is 0, and
     * resetMeasurements zeroes both fields.
     */
    var lastWidth = 0
    var visibleCount = 0
    /** The first line index that the rows start at. */
    var firstRowIndex = 0
    var countVisible = false
    /**
     * An animated scroll sets this; scrollToCurrent(false) clears it again.
     */
    var redrawPending = false
    var focusIndex = -1
    var sentenceIndex = -1
    var lineStartMs = 0L
    var lineEndMs = 0L

    // Drag and resize state of the window's touch listeners.
    var dismissed = false
    var fixedHeight = false
    var dragStartX = 0f
    var dragStartY = 0f
    var dragOffsetX = 0
    var dragOffsetY = 0
    var pendingOffset = 0
    var lastTop = 0

    // The window listeners' names for the same state.
    var rootView: View? get() = contentView; set(value) { contentView = value }
    /**
     * Each alias reads, and where it has a setter writes, the field next to it, so a write to
     * rootView changes contentView.
     */
    var windowParams: WindowManager.LayoutParams? get() = layoutParams; set(value) { layoutParams = value }
    val lyricsContainer: LinearLayout? get() = lineContainer
    val panelView: View? get() = panel
    val controlPanel: View? get() = seekContainer
    val resizeButton: View? get() = resizeHandle
    val lockButton: View? get() = optionsButton
    val moveHandle: View? get() = modeButton
    val autoHide: AutoHide get() = buttonFader
    val version: Int get() = attachGeneration
    val compactMode: Boolean get() = collapsed
    var cachedWidth: Int get() = lastWidth; set(value) { lastWidth = value }
    val lines: List<LyricLine>? get() = renderedLines
    val startIndex: Int get() = anchorIndex
    val playbackTimeMs: Long get() = lastPositionMs
    var lastLines: List<LyricLine>? get() = renderedLines; set(value) { renderedLines = value }
    val hintView: TextView? get() = messageView
    val appContext: Context? get() = context

    /**
     * The embedded form needs only a content view; the window form also needs a window manager.
     */
    fun isShowing(): Boolean = contentView != null && (embedded || windowManager != null)

    fun setVisible(visible: Boolean) {
        val root = contentView ?: return
        root.visibility = if (visible) View.VISIBLE else View.GONE
        // GONE on the host as well lets the desktop slot give up its space, not only hide the
        // lyric.
        if (embedded) hostGroup?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Removes the window or the embedded view and forgets all views. */
    fun detach() {
        val root = contentView
        if (root != null) {
            if (embedded) {
                // A pending layout task is removed from the host before the view leaves, so it
                // does not run on a detached view.
                layoutTask?.let { hostGroup?.removeCallbacks(it) }
                (root.parent as? ViewGroup)?.removeView(root)
            } else {
                // WindowManager.removeView throws when the view is not attached, and that is
                // swallowed here.
                try { windowManager?.removeView(root) } catch (_: Throwable) {}
            }
        }
        // The options popup is closed as well, so it does not outlive the view it belongs to.
        try { activePopup?.dismiss() } catch (_: Throwable) {}
        activePopup = null
        buttonFader.clear()
        releaseViews()
        layoutTask = null
        hostGroup = null
        embedded = false
        windowManager = null
        layoutParams = null
    }

    /**
     * Clears the views and the rendered state. With renderedLines null and lastWidth 0, the next
     * render builds and measures its rows again; firstRowIndex and visibleCount keep their values.
     */
    fun releaseViews() {
        stopAnimations()
        contentView = null
        panel = null
        headerView = null
        messageView = null
        lyricColumn = null
        lineContainer = null
        closeButton = null
        modeButton = null
        optionsButton = null
        resizeHandle = null
        seekContainer = null
        seekBar = null
        loadingIndicator = null
        renderedLines = null
        renderedDocument = null
        lineProgress = null
        highlightedIndex = Int.MIN_VALUE
        highlightedInGap = false
        lastWidth = 0
    }

    fun bindViews(root: View) {
        contentView = root
        // Falls back to the root when the layout has no lyric_panel, so applyTheme and
        // computeVisibleCount still have a view.
        panel = root.findViewById(R.id.lyric_panel) ?: root
        headerView = root.findViewById(R.id.lyric_header)
        messageView = root.findViewById(R.id.lyric_message)
        lyricColumn = root.findViewById(R.id.lyric_column)
        lineContainer = root.findViewById(R.id.lyric_lines)
        closeButton = root.findViewById(R.id.lyric_close)
        modeButton = root.findViewById(R.id.lyric_mode)
        optionsButton = root.findViewById(R.id.lyric_lock)
        resizeHandle = root.findViewById(R.id.lyric_resize)
        seekContainer = root.findViewById(R.id.lyric_seek_container)
        seekBar = root.findViewById(R.id.lyric_seek)
        // tapAction is read at click time, so it can be set or changed after binding.
        headerView?.setOnClickListener { view -> tapAction?.onClick(view) }
        root.addOnLayoutChangeListener(LayoutChangeListener(attachGeneration, this))
    }

    fun stopAnimations() {
        lineContainer?.animate()?.cancel()
        for (view in buttonFader.targets) view.animate().cancel()
    }

    /** Marks the views with the attach generation so listeners from an earlier attach do nothing. */
    fun applyGeneration(generation: Int) {
        // Each call adds one more listener carrying the new number; listeners added earlier stay
        // with their older numbers.
        attachGeneration = generation
        contentView?.addOnLayoutChangeListener(LayoutChangeListener(generation, this))
    }

    fun applyStyle(context: Context) {
        this.context = context.applicationContext
        val message = messageView ?: return
        // textSizeSp maps the size percent linearly: 0 gives 16 sp, the default 50 gives 22 sp and
        // 100 gives 28 sp.
        message.textSize = textSizeSp(context)
        applyOutlineStyle(message, context)
    }

    fun applyTheme(context: Context, root: View) {
        // The window form gets a fixed colored background; the embedded form is transparent and
        // shows the desktop behind it.
        val color = if (embedded) Color.TRANSPARENT else 0x99101820.toInt()
        (panel ?: root).setBackgroundColor(color)
        messageView?.setTextColor(Color.WHITE)
    }

    fun updateSeekBar(context: Context) {
        val bar = seekBar ?: return
        bar.max = 1000
        val duration = cachedDuration
        // Progress is in thousandths of cachedDuration, whatever context is passed. Example:
        // position 50000 of 200000 ms gives 250; an unknown duration of 0 gives 0.
        bar.progress = if (duration > 0L) (lastPositionMs * 1000L / duration).toInt().coerceIn(0, 1000) else 0
    }

    fun updateButtons(context: Context) {
        updateLockButton(context)
        val locked = isLocked(context)
        // A locked window's resize handle takes no clicks and is dimmed to 40%.
        resizeHandle?.isClickable = !locked
        resizeHandle?.alpha = if (locked) 0.4f else 1f
    }

    fun applyLock(context: Context) = applyLockState(context)

    fun updateLockButton(context: Context) {
        optionsButton?.isSelected = isLocked(context)
    }

    /** A locked window lets touches pass through and keeps its place and size. */
    fun applyLockState(context: Context) {
        val locked = isLocked(context)
        updateButtons(context)
        val root = contentView ?: return
        val params = layoutParams ?: return
        // FLAG_NOT_TOUCHABLE lets touches through to what lies beneath. The window layout is only
        // updated when the flags really change, and the embedded form, which has no layoutParams,
        // returns before this.
        val flags = if (locked) params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        else params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        if (flags == params.flags) return
        params.flags = flags
        try { windowManager?.updateViewLayout(root, params) } catch (_: Throwable) {}
    }

    /**
     * Zero before layout or without a line container.
     */
    fun measureWidth(): Int = lineContainer?.width ?: 0
    fun getWindowWidth(): Int = measureWidth()

    fun resetMeasurements(unused: Any?) {
        lastWidth = 0
        visibleCount = 0
    }

    fun updateWindowSize(unused: Any?) = resetMeasurements(unused)

    fun childIndexOf(index: Int): Int = if (index < 0) -1 else index - firstRowIndex
    fun mapIndex(index: Int): Int = childIndexOf(index)

    /** How many lines fit the panel: at least 1, 3 in a short window, up to 9. */
    fun computeVisibleCount(): Int {
        // A panel not laid out yet or a missing context falls back to 3 rows. Each row is 2.2
        // times the text size, in pixels from scaleDp, so a 600 px panel with 60 px rows would
        // give 10, which is capped to 9.
        val height = panel?.height ?: 0
        val ctx = context ?: return 3
        if (height <= 0) return 3
        val rowHeight = LauncherHelper.scaleDp(ctx, textSizeSp(ctx) * 2.2f).coerceAtLeast(1f)
        return (height / rowHeight).toInt().coerceIn(1, 9)
    }

    /** True when [anchor] lies outside the built rows or the rows no longer match [size]. */
    fun needsRebuild(anchor: Int, size: Int): Boolean {
        val container = lineContainer ?: return false
        if (anchor < 0) return false
        val count = container.childCount
        return count == 0 || anchor < firstRowIndex || anchor >= firstRowIndex + count || firstRowIndex + count > size
    }

    fun ensureRows(lines: List<LyricLine>) {
        val container = lineContainer ?: return
        // The check is by identity, so a new list with equal content still rebuilds.
        if (container.childCount == 0 || renderedLines !== lines) rebuildRows(lines, anchorIndex.coerceAtLeast(0))
    }

    /** Builds the rows around [anchor]: half the visible count before it, the rest after. */
    fun rebuildRows(lines: List<LyricLine>, anchor: Int) {
        val container = lineContainer ?: return
        val ctx = container.context
        if (visibleCount <= 0) visibleCount = computeVisibleCount()
        // Builds four spare rows beyond the visible count, capped at the line count. With 9 rows
        // and 30 lines, anchor 2 starts at 0 (2 − 4 clamped), and anchor 28 starts at 21, the last
        // start that still fits.
        val count = (visibleCount + 4).coerceAtMost(lines.size)
        // Empty lines give count 0 and first 0, so the container ends up empty.
        val first = (anchor - count / 2).coerceIn(0, (lines.size - count).coerceAtLeast(0))
        container.removeAllViews()
        firstRowIndex = first
        for (i in first until first + count) {
            val row = LinearLayout(ctx)
            row.orientation = LinearLayout.VERTICAL
            row.gravity = Gravity.CENTER_HORIZONTAL
            val padding = LauncherHelper.scaleDp(ctx, 4f).roundToInt()
            row.setPadding(0, padding, 0, padding)
            row.addView(KaraokeLyricTextView(ctx, null), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Every row starts inactive with no progress; the highlight and progress come from
            // later update passes.
            bindLine(row, lines[i], false, NO_PROGRESS)
        }
        renderedLines = lines
    }

    fun rebuildLines(lines: List<LyricLine>, index: Int) {
        rebuildRows(lines, index)
        // No line is highlighted after a rebuild until the next highlight pass sets one.
        highlightedIndex = Int.MIN_VALUE
    }

    fun relayout() {
        lineContainer?.requestLayout()
        // A layout pass and a non-animated pre-draw pass follow.
        requestPreDraw(false)
    }

    fun bindLine(row: LinearLayout, line: LyricLine, active: Boolean, progress: LyricLineState) {
        val view = row.getChildAt(0) as? KaraokeLyricTextView ?: return
        val ctx = row.context
        val size = textSizeSp(ctx)
        // The text may not exceed the row's inner width, its width minus the side padding.
        view.setMaxContentWidth(row.width - row.paddingLeft - row.paddingRight)
        // Only the active line gets full white, 1.12 times the text size, real progress and
        // karaoke, and karaoke only when its pref is on; other lines get a dimmer color and
        // NO_PROGRESS.
        view.setLyric(
            line.text,
            if (active) Color.WHITE else 0xB3FFFFFF.toInt(),
            0xFF4FC3F7.toInt(),
            if (active) size * 1.12f else size,
            active,
            if (active) progress else NO_PROGRESS,
            getOutlineEnabled(ctx),
            active && LyricWindowController.isKaraokeEnabled(ctx),
        )
        // These alphas match updateHighlight, so both passes leave the same look.
        row.alpha = if (active) 1f else 0.7f
    }

    /** How far line [index] is sung at [positionMs], by its words when it has word times. */
    fun progressFor(lines: List<LyricLine>, index: Int, positionMs: Long, document: LyricDocument?, previous: LyricLineState?): LyricLineState {
        val line = lines[index]
        // A line ends at its own duration, else at the next line's start, else 5 s after it
        // starts. Example: start 10000 and next line at 14000 give a span of 4000, so position
        // 11000 gives 0.25.
        val end = if (line.durationMs > 0L) line.startMs + line.durationMs
        else lines.getOrNull(index + 1)?.startMs ?: (line.startMs + 5000L)
        // The span is at least 1 ms, so a next line that starts at the same time does not divide
        // by zero.
        val span = (end - line.startMs).coerceAtLeast(1L)
        val fraction = ((positionMs - line.startMs).toFloat() / span).coerceIn(0f, 1f)
        if (line.words.isEmpty()) return LyricLineState(fraction, active = true)
        val sung = StringBuilder()
        for (word in line.words) {
            // The first word not yet ended is the current one, given in thousandths: start 11000,
            // length 400 and position 11100 give 250. A zero-length word only gets here before it
            // starts, and then counts as 1000.
            if (positionMs < word.startMs + word.durationMs) {
                val into = if (word.durationMs > 0L) ((positionMs - word.startMs).coerceAtLeast(0L) * 1000L / word.durationMs).toInt() else 1000
                return LyricLineState(fraction, word.text, into.coerceIn(0, 1000), sung.toString(), true, true)
            }
            // Every word that has ended is added to the sung prefix that goes with the current
            // word.
            sung.append(word.text)
        }
        // Past the last word the line is complete: fraction 1, no current word, and the whole line
        // as sung text.
        return LyricLineState(1f, "", 1000, sung.toString(), true, true)
    }

    /** Dims the rows in a gap before the next line and shows the waiting dots. */
    fun updateGap(position: LinePosition, positionMs: Long) {
        // The dots only count as visible in a gap of positive length; positionMs is not used.
        gapStartMs = position.gapStartMs
        gapLengthMs = position.gapLengthMs
        countVisible = position.inGap && position.gapLengthMs > 0L
        lyricColumn?.alpha = if (position.inGap) 0.85f else 1f
    }

    /** Redraws the highlight of the current line. */
    fun update() = updateHighlight()

    /** Drops the measured layout, so the next render lays the lines out again. */
    fun bind(unused: Any?) = resetMeasurements(unused)

    fun updateHighlight() {
        val container = lineContainer ?: return
        // Only the highlighted line's row gets full alpha; with no highlight (-1) every row stays
        // at 0.7.
        val active = childIndexOf(highlightedIndex)
        for (i in 0 until container.childCount) container.getChildAt(i).alpha = if (i == active) 1f else 0.7f
    }

    /**
     * Copies the focus line, its span and the dots flag, then reruns the alpha pass;
     * highlightedIndex itself is left unchanged.
     */
    fun updateHighlight(progress: LyricProgress, positionMs: Long) {
        focusIndex = progress.focusIndex
        sentenceIndex = progress.sentenceIndex
        lineStartMs = progress.lineStartMs
        lineEndMs = progress.lineEndMs
        countVisible = progress.countVisible
        lastPositionMs = positionMs
        updateHighlight()
    }

    fun updateLineStates(lines: List<LyricLine>, current: Int, positionMs: Long) {
        val container = lineContainer ?: return
        for (i in 0 until container.childCount) {
            val index = firstRowIndex + i
            // After the list shrinks, rows past its end are skipped rather than bound.
            if (index !in lines.indices) continue
            val active = index == current
            // Progress is computed only for the current line; every other row is rebound inactive.
            bindLine(container.getChildAt(i) as LinearLayout, lines[index], active,
                if (active) progressFor(lines, index, positionMs, renderedDocument, null) else NO_PROGRESS)
        }
    }

    fun updateCountContainer() {
        // The count view is found by its tag inside the line container; without one nothing
        // changes.
        findCountContainer(lineContainer ?: return)?.visibility = if (countVisible) View.VISIBLE else View.GONE
    }

    /** Slides the current line to the panel's middle; a one-line step animates. */
    fun scrollToCurrent(stepped: Boolean) {
        redrawPending = stepped
        requestPreDraw(stepped)
    }

    fun requestPreDraw(animate: Boolean) {
        val container = lineContainer ?: return
        if (animate) redrawPending = true
        val observer = container.viewTreeObserver
        // Each call adds another pre-draw listener when the observer is alive; invalidate makes
        // sure a draw, and so the pre-draw pass, follows.
        if (observer.isAlive) observer.addOnPreDrawListener(PreDrawDispatcher(0, this))
        container.invalidate()
    }

    fun postUpdate() {
        // Posting on the view runs the update on the main thread after the current work; without
        // the view nothing is posted.
        contentView?.post(LyricUpdateTask(1, this))
    }

    fun postUpdateInView() {
        lineContainer?.post(LyricUpdateTask(1, this))
    }

    fun hideHint() {
        // The hint popup is held in LyricSupport, so it is closed and forgotten there.
        try { LyricSupport.hintPopup?.dismiss() } catch (_: Throwable) {}
        LyricSupport.hintPopup = null
    }

    /** Moves the window back inside the screen. */
    fun clampToScreen() {
        val root = contentView ?: return
        val params = layoutParams ?: return
        val ctx = root.context
        // Before the first layout the view reports 0, so the size in the window params is used
        // instead.
        val width = if (root.width > 0) root.width else params.width
        val height = if (root.height > 0) root.height else params.height
        val (x, y) = clampPosition(ctx, params.x, params.y, width, height)
        // The window layout is only updated when clamping moved the window.
        if (x == params.x && y == params.y) return
        params.x = x
        params.y = y
        try { windowManager?.updateViewLayout(root, params) } catch (_: Throwable) {}
    }

    companion object {
        private const val HIDE_DELAY_MS = 4000L
        private const val PLACEHOLDER_TAG = "lyric_placeholder"
        private const val COUNT_TAG = "lyric_count"

        @JvmField val NO_PROGRESS: LyricLineState = LineProgressUtil.NONE
        @JvmField val interpolator = DecelerateInterpolator(1.5f)

        /** Kept in [LyricCipher], where the settings screens reach them too. */
        var activePopup: PopupWindow?
            get() = LyricCipher.activePopup
            set(value) { LyricCipher.activePopup = value }
        var outlineEnabledCache: Boolean?
            get() = LyricCipher.outlineEnabledCache
            set(value) { LyricCipher.outlineEnabledCache = value }
        /**
         * A snapshot of playback written by updatePlayback. updateSeekBar and seekTo read
         * cachedDuration, and each field is volatile on its own.
         */
        @Volatile var baseElapsedTime = 0L
        @Volatile var cachedDuration = 0L
        @Volatile var playbackState = 0
        @Volatile var playbackPositionMs = 0L

        /**
         * Read from prefs on every call, so a change takes effect on the next check.
         */
        fun isLocked(context: Context): Boolean = context.applicationContext
            .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean("lyric_window_locked", false)

        fun textSizeSp(context: Context): Float {
            val percent = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getInt("lyric_window_size_percent", 50)
            return 16f + percent * 0.12f
        }

        /** The saved window size, else 60% of the screen width by a quarter of its height. */
        fun defaultSize(context: Context): Pair<Int, Int> {
            val metrics = context.resources.displayMetrics
            val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            // Without saved sizes, a 1920×720 screen gives 1152×180.
            val width = prefs.getInt("lyric_window_width_px", (metrics.widthPixels * 0.6f).roundToInt())
            val height = prefs.getInt("lyric_window_height_px", metrics.heightPixels / 4)
            return width to height
        }

        fun clampPosition(context: Context, x: Int, y: Int, width: Int, height: Int): Pair<Int, Int> {
            val metrics = context.resources.displayMetrics
            // A 1152 px window on a 1920 px screen may start at 0 to 768; x 900 becomes 768 and x
            // −20 becomes 0. A window wider than the screen is pinned to 0.
            val maxX = (metrics.widthPixels - width).coerceAtLeast(0)
            val maxY = (metrics.heightPixels - height).coerceAtLeast(0)
            return x.coerceIn(0, maxX) to y.coerceIn(0, maxY)
        }

        /** Resize bounds: half the default size up to the whole screen. */
        fun clampSize(context: Context, width: Int, height: Int, defaultWidth: Int, defaultHeight: Int): Pair<Int, Int> {
            val metrics = context.resources.displayMetrics
            // With a default of 1152 the width stays within 576 and the screen width. The lower
            // bound is capped at the screen size, so coerceIn never gets a minimum above its
            // maximum.
            val w = width.coerceIn((defaultWidth / 2).coerceAtMost(metrics.widthPixels), metrics.widthPixels)
            val h = height.coerceIn((defaultHeight / 2).coerceAtMost(metrics.heightPixels), metrics.heightPixels)
            return w to h
        }

        fun fitWindowSize(context: Context, width: Int, height: Int, requestedWidth: Int, requestedHeight: Int): Pair<Int, Int> =
            clampSize(context, width, height, requestedWidth, requestedHeight)

        /** The width range that the size percent maps onto: half to twice the requested width. */
        fun getWidthRange(screenWidth: Int, context: Context, requestedWidth: Int): Pair<Int, Int> {
            // A screenWidth of 0 or less falls back to the display width. Requested 800 on a 1920
            // screen gives 400 to 1600; requested 1200 gives 600 to 1920.
            val max = if (screenWidth > 0) screenWidth else context.resources.displayMetrics.widthPixels
            val min = (requestedWidth / 2).coerceAtLeast(1).coerceAtMost(max)
            return min to (requestedWidth * 2).coerceIn(min, max)
        }

        fun savePosition(x: Int, context: Context, y: Int) {
            // Whole pixels are stored as floats under lyric_window_x and lyric_window_y.
            context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
                .putFloat("lyric_window_x", x.toFloat())
                .putFloat("lyric_window_y", y.toFloat())
                .apply()
        }

        fun saveWindowPosition(x: Int, context: Context, y: Int) = savePosition(x, context, y)

        /**
         * The global visible rect is relative to the root window, so adding the root's screen
         * origin moves it to screen coordinates, where the touch point (v's screen origin plus the
         * event's local x and y) is tested.
         */
        fun isTouchOverView(v: View, event: MotionEvent, target: View?): Boolean {
            if (target == null || target.visibility != View.VISIBLE || !target.isAttachedToWindow) return false
            val rect = Rect()
            target.getGlobalVisibleRect(rect)
            val origin = IntArray(2)
            v.getLocationOnScreen(origin)
            val rootOrigin = IntArray(2)
            v.rootView.getLocationOnScreen(rootOrigin)
            rect.offset(rootOrigin[0], rootOrigin[1])
            return rect.contains((origin[0] + event.x).toInt(), (origin[1] + event.y).toInt())
        }

        fun findPlaceholder(container: ViewGroup): View? = container.findViewWithTag(PLACEHOLDER_TAG)
        fun findCountContainer(container: ViewGroup): View? = container.findViewWithTag(COUNT_TAG)

        /** The desktop slot lets the lyric fade past its edges. */
        fun prepareHost(activity: Activity, group: ViewGroup) {
            // Clipping is turned off on the slot, its padding and its parent, so the lyric can be
            // drawn past each of them.
            group.clipChildren = false
            group.clipToPadding = false
            (group.parent as? ViewGroup)?.clipChildren = false
        }

        /** Seeks the playing player to [progress] thousandths of the duration; [commit] on release. */
        fun seekTo(overlay: LyricOverlay, progress: Int, commit: Boolean) {
            // Example: duration 240000 and progress 500 give 120000. While dragging only
            // lastPositionMs moves; on release the player seeks and playback is anchored there at
            // speed 1 with the current state.
            val duration = cachedDuration
            if (duration <= 0L) return
            val target = duration * progress.coerceIn(0, 1000) / 1000L
            overlay.lastPositionMs = target
            if (!commit) return
            val ctx = overlay.context ?: return
            MediaControllers.activeController(ctx)?.transportControls?.seekTo(target)
            updatePlayback(target, SystemClock.elapsedRealtime(), playbackState, 1f)
        }

        fun updatePlayback(positionMs: Long, elapsedTime: Long, state: Int, speed: Float) {
            playbackPositionMs = positionMs
            baseElapsedTime = elapsedTime
            playbackState = state
            // Taking the lock lets readers of LyricSupport see position, time, speed and playing
            // flag as one set; state 3 is PlaybackState.STATE_PLAYING.
            synchronized(LyricSupport.lock) {
                LyricSupport.basePositionMs = positionMs
                LyricSupport.anchorTime = elapsedTime
                LyricSupport.playbackSpeed = speed
                LyricSupport.anchorPlaying = state == 3
                LyricSupport.anchored = true
                // The duration is copied only when known, so an unknown 0 does not replace one
                // already set.
                if (cachedDuration > 0L) LyricSupport.baseDurationMs = cachedDuration
            }
        }

        /**
         * Closes the options popup and detaches the controller's shared overlay, whichever form it
         * has.
         */
        fun hide() {
            try { activePopup?.dismiss() } catch (_: Throwable) {}
            activePopup = null
            LyricController.overlay.detach()
        }

        /** Binds the options popup's toggles: karaoke, hide when idle, outline. */
        fun bindPopupView(context: Context, popupView: View) {
            // Rows and states are paired by position, and SettingToggleListener gets that position
            // to know which setting it toggles.
            val rows = intArrayOf(R.id.lyric_option_karaoke, R.id.lyric_option_hide_idle, R.id.lyric_option_outline)
            val states = booleanArrayOf(LyricWindowController.isKaraokeEnabled(context),
                LyricWindowController.isHideWhenNotPlaying(context), getOutlineEnabled(context))
            for (i in rows.indices) {
                // A row missing from the popup layout is skipped.
                val text = popupView.findViewById<TextView>(rows[i]) ?: continue
                updateToggleView(text, states[i])
                text.setOnClickListener(SettingToggleListener(i, context, text))
            }
        }

        fun updateToggleView(textView: TextView, enabled: Boolean) {
            textView.isSelected = enabled
            textView.alpha = if (enabled) 1f else 0.6f
        }

        /**
         * After the first read the cached value is returned; setting outlineEnabledCache to null
         * makes the next call read the pref again. The cache is the same one
         * LyricCipher.outlineEnabled uses.
         */
        fun getOutlineEnabled(context: Context): Boolean = outlineEnabledCache
            ?: context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .getBoolean("lyric_outline_enabled", true).also { outlineEnabledCache = it }

        fun applyOutlineStyle(textView: TextView, context: Context) {
            // A black shadow of radius 3 around the glyphs gives the outline; radius 0 removes it.
            if (getOutlineEnabled(context)) textView.setShadowLayer(3f, 0f, 0f, Color.BLACK)
            else textView.setShadowLayer(0f, 0f, 0f, 0)
        }
    }
}

/** The focus line and its time span that the window highlights. */
data class LyricProgress(
    val focusIndex: Int,
    val sentenceIndex: Int,
    val lineStartMs: Long,
    val lineEndMs: Long,
    val countVisible: Boolean,
)

/**
 * Both names refer to LyricOverlay itself.
 */
typealias PopupHolder = LyricOverlay
typealias LyricSizeCalculator = LyricOverlay
