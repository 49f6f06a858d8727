/*
 * Runs a floating traffic-light card as a system overlay window: attach inflates the layout,
 * restores the saved position, scale and background alpha, and adds the view to the WindowManager,
 * and detach removes it and clears every reference. showInfo and showState switch the card between
 * countdown rows and a status line. Each layout change ends in scheduleRefresh, which posts the
 * shared refreshTask. While a pinch-style resize is active (scaling), the window is first enlarged
 * to twice the content's natural size so the scaled content fits. Posted refreshes are suppressed
 * until updateScale is called with adjusting false.
 */
package app.trafficlight

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.boot.ForceLandscape
import app.boot.LanguageManager
import app.launcher.task.ButtonClickListener2
import app.log.LogHelper
import app.overlay.OverlayTouchListener
import com.fenvevia.qiangu.launcher.R
import overlay.CardFadeController
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class TrafficLightOverlay(
    val context: Context,
    val windowManager: WindowManager
) {
    var rootView: View? = null
    var contentView: View? = null
    var backgroundView: View? = null
    var statusText: TextView? = null
    var countdownGroup: View? = null
    var leftRow: LinearLayout? = null
    var rightRow: LinearLayout? = null
    var leftIcon: ImageView? = null
    var rightIcon: ImageView? = null
    var leftLabel: TextView? = null
    var rightLabel: TextView? = null
    var secondsText: TextView? = null
    var directionGroup: View? = null
    var arrowIcon: ImageView? = null
    var directionText: TextView? = null
    var dividerView: View? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var attached = false
    var lastInfo: DeviceInfo? = null
    var toggleButton: View? = null
    var hidden = false
    /**
     * Either "" (nothing shown yet or just detached), "idle" (status line), or a three-digit flag
     * string built in showInfo; a change forces a relayout.
     */
    var lastState: String = ""
    var scale = 1.0f
    /**
     * True between the first adjusting updateScale call and the final one; it blocks
     * scheduleRefresh and alters retries in scaleWindow.
     */
    var scaling = false
    var spareCounter = 0
    var slotCount = 0
    var lastTouchX = 0f
    var lastTouchY = 0f
    /**
     * Consecutive reposts of refreshTask made by scaleWindow; reset when the size settles or on
     * detach.
     */
    var retryCount = 0
    val scheduler = CardFadeController(Handler(Looper.getMainLooper()))
    /**
     * Kept as one instance so removeCallbacks in scheduleRefresh and detach can find the pending
     * post.
     */
    val refreshTask = ActionTask(this, 3)

    /**
     * Fades only the background drawable, never the whole view: the view's own alpha is pinned to
     * 1 and the mutated drawable's alpha is set instead. For example 0.5 gives round(127.5) = 128,
     * and 0.1 is lifted to 0.2, which gives 51.
     */
    fun setBackgroundAlpha(alpha: Float) {
        val bg = backgroundView ?: return
        val min = 20.coerceIn(20, 100) / 100f
        val clamped = alpha.coerceIn(min, 1f)
        bg.setAlpha(1f)
        // mutate keeps the alpha change from reaching other users of the same drawable resource; a
        // view with no background is left alone.
        val raw = bg.getBackground()?.mutate() ?: return
        raw.setAlpha((clamped * 255f).roundToInt().coerceIn(51, 255))
        bg.setBackground(raw)
    }

    /**
     * Scales only contentView, from its top-left corner, so it grows right and down inside the
     * window. The root, background and toggle scales are forced back to 1. The value is stored in
     * scale even when the view already matches, because clampX and clampY read it.
     */
    fun applyScale(value: Float) {
        val content = contentView ?: return
        scale = value
        if (abs(content.scaleX - value) < 0.001f && abs(content.scaleY - value) < 0.001f) return
        content.pivotX = 0f
        content.pivotY = 0f
        content.scaleX = value
        content.scaleY = value
        rootView?.scaleX = 1f
        rootView?.scaleY = 1f
        backgroundView?.scaleX = 1f
        backgroundView?.scaleY = 1f
        toggleButton?.scaleX = 1f
        toggleButton?.scaleY = 1f
    }

    /**
     * Target is held to 1..2. On the first adjusting call while attached, the current scale is
     * reapplied and the window is widened to 2x the natural content size, so that any later scale
     * up to 2 fits without resizing the window per step. The final non-adjusting call clears
     * scaling and posts a refresh.
     */
    fun updateScale(target: Float, adjusting: Boolean) {
        val clamped = target.coerceIn(1f, 2f)
        if (adjusting) {
            if (!scaling && attached) {
                scaling = true
                applyScale(scale)
                scaleWindow(2f)
            }
            applyScale(clamped)
            return
        }
        scaling = false
        applyScale(clamped)
        scheduleRefresh()
    }

    /**
     * Safe to call again once attached, since it then returns true at once. View references are
     * looked up before addView, but rootView, layoutParams and attached are set only after addView
     * succeeds. On failure the scheduler registration is undone and false is returned. The
     * position defaults to 48,120 when nothing is saved.
     */
    fun attach(): Boolean {
        if (attached) return true
        val view = LayoutInflater.from(context).inflate(R.layout.view_traffic_light_overlay, null)
        contentView = view.findViewById(R.id.overlay_content)
        backgroundView = view.findViewById(R.id.overlay_background)
        toggleButton = view.findViewById(R.id.overlay_toggle_button)
        statusText = view.findViewById(R.id.text_overlay_status)
        countdownGroup = view.findViewById(R.id.layout_overlay_countdown)
        leftRow = view.findViewById(R.id.row_overlay_left)
        rightRow = view.findViewById(R.id.row_overlay_right)
        leftIcon = view.findViewById(R.id.icon_overlay_left)
        rightIcon = view.findViewById(R.id.icon_overlay_right)
        leftLabel = view.findViewById(R.id.text_overlay_left)
        rightLabel = view.findViewById(R.id.text_overlay_right)
        secondsText = view.findViewById(R.id.text_overlay_seconds)
        directionGroup = view.findViewById(R.id.group_overlay_direction)
        arrowIcon = view.findViewById(R.id.icon_overlay_arrow)
        directionText = view.findViewById(R.id.text_overlay_direction)
        dividerView = view.findViewById(R.id.overlay_divider)
        val prefs = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val x = prefs.getInt("traffic_light_overlay_x", 48)
        val y = prefs.getInt("traffic_light_overlay_y", 120)
        val params = WindowManager.LayoutParams(-2, -2, 2032, 776, -3).apply {
            gravity = 8388659
            this.x = x
            this.y = y
        }
        ForceLandscape.applyToWindow(context, params)
        view.setOnTouchListener(null)
        backgroundView?.setOnTouchListener(OverlayTouchListener(2, this))
        toggleButton?.setOnClickListener(ButtonClickListener2(14, this))
        val attaches = arrayOf(toggleButton)
        this.scheduler.register(attaches)
        try {
            windowManager.addView(view, params)
            rootView = view
            layoutParams = params
            attached = true
            // The stored percent maps linearly onto 1..2; for example 50 gives 1.5.
            val initialScale = 1f + (TrafficLightResources.getScalePercent(context).coerceIn(0, 100) / 100f) * 1f
            updateScale(initialScale, false)
            // The default of 100 gives a fully opaque background.
            val alpha = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt("traffic_light_overlay_alpha_percent", 100).coerceIn(20, 100).coerceIn(20, 100) / 100f
            setBackgroundAlpha(alpha)
            // Posted so it runs after the first layout pass of the newly added window.
            view.post(ActionTask(this, 2))
            Log.i("TrafficLightOverlay", "overlay attached at $x,$y")
            return true
        } catch (error: Throwable) {
            this.scheduler.clear()
            LogHelper.logError("overlay attach failed: ", error.message, "TrafficLightOverlay")
            return false
        }
    }

    /**
     * The icon depends on direction and state. Text colour follows the state: 0, 3 and 4 are
     * muted, 1 uses the suffix colour, and anything else is active. Purely numeric text such as
     * "12" gets the countdown size. Any other text, such as "--", gets the status size.
     */
    fun bindRow(icon: ImageView?, label: TextView?, direction: Int, phase: TrafficLightPhase) {
        val state = phase.displayState
        icon?.setImageResource(TrafficLightResources.iconRes(direction, state))
        val text = phase.displayText
        label?.setText(text)
        label?.setTextColor(context.getColor(when (state) {
            0, 3, 4 -> R.color.traffic_light_text_muted
            1 -> R.color.traffic_light_text_countdown_suffix
            else -> R.color.traffic_light_text_countdown_active
        }))
        val countdown = text.toLongOrNull() != null
        val textSize = context.resources.getDimension(if (countdown) R.dimen.traffic_light_overlay_countdown_text_size else R.dimen.traffic_light_overlay_status_text_size)
        // getDimension already returns pixels, so the size is passed with unit 0 rather than as
        // sp.
        label?.setTextSize(0, textSize)
    }

    // 把窗口位置夹回屏幕内
    fun clampToScreen() {
        // Only calls updateViewLayout when clamping actually moved the window; a failure is logged
        // and the new x,y stay in params.
        val root = rootView ?: return
        val params = layoutParams ?: return
        if (attached && root.isAttachedToWindow) {
            val cx = clampX(root, params.x)
            val cy = clampY(root, params.y)
            if (cx == params.x && cy == params.y) return
            params.x = cx
            params.y = cy
            val updated = runCatching {
                windowManager.updateViewLayout(root, params)
            }
            val error = updated.exceptionOrNull()
            if (error != null) LogHelper.logError("clampToScreen: ", error.message, "TrafficLightOverlay")
        }
    }

    /**
     * The width is taken first from an explicit params width (WRAP_CONTENT is negative, so this
     * applies only after scaleWindow has set a size). Next comes the measured content width times
     * scale, then the view's laid-out or measured width. For example, on a 1920-wide screen with a
     * 300-wide window, x = 1700 becomes 1620. A window wider than the screen pins x to 0.
     */
    fun clampX(view: View, x: Int): Int {
        val screenW = LanguageManager.getScreenSize(context).first
        val paramsW = layoutParams?.width ?: 0
        val viewW = if (layoutParams != null && paramsW > 0) {
            paramsW
        } else {
            val content = contentView
            val contentW = if (content != null) measureView(content).first else 0
            if (content != null && contentW > 0) {
                (contentW * scale).roundToInt().coerceAtLeast(1)
            } else {
                view.width.takeIf { it > 0 } ?: run { view.measure(0, 0); view.measuredWidth.coerceAtLeast(1) }
            }
        }
        return x.coerceIn(0, (screenW - viewW).coerceAtLeast(0))
    }

    /**
     * Same fallback order as clampX, applied to height and the screen's height.
     */
    fun clampY(view: View, y: Int): Int {
        val screenH = LanguageManager.getScreenSize(context).second
        val paramsH = layoutParams?.height ?: 0
        val viewH = if (layoutParams != null && paramsH > 0) {
            paramsH
        } else {
            val content = contentView
            val contentH = if (content != null) measureView(content).second else 0
            if (content != null && contentH > 0) {
                (contentH * scale).roundToInt().coerceAtLeast(1)
            } else {
                view.height.takeIf { it > 0 } ?: run { view.measure(0, 0); view.measuredHeight.coerceAtLeast(1) }
            }
        }
        return y.coerceIn(0, (screenH - viewH).coerceAtLeast(0))
    }

    /**
     * Pending refreshes are removed before the view leaves the window. Errors from removeView are
     * swallowed so the state is still fully reset, leaving attach free to inflate a fresh view.
     * Does nothing if never attached.
     */
    fun detach() {
        val root = rootView ?: return
        root.removeCallbacks(refreshTask)
        this.scheduler.clear()
        hidden = false
        lastState = ""
        scaling = false
        retryCount = 0
        try {
            windowManager.removeView(root)
        } catch (ignored: Throwable) {
        }
        rootView = null
        contentView = null
        backgroundView = null
        scale = 1f
        statusText = null
        countdownGroup = null
        leftRow = null
        rightRow = null
        leftIcon = null
        rightIcon = null
        leftLabel = null
        rightLabel = null
        secondsText = null
        directionGroup = null
        arrowIcon = null
        directionText = null
        dividerView = null
        toggleButton = null
        layoutParams = null
        lastInfo = null
        attached = false
    }

    /**
     * Sizes the window to the content's unscaled measured size times factor, rounded up; for
     * example 200x80 at 2 gives 400x160. An unchanged size ends the retry chain. After a real
     * change outside scaling, refreshTask is reposted at most twice in a row and an ActionTask of
     * kind 0 is posted.
     */
    fun scaleWindow(factor: Float) {
        val root = rootView ?: return
        val params = layoutParams ?: return
        val content = contentView ?: return
        if (attached && root.isAttachedToWindow) {
            val (naturalW, naturalH) = measureView(content)
            val refresh = refreshTask
            if (naturalW > 0 && naturalH > 0) {
                val newW = ceil(naturalW * factor).toInt().coerceAtLeast(1)
                val newH = ceil(naturalH * factor).toInt().coerceAtLeast(1)
                if (params.width == newW && params.height == newH) {
                    retryCount = 0
                    return
                }
                params.width = newW
                params.height = newH
                val updated = runCatching {
                    windowManager.updateViewLayout(root, params)
                }
                val error = updated.exceptionOrNull()
                if (error != null) {
                    LogHelper.logError("scale window failed: ", error.message, "TrafficLightOverlay")
                }
                if (!scaling && retryCount < 2) {
                    retryCount++
                    root.post(refresh)
                } else {
                    retryCount = 0
                }
                if (!scaling) {
                    root.post(ActionTask(this, 0))
                }
                return
            }
            // A zero measurement, for example before the first layout, is retried up to 8 times
            // while the root is visible and attached.
            if (retryCount < 8 && root.visibility == View.VISIBLE && root.isAttachedToWindow) {
                retryCount++
                root.post(refresh)
            }
        }
    }

    /**
     * hidden always mirrors !touchable, and the root is GONE while untouchable. The window flag is
     * rewritten only when it differs from the requested state, avoiding needless updateViewLayout
     * calls.
     */
    fun setTouchable(touchable: Boolean) {
        val flags = !touchable
        hidden = flags
        rootView?.setVisibility(if (touchable) View.VISIBLE else View.GONE)
        if (touchable) backgroundView?.setVisibility(View.VISIBLE)
        val root = rootView ?: return
        val params = layoutParams ?: return
        // 16 即 FLAG_NOT_TOUCHABLE
        if (attached && root.isAttachedToWindow && flags != (params.flags and 16 != 0)) {
            params.flags = if (flags) params.flags or 16 else params.flags and 16.inv()
            val updated = runCatching {
                windowManager.updateViewLayout(root, params)
            }
            val error = updated.exceptionOrNull()
            if (error != null) {
                LogHelper.logError("overlay touch flag: ", error.message, "TrafficLightOverlay")
            }
        }
    }

    /**
     * When GearResult.isBlocked reports true, the card is hidden and made untouchable and no text
     * is set. Otherwise it shows one status string chosen by state, with the countdown, rows,
     * direction and divider all gone. The fade begin/end pair runs when the card was hidden or was
     * not already in status-only mode.
     */
    fun showState(state: DisplayStatus) {
        val ctx = context
        val isPlaying = GearResult.isBlocked(ctx)
        if (isPlaying) {
            if (scaling) {
                scaling = false
            }
            backgroundView?.setVisibility(View.GONE)
            statusText?.setVisibility(View.GONE)
            countdownGroup?.setVisibility(View.GONE)
            setTouchable(false)
            return
        }
        val wasHidden = hidden
        val isStatusOnly = statusText?.visibility == View.VISIBLE && countdownGroup?.visibility != View.VISIBLE
        setTouchable(true)
        backgroundView?.setVisibility(View.VISIBLE)
        if (wasHidden || !isStatusOnly) {
            this.scheduler.begin()
            this.scheduler.end()
        }
        statusText?.setVisibility(View.VISIBLE)
        statusText?.setText(ctx.getString(when (state) {
            DisplayStatus.LOADING -> R.string.traffic_light_status_loading
            DisplayStatus.BLE_OFF -> R.string.traffic_light_status_keep_screen_on
            DisplayStatus.NO_BIND -> R.string.traffic_light_status_first_hint
            DisplayStatus.NO_DATA -> R.string.traffic_light_status_loading
            DisplayStatus.DATA_STALE -> R.string.traffic_light_status_disconnected
            DisplayStatus.INVALID -> R.string.traffic_light_status_unavailable
            DisplayStatus.NONE, DisplayStatus.WAITING_GPS, DisplayStatus.GPS_MATCH -> R.string.traffic_light_status_loading
            DisplayStatus.NO_NETWORK -> R.string.traffic_light_status_disconnected
            DisplayStatus.SDK_ERROR -> R.string.traffic_light_status_unavailable
        }))
        countdownGroup?.setVisibility(View.GONE)
        leftRow?.setVisibility(View.GONE)
        rightRow?.setVisibility(View.GONE)
        directionGroup?.setVisibility(View.GONE)
        dividerView?.setVisibility(View.GONE)
        // Relayout only on entering status mode, so repeated status updates do not force one each
        // time.
        if (lastState != "idle") {
            lastState = "idle"
            contentView?.requestLayout()
        }
        scheduleRefresh()
    }

    /**
     * Removing before posting collapses bursts of requests into one pending refresh.
     */
    fun scheduleRefresh() {
        if (scaling) return
        val root = rootView ?: return
        if (!attached) return
        val refresh = refreshTask
        root.removeCallbacks(refresh)
        root.post(refresh)
    }

    /**
     * Ignored until attached. A not-ready info falls back to showState with its state, and one
     * with no left or right phase falls back to NO_DATA. The last info is kept in lastInfo.
     */
    fun showInfo(info: DeviceInfo) {
        if (!attached) return
        lastInfo = info
        if (!info.isReady) {
            showState(info.state)
            return
        }
        val wasHidden = hidden
        setTouchable(true)
        if (wasHidden) {
            this.scheduler.begin()
            this.scheduler.end()
        }
        statusText?.setVisibility(View.GONE)
        countdownGroup?.setVisibility(View.VISIBLE)
        secondsText?.text = context.getString(R.string.traffic_light_overlay_seconds, info.remainingSeconds)
        val heading = info.heading
        // A negative heading means no direction; the group is hidden.
        if (heading < 0) {
            directionGroup?.setVisibility(View.GONE)
        } else {
            // Normalises any heading into 0..359; for example -30 becomes 330.
            val deg = (heading % 360 + 360) % 360
            directionGroup?.setVisibility(View.VISIBLE)
            // Adding 22 and dividing by 45 picks one of 8 sectors centred on multiples of 45. For
            // example 100 gives 122/45 = 2, and 350 gives 372/45 = 8, which wraps to 0.
            directionText?.text = context.getString(TrafficLightResources.dirStrings[(((deg % 360 + 360) % 360 + 22) / 45 % 8)])
            arrowIcon?.rotation = deg.toFloat()
        }
        var hasLeft = false
        var hasRight = false
        // Only flowDir 1 (left) and 2 (right) are shown. If several phases share a direction, the
        // last one wins.
        for (phase in info.phases) {
            if (phase.flowDir == 1 || phase.flowDir == 2) {
                when (phase.flowDir) {
                    1 -> {
                        hasLeft = true
                        leftRow?.setVisibility(View.VISIBLE)
                        bindRow(leftIcon, leftLabel, 1, phase)
                    }
                    2 -> {
                        hasRight = true
                        rightRow?.setVisibility(View.VISIBLE)
                        bindRow(rightIcon, rightLabel, 2, phase)
                    }
                }
            }
        }
        if (!hasLeft && !hasRight) {
            showState(DisplayStatus.NO_DATA)
            return
        }
        if (!hasLeft) {
            leftRow?.setVisibility(View.GONE)
        }
        if (!hasRight) {
            rightRow?.setVisibility(View.GONE)
        }
        dividerView?.setVisibility(if (hasLeft && hasRight) View.VISIBLE else View.GONE)
        // Encodes left, right and heading presence as digits; for example "101" means left row
        // plus direction. A different layout shape from the last one, or a return from hidden,
        // triggers a relayout.
        val nextState = "" + (if (hasLeft) 1 else 0) + (if (hasRight) 1 else 0) + (if (heading >= 0) 1 else 0)
        val changed = nextState != lastState
        lastState = nextState
        if (changed || wasHidden) {
            contentView?.requestLayout()
        }
        scheduleRefresh()
    }

    companion object {
        @JvmStatic
        fun measureView(view: View): Pair<Int, Int> {
            val spec = View.MeasureSpec.makeMeasureSpec(0, 0)
            view.measure(spec, spec)
            return Pair(view.measuredWidth, view.measuredHeight)
        }
    }

    /** Drops a second toggle click within 500 ms (ButtonClickListener2 kind 14). */
    val clickGuard = app.lyrics.LyricOverlay.ClickGuard()
}
