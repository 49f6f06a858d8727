/*
 * Drives the desktop clock, date line and lunar view on the host activity's binding from shared
 * preferences. refreshLayout reads the clock preferences and status-bar insets. When they match
 * the values it applied last time, it only refits the date text; otherwise it sets visibility,
 * time format and constraints, then posts a layout step. updateDateText builds the combined date
 * and lunar string, and a receiver for time tick, date change and timezone change stays registered
 * while either line is enabled. updateSlide moves a left-aligned clock sideways, waiting until the
 * views have a size, and each posted step carries refreshEpoch from when it was posted.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.animation.PathInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import app.boot.DelayedReasonRunnable
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.boot.LunarDateFormatter
import app.fileimport.TaskRunnable
import app.localmusic.MultiActionReceiver
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.util.Date
import kotlin.math.roundToInt

class DesktopClock(val host: MainActivity) {
    /**
     * While firstPass is set, this only makes the three views invisible and returns, before any
     * preference is read or cached.
     */
    fun refreshLayout() {
        if (!host.hasBinding()) return
        if (firstPass) {
            hideClockViews()
            return
        }

        LauncherHelper.applyTextSize(R.dimen.desktop_clock_text_size, host, host.binding().tvClock)
        host.binding().tvDate.letterSpacing = 0f
        LauncherHelper.applyTextSize(R.dimen.desktop_clock_date_text_size, host, host.binding().tvDate)
        LauncherHelper.applyTextSize(R.dimen.desktop_clock_lunar_text_size, host, host.binding().tvLunar)

        val clockVisible = isClockEnabled()
        val alignRight = host.prefs().getBoolean("desktop_clock_align_right", true)
        val dateVisible = host.prefs().getBoolean("desktop_clock_date_visible", true)
        val lunarVisible = host.prefs().getBoolean("desktop_clock_lunar_visible", true)
        val showSeconds = host.prefs().getBoolean("desktop_clock_show_seconds", true)
        val use24Hours = host.prefs().getBoolean("desktop_clock_24_hour", true)
        
        val clockTopMargin = host.resources.getDimensionPixelSize(R.dimen.desktop_clock_top_margin)
        // Uses the measured status-bar inset when it is positive, otherwise the platform's
        // status_bar_height dimen, or 0 if that resource is not found. For example, a 63 px inset
        // plus a 20 px top margin gives a topOffset of 83.
        val statusHeight = run {
            val measured = LauncherSystemBars.getStatusBarInsetHeight(host)
            if (measured > 0) measured else host.resources.getIdentifier("status_bar_height", "dimen", "android").let { id -> if (id > 0) host.resources.getDimensionPixelSize(id) else 0 }
        }
        val topOffset = statusHeight + clockTopMargin
        val edgeInset = LauncherHelper.getDimenPixelSize(host, R.dimen.launcher_padding)

        // When every preference and both offsets equal what was last applied, only the date fit is
        // refreshed. resetCache stores null and Int.MIN_VALUE here, so the call after it always
        // takes the full path.
        if (
            displayCacheVisible == clockVisible &&
            displayCacheVisibleDate == dateVisible &&
            displayCacheVisibleLunar == lunarVisible &&
            displayCacheShowSeconds == showSeconds &&
            displayCacheUse24 == use24Hours &&
            displayCacheAlignRight == alignRight &&
            lastTopOffset == topOffset &&
            lastEdgeInset == edgeInset
        ) {
            fitDateText()
            return
        }

        // The cache is written before the visibility branch, so a hidden clock is also remembered
        // and an identical next call returns early.
        displayCacheVisible = clockVisible
        displayCacheVisibleDate = dateVisible
        displayCacheVisibleLunar = lunarVisible
        displayCacheShowSeconds = showSeconds
        displayCacheUse24 = use24Hours
        displayCacheAlignRight = alignRight
        lastTopOffset = topOffset
        lastEdgeInset = edgeInset

        if (!clockVisible) {
            host.binding().tvClock.visibility = View.GONE
            host.binding().tvDate.visibility = View.GONE
            host.binding().tvLunar.visibility = View.GONE
            return
        }

        host.binding().tvClock.visibility = View.VISIBLE
        // Date and lunar text are both written into tvDate by updateDateText, so tvDate shows when
        // either is enabled and tvLunar stays gone.
        host.binding().tvDate.visibility = if (dateVisible || lunarVisible) View.VISIBLE else View.GONE
        host.binding().tvLunar.visibility = View.GONE

        // The pattern comes from the two flags; for example, 24-hour without seconds gets
        // desktop_clock_format_24_pattern. The same pattern is assigned to both format12Hour and
        // format24Hour, so the system 12/24 setting cannot switch between them.
        val clockFormat = host.getString(
            when {
                use24Hours && showSeconds -> R.string.desktop_clock_format_24_seconds_pattern
                use24Hours -> R.string.desktop_clock_format_24_pattern
                showSeconds -> R.string.desktop_clock_format_12_seconds_pattern
                else -> R.string.desktop_clock_format_12_pattern
            }
        )
        host.binding().tvClock.format12Hour = clockFormat
        host.binding().tvClock.format24Hour = clockFormat

        (host.binding().tvClock.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            topMargin = topOffset
            marginStart = 0
            marginEnd = 0
            // In ConstraintLayout.LayoutParams, -1 clears a constraint and 0 is the parent, so the
            // clock is pinned to the parent's end or start with edgeInset on that side only.
            if (alignRight) {
                startToStart = -1
                endToEnd = 0
                marginEnd = edgeInset
            } else {
                endToEnd = -1
                startToStart = 0
                marginStart = edgeInset
            }
            host.binding().tvClock.layoutParams = this
        }

        // The date line sits under the clock and shares its horizontal bounds.
        (host.binding().tvDate.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            // A width of 0 with constrainedWidth makes tvDate span exactly between the clock's
            // start and end, so fitDateText can size it to the clock's width.
            topToBottom = R.id.tvClock
            startToStart = R.id.tvClock
            endToEnd = R.id.tvClock
            width = 0
            constrainedWidth = true
            host.binding().tvDate.layoutParams = this
        }

        // The listener is added at most once per instance and refits the date each time the clock
        // is laid out with a positive width.
        if (!layoutListenerAdded && host.hasBinding()) {
            layoutListenerAdded = true
            host.binding().tvClock.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                if (left >= 0 && right > left) {
                    fitDateText()
                }
            }
        }

        postClockLayout()
    }
    
    /**
     * Once the receiver is registered, this only rechecks registration, which unregisters it if
     * the date lines were turned off. Otherwise it first advances refreshEpoch and rewrites the
     * date text.
     */
    fun onTimeTick() {
        if (receiverRegistered) {
            registerTimeReceiver()
            return
        }
        refreshEpoch++
        updateDateText()
        registerTimeReceiver()
    }
    
    /**
     * With no binding or a disabled clock, only a request to un-slide does anything, and it snaps
     * the views back. A right-aligned clock never slides, and any earlier slide is undone without
     * animation.
     */
    fun updateSlide(shouldSlide: Boolean) {
        if (!host.hasBinding() || !isClockEnabled()) {
            if(!shouldSlide){
                clockSlidAside=false
                resetClockViews(animated = false)
            }
            return
        
        }
        val alignRight = host.prefs().getBoolean("desktop_clock_align_right", true)
        if (alignRight) {
            if(clockSlidAside){
                clockSlidAside=false
                    resetClockViews(animated = false)
            }
            return
        }
        
        clockSlidAside = shouldSlide
        if (shouldSlide) {
            scheduleLayoutShift(animated = true)
        } else {
            resetClockViews(animated = true)
        }
    }
    
    /**
     * Builds the date, then the lunar text, with two spaces between them when both are present; a
     * blank lunar string is left out. The view text is set and a layout step is posted only when
     * the string differs from lastDateText.
     */
    fun updateDateText() {
        if (!host.hasBinding()) return
        if (!isClockEnabled()) return
        val showDate = host.prefs().getBoolean("desktop_clock_date_visible", true)
        val showLunar = host.prefs().getBoolean("desktop_clock_lunar_visible", true)
        if (!showDate && !showLunar) return
        val now = Date()
        val text = buildString {
            if (showDate) append(LunarDateFormatter.formatDate(host, now))
            if (showLunar) {
                val lunarText = LunarDateFormatter.formatLunarDateFromDate(host, now)
                if (!lunarText.isBlank()) {
                    if (isNotEmpty()) append("  ")
                    append(lunarText)
                }
            }
        }
        if (text != lastDateText) {
            lastDateText = text
            host.binding().tvDate.text = text
            postClockLayout()
        }
    }
    
    /**
     * Stores values that no real preference or offset equals, which forces the next refreshLayout
     * through the full path. lastDateText is kept.
     */
    fun resetCache() {
        displayCacheVisible = null
        displayCacheVisibleDate = null
        displayCacheVisibleLunar = null
        displayCacheShowSeconds = null
        displayCacheUse24 = null
        displayCacheAlignRight = null
        lastTopOffset = Int.MIN_VALUE
        lastEdgeInset = Int.MIN_VALUE
    
    }
    
    fun postClockLayout() {
        if (!host.hasBinding()) return
        
        val clock = host.binding().tvClock
        val epochAtPost = refreshEpoch
        
        // Posting to the clock's queue runs the step after the pending layout pass, tagged with
        // the epoch current at post time.
        clock.post(TaskRunnable(epochAtPost, this, clock, 6))
    }
    /**
     * The date is fitted to the clock's width minus the date's own horizontal padding, starting
     * from the resource size each time so earlier shrinking does not build up.
     */
    fun fitDateText() {
        val clock = host.binding().tvClock
        val title = host.binding().tvDate
        if (title.visibility != View.VISIBLE) return
        val availableWidth = (clock.width - title.paddingLeft - title.paddingRight).toFloat()
        if (availableWidth <= 0f) return
        val text = title.text?.toString().orEmpty()
        if (text.isEmpty()) return
        title.letterSpacing = 0f
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, LanguageManager.getOrientedResources(host, true).getDimension(R.dimen.desktop_clock_date_text_size))
        var textSize = title.textSize
        if (textSize <= 0f) return
        var minSize = 0.55f * textSize
        // Widths are measured on a copy of the paint so the view's paint is not changed during the
        // search.
        val paint = Paint(title.paint)
        paint.letterSpacing = 0f
        fun widthAt(size: Float): Float {
            paint.textSize = size
            return paint.measureText(text)
        }
        var bestWidth = widthAt(textSize)
        if (bestWidth > availableWidth) {
            // Binary search for the largest size that fits, no smaller than 55 % of the base size.
            while (textSize - minSize > 0.5f) {
                val mid = (minSize + textSize) / 2f
                if (widthAt(mid) <= availableWidth) {
                    minSize = mid
                } else {
                    textSize = mid
                }
            }
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize)
            bestWidth = widthAt(minSize)
            textSize = minSize
        }
        if (bestWidth < availableWidth && text.length > 1) {
            // Leftover width, minus a margin of 0.2 times the text size, is spread over the gaps
            // between characters in em units and capped at 0.04. For example, available 300, size
            // 40, measured 250 and 11 characters gives (292 − 250) / (40 × 10) = 0.105, which is
            // capped to 0.04.
            val spacing = (((availableWidth - 0.2f * textSize).coerceAtLeast(bestWidth) - bestWidth) / (textSize * (text.length - 1))).coerceIn(0f, 0.04f)
            title.letterSpacing = spacing
        }
    }
    fun hideClockViews() {
        if (!host.hasBinding()) return
        host.binding().tvClock.visibility = View.INVISIBLE
        host.binding().tvDate.visibility = View.INVISIBLE
        host.binding().tvLunar.visibility = View.INVISIBLE
    }
    /**
     * If the root or clock has no width yet, or a visible date line has none, a
     * DelayedReasonRunnable is posted with the current epoch instead. Otherwise the shift happens
     * now and a ClockLayoutTask follows.
     */
    fun scheduleLayoutShift(animated: Boolean) {
        val root = host.binding().root
        val clock = host.binding().tvClock
        val title = host.binding().tvDate
        val waitingForTitle = title.visibility == View.VISIBLE && title.width <= 0
        val epochAtSchedule = refreshEpoch
        // Views not measured yet: defer until they have a size.
        if (root.width <= 0 || clock.width <= 0 || waitingForTitle) {
            root.post(DelayedReasonRunnable(epochAtSchedule, this, title, root, clock, animated, 2))
            return
        }
        shiftClockViews(animated)
        root.post(ClockLayoutTask(epochAtSchedule, this, 1))
    }
    /**
     * Does nothing unless clockSlidAside is set. The offset moves the widest visible clock view to
     * the root's right edge, less the padding, which is at least 1 px. For example, root 1920,
     * widest 400, padding 24 and clock left 24 give 1472.
     */
    fun shiftClockViews(animated: Boolean) {
        if (!clockSlidAside) return
        val root = host.binding().root
        val clock = host.binding().tvClock
        val padding = LanguageManager.getOrientedResources(host, true).getDimension(R.dimen.launcher_padding).roundToInt().coerceAtLeast(1)
        val rightEdge = root.width.toFloat()
        val clockWidth = getClockViews()
            .filter { it.visibility == View.VISIBLE }
            .maxOfOrNull { it.width.toFloat() }
            ?: clock.width.toFloat()

        val translation = if (rightEdge <= 0f || clockWidth <= 0f) {
            0f
        } else {
            (rightEdge - clockWidth - padding - clock.left.toFloat()).coerceAtLeast(0f)
        }
        // A zero offset while the clock still has no width is retried through a posted
        // GuardedRunnable instead of being applied.
        if (translation <= 0f && host.binding().tvClock.width <= 0) {
            val epochAtPost = refreshEpoch
            host.binding().root.post(GuardedRunnable(epochAtPost, this, animated, 0))
            return
        }
        // Cancelling first lets a slide that reverses mid-way start from the view's current
        // position.
        getClockViews().forEach { view ->
            view.animate().cancel()
            if (animated) {
                view.animate()
                    .translationX(translation)
                    .setDuration(260L)
                    .setInterpolator(clockEasing)
                    .start()
            } else {
                view.translationX = translation
            }
        }
    }
    
    fun resetClockViews(animated: Boolean) {
        // Same 260 ms easing as the slide, back to a translation of 0, or set at once when not
        // animated.
        getClockViews().forEach { view ->
            view.animate().cancel()
            if (animated) {
                view.animate()
                    .translationX(0f)
                    .setDuration(260L)
                    .setInterpolator(clockEasing)
                    .start()
            } else {
                view.translationX = 0f
            }
        }
    }
    
    fun getClockViews(): List<View> {
        return listOf(
            host.binding().tvClock,
            host.binding().tvDate,
            host.binding().tvLunar
        )
    }
    /**
     * isLaunchSuppressed overrides the preference, and every layout, slide and date path checks
     * this.
     */
    fun isClockEnabled(): Boolean = host.prefs().getBoolean("desktop_clock_visible", true) && !isLaunchSuppressed
    /**
     * Requires a live host. It unregisters when neither date nor lunar is shown and registers at
     * most once, guarded by receiverRegistered. From Android 13 on, registration needs an export
     * flag, and RECEIVER_NOT_EXPORTED is used.
     */
    fun registerTimeReceiver() {
        if (!host.isAlive()) return
        val dateEnabled = isClockEnabled() && (host.prefs().getBoolean("desktop_clock_date_visible", true) || host.prefs().getBoolean("desktop_clock_lunar_visible", true))
        if (!dateEnabled) {
            unregisterTimeReceiver()
            return
        }
        if (receiverRegistered) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.registerReceiver(timeReceiver, timeFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            host.registerReceiver(timeReceiver, timeFilter)
        }
        receiverRegistered = true
    }
    /**
     * An IllegalArgumentException from a receiver the host does not hold is ignored, and the flag
     * is cleared either way.
     */
    fun unregisterTimeReceiver() {
        if (!receiverRegistered) return
        try {
            host.unregisterReceiver(timeReceiver)
        } catch (_: IllegalArgumentException) {
        }
        receiverRegistered = false
    }

    /**
     * With control points (0,0) and (0.1,1), motion starts fast and settles slowly.
     */
    val clockEasing = PathInterpolator(0f, 0f, 0.1f, 1f)
    /**
     * TIME_TICK arrives each minute; date and timezone changes also update the date text.
     */
    val timeFilter = IntentFilter().apply {
        addAction(Intent.ACTION_TIME_TICK)
        addAction(Intent.ACTION_DATE_CHANGED)
        addAction(Intent.ACTION_TIMEZONE_CHANGED)
    }
    val timeReceiver = MultiActionReceiver(1, this)
    var receiverRegistered = false
    var layoutListenerAdded = false
    var clockSlidAside = false
    /**
     * When true, isClockEnabled reports false whatever the preference says.
     */
    var isLaunchSuppressed = false
    /**
     * Only onTimeTick advances this; generation and posted steps read it.
     */
    var refreshEpoch = 0
    /** Posted clock steps carry the epoch they were made in and drop out once it moved on. */
    val generation: Int get() = refreshEpoch
    var slidAside: Boolean
        get() = clockSlidAside
        set(value) {
            clockSlidAside = value
        }
    /**
     * Starts empty, so the first non-empty text always gets written.
     */
    var lastDateText = ""
    /**
     * null means nothing has been applied yet, so no comparison can match.
     */
    var displayCacheVisible: Boolean? = null
    var displayCacheVisibleDate: Boolean? = null
    var displayCacheVisibleLunar: Boolean? = null
    var displayCacheShowSeconds: Boolean? = null
    var displayCacheUse24: Boolean? = null
    var displayCacheAlignRight: Boolean? = null
    var lastTopOffset = Int.MIN_VALUE
    var lastEdgeInset = Int.MIN_VALUE
    /**
     * Nothing in this class clears it; while it is true, refreshLayout only hides the views.
     */
    var firstPass = true
}

typealias ClockShiftController = DesktopClock
