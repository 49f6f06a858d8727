/*
 * Drives a compact control block inside a navigation bar: it keeps power, wind level, wind
 * direction, two temperatures and several on/off flags in plain fields, then paints them onto
 * views looked up from the given layout. Callers set the fields and call refreshFields with one
 * flag per changed part; refreshAll repaints theme colours and control alpha. Most painters skip
 * work when a cached value already matches: view tags, the last* fields or lastColors. setVisible
 * records wantsActive; onConnectionChanged attaches or detaches stateListener through
 * NavBarAcBridge, and refreshConnection decides poweredByApp or resets. While power is on, a 33 ms
 * main-looper loop rotates the power button at a speed set by the wind level.
 */
package app.boot

import androidx.core.widget.ImageViewCompat
import androidx.core.content.ContextCompat
import androidx.appcompat.content.res.AppCompatResources
import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.launcher.ui.AnimationInterpolators
import app.launcher.ui.HubSection
import app.launcher.ui.ToastHelper
import app.savedstate.HostActivity
import app.settings.PanelController
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcStateApply
import com.fenvevia.qiangu.launcher.ac.nav.NavBarAcWindMode

/**
 * Every view field is a findViewById on navView, so the layout must contain all of those ids. The
 * rotation loop posts to the main looper through mainHandler, so it runs on the same thread as the
 * view updates.
 */
class NavBarAcView(val context: Context, navView: View) {

    /**
     * Gates the rotation loop, the status string, segment lighting and the power icon; while false
     * no segment is lit.
     */
    var powerOn = false
    /**
     * Segment lighting clamps this to 0..7. The spin speed uses 1..7, and any value below 1 spins
     * at level 1.
     */
    var windLevel = 0
    /**
     * Read only when choosing the wind icon through NavBarAcWindMode.
     */
    var windDirection = 0
    var modeActive = false
    /**
     * Starts true and returns to true in resetState. When true, the toggle shows the auto icon
     * with the base tint; when false, it uses the active tint.
     */
    var autoMode = true
    var titleTextActive = false
    /**
     * button1Active through button4Active choose active or base tint for windButton1 through
     * windButton4 in updateWindButtons.
     */
    var button1Active = false
    var button2Active = false
    var button3Active = false
    var button4Active = false
    /**
     * remoteMode and localControlAvailable are recomputed together by updateRemoteFlags, which
     * never leaves both true.
     */
    var remoteMode = false
    var localControlAvailable = false
    val powerButton = navView.findViewById<ImageButton>(R.id.acPower)
    /**
     * spinning, spinPaused and spinDisabled are checked at the top of every spin step; any of them
     * stopping the loop means no further post.
     */
    var spinning = false
    var spinPaused = false
    /**
     * Uptime of the last spin step; 0 means no previous frame, so the next step assumes 33 ms.
     */
    var lastSpinTime = 0L
    var spinDisabled = false
    /**
     * The level 1..7 the current rotation runs at, or -1 when stopped; startSpin compares it to
     * skip a restart.
     */
    var spinTarget = -1
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can cancel the pending step before a new chain
     * starts.
     */
    val spinRunnable = Runnable { spinStep() }
    /**
     * Raw temperatures; anything NavBarAcStateApply.isValidTemp rejects, including the initial -1,
     * is shown as "--".
     */
    var leftTemp = -1
    var rightTemp = -1
    /**
     * The label last written to each temperature view. It is compared as a string so an unchanged
     * value neither rewrites the text nor pulses.
     */
    var leftTempLabel: CharSequence = ""
    var rightTempLabel: CharSequence = ""
    /**
     * String resource currently in statusText; a change of it is what triggers the pulse in
     * refreshFields.
     */
    var lastStatusRes = 0
    val statusText = navView.findViewById<TextView>(R.id.acControlTitle)
    val leftTempText = navView.findViewById<TextView>(R.id.tempLeft)
    val rightTempText = navView.findViewById<TextView>(R.id.tempRight)
    val windIcon = navView.findViewById<ImageView>(R.id.acAirIcon)
    val bottomView = navView.findViewById<View>(R.id.acPowerContainer)
    val expandView = navView.findViewById<View>(R.id.acPowerPlaceholder)
    val powerButton1 = navView.findViewById<ImageButton>(R.id.acMode)
    val actionButton1 = navView.findViewById<ImageButton>(R.id.acAction1)
    val actionButton2 = navView.findViewById<ImageButton>(R.id.acAction2)
    val actionButton3 = navView.findViewById<ImageButton>(R.id.acAction3)
    val actionButton4 = navView.findViewById<ImageButton>(R.id.acAction4)
    val actionButton5 = navView.findViewById<ImageButton>(R.id.acAction5)
    val actionButton6 = navView.findViewById<ImageButton>(R.id.acAction6)
    val modeToggleButton = navView.findViewById<ImageButton>(R.id.acModeToggle)
    val windButton1 = navView.findViewById<ImageButton>(R.id.acWind1)
    val windButton2 = navView.findViewById<ImageButton>(R.id.acWind2)
    val windButton3 = navView.findViewById<ImageButton>(R.id.acWind3)
    val windButton4 = navView.findViewById<ImageButton>(R.id.acWind4)
    val titleText = navView.findViewById<TextView>(R.id.acTitle)
    val backgroundView = navView.findViewById<View>(R.id.navSwitch)
    /**
     * Seven segments, index 0..6; a fan level n lights indices below n.
     */
    val segmentViews = navView.let {
        listOf(
            it.findViewById<View>(R.id.seg1),
            it.findViewById<View>(R.id.seg2),
            it.findViewById<View>(R.id.seg3),
            it.findViewById<View>(R.id.seg4),
            it.findViewById<View>(R.id.seg5),
            it.findViewById<View>(R.id.seg6),
            it.findViewById<View>(R.id.seg7)
        )
    }
    /**
     * The segment level lit while power is on and wind is above 0, else -1; refreshAll uses it to
     * repaint the segments after a theme change.
     */
    var lastFanLevel = -1
    /**
     * lastTextColor, lastSecondaryColor, lastPrimaryColor and lastAccentColor are the theme
     * colours of the last refreshAll; 0 means not yet read. The primary and accent values also
     * colour the segments.
     */
    var lastTextColor = 0
    var lastSecondaryColor = 0
    var lastPrimaryColor = 0
    var lastAccentColor = 0
    /**
     * lastDrawableRes and lastNightMode let updateWindIcon skip a reload; setting lastDrawableRes
     * to 0 forces the next one.
     */
    var lastDrawableRes = 0
    var lastNightMode = false
    /**
     * Configuration contexts for each surface mode, each built once on first use and then reused.
     */
    var nightContext: Context? = null
    var dayContext: Context? = null
    /**
     * Loaded wind icons keyed by resource id and surface mode, so a theme switch back and forth
     * does not reload them.
     */
    val drawableCache = SparseArray<Drawable>(16)
    /**
     * Colour last applied to each segment; a 0 entry forces that segment to repaint.
     */
    val lastColors = IntArray(7)
    /**
     * Handed to NavBarAcBridge on attach and on removal; the same instance is used for both.
     */
    val stateListener = TopHubTile(this)
    /**
     * True only between an attachListener call and the matching unregisterListener.
     */
    var registered = false
    /**
     * Mirrors the last setVisible argument; onConnectionChanged attaches the listener only while
     * this is true.
     */
    var wantsActive = false
    /**
     * Connection state as last seen by init, onConnectionChanged or runWhenConnected;
     * onConnectionChanged acts only on a change of it.
     */
    var connected = false
    /**
     * Becomes true in refreshConnection once the bridge reports acDataReady while connected, and
     * false on every reset path. Controls are drawn at full alpha only while it is true.
     */
    var poweredByApp = false

    // The nav-bar overlay's names for the same views and state (used when it tears the block down).
    val acButton: ImageButton get() = powerButton1
    val fanButton: ImageView get() = windIcon
    val windLevelButton: View get() = expandView
    val leftTempDownButton: ImageButton get() = actionButton1
    val leftTempUpButton: ImageButton get() = actionButton2
    val rightTempDownButton: ImageButton get() = actionButton3
    val rightTempUpButton: ImageButton get() = actionButton4
    val windDownButton: ImageButton get() = actionButton5
    val windUpButton: ImageButton get() = actionButton6
    val circulationButton: ImageButton get() = modeToggleButton
    val frontDefrostButton: ImageButton get() = windButton1
    val rearDefrostButton: ImageButton get() = windButton2
    val modeButton: ImageButton get() = windButton3
    val autoButton: ImageButton get() = windButton4
    val syncButton: TextView get() = titleText
    val leftSeatButton: TextView get() = leftTempText
    val rightSeatButton: TextView get() = rightTempText
    /** The view that holds the loading animation under the acLoading tag. */
    val fanIcon: View get() = backgroundView
    val climateListener: AcStateListener get() = stateListener
    /**
     * Setting this writes registered directly; it neither attaches nor removes stateListener.
     */
    var climateListenerRegistered: Boolean
        get() = registered
        set(value) { registered = value }
    val handler: Handler get() = mainHandler
    /**
     * Holds the uptime of the last spin step, not a duration. Writing 0 makes the next step
     * advance by the default 33 ms.
     */
    var spinElapsedMs: Long
        get() = lastSpinTime
        set(value) { lastSpinTime = value }

    /**
     * Each of the eighteen views gets its own ToolbarClickListener, indexed 0..17 in this order.
     * The listener is not attached here, since registered stays false until setVisible or
     * onConnectionChanged attaches it.
     */
    init {
        powerButton1.setOnClickListener(ToolbarClickListener(this, 0))
        powerButton.setOnClickListener(ToolbarClickListener(this, 1))
        windIcon.setOnClickListener(ToolbarClickListener(this, 2))
        expandView.setOnClickListener(ToolbarClickListener(this, 3))
        actionButton1.setOnClickListener(ToolbarClickListener(this, 4))
        actionButton2.setOnClickListener(ToolbarClickListener(this, 5))
        actionButton3.setOnClickListener(ToolbarClickListener(this, 6))
        actionButton4.setOnClickListener(ToolbarClickListener(this, 7))
        actionButton5.setOnClickListener(ToolbarClickListener(this, 8))
        actionButton6.setOnClickListener(ToolbarClickListener(this, 9))
        modeToggleButton.setOnClickListener(ToolbarClickListener(this, 10))
        windButton1.setOnClickListener(ToolbarClickListener(this, 11))
        windButton2.setOnClickListener(ToolbarClickListener(this, 12))
        windButton3.setOnClickListener(ToolbarClickListener(this, 13))
        windButton4.setOnClickListener(ToolbarClickListener(this, 14))
        titleText.setOnClickListener(ToolbarClickListener(this, 15))
        leftTempText.setOnClickListener(ToolbarClickListener(this, 16))
        rightTempText.setOnClickListener(ToolbarClickListener(this, 17))
        connected = NavBarSupport.isNavConnected(context)
        registered = false
        if (connected) {
            refreshState()
            refreshConnection()
        } else {
            poweredByApp = false
            resetState()
        }
    }

    /**
     * The early return keeps removeStateListener to one call per attach. The loading animation
     * stored under acLoading on backgroundView is either a Runnable posted to that view or an
     * ObjectAnimator. Either is cancelled and the tag cleared, so refreshAll may again reset the
     * view's alpha.
     */
    fun unregisterListener() {
        if (!registered) return
        registered = false
        stopSpin()
        val bg = backgroundView
        when (val anim = bg.getTag(R.id.acLoading)) {
            is Runnable -> {
                bg.removeCallbacks(anim)
                bg.setTag(R.id.acLoading, null)
            }

            is ObjectAnimator -> {
                anim.cancel()
                bg.setTag(R.id.acLoading, null)
            }
        }
        NavBarAcBridge.removeStateListener(stateListener)
    }

    /**
     * Puts every state field back to its default and shows placeholders. leftTemp and rightTemp
     * are left as they are. The labels are stored as the formatted "--", so a later refreshFields
     * with an invalid temperature matches and does not pulse. The status is recorded as the no-car
     * string, so a power refresh with power off does not pulse it again. The forced refreshAll
     * repaints every colour and drops the controls to 0.45 alpha.
     */
    fun resetState() {
        stopSpin()
        powerOn = false
        windLevel = 0
        windDirection = 0
        modeActive = false
        autoMode = true
        titleTextActive = false
        button1Active = false
        button2Active = false
        button3Active = false
        button4Active = false
        updateRemoteFlags()
        leftTempLabel = ""
        rightTempLabel = ""
        lastStatusRes = 0
        leftTempText.text = formatTemp("--")
        rightTempText.text = formatTemp("--")
        leftTempLabel = formatTemp("--")
        rightTempLabel = formatTemp("--")
        statusText.setText(R.string.ac_control_no_car)
        lastStatusRes = R.string.ac_control_no_car
        updatePowerButton()
        // With lastFanLevel at -1, the forced refreshAll below repaints the segments at level 0,
        // all inactive.
        lastFanLevel = -1
        updateSegmentColors(0)
        updateBackground()
        refreshAll(force = true)
    }

    /**
     * When disconnected, it resets only if poweredByApp was set, so repeated calls do not reset
     * each time. When connected and data is ready, the first call turns poweredByApp on, resyncs
     * the bridge cache and redraws every field. A later call only checks theme colours. When
     * connected but not ready, it drops back to the reset state if it had been powered.
     */
    fun refreshConnection() {
        if (!connected || !NavBarSupport.isNavConnected(context)) {
            if (poweredByApp) {
                poweredByApp = false
                resetState()
            }
            return
        }
        refreshState()
        if (NavBarAcBridge.acDataReady) {
            val wasPowered = poweredByApp
            poweredByApp = true
            if (!wasPowered) {
                NavBarAcBridge.resyncCachedState()
                refreshFields(
                    power = true, left = true, right = true, wind = true,
                    mode = true, direction = true, auto = true, title = true,
                    button1 = true, button2 = true, button3 = true, button4 = true
                )
                // The unforced refreshAll returns early when no theme colour changed, which would
                // leave the controls at 0.45 alpha. The forced call after refreshState repaints
                // with poweredByApp now true, so alpha becomes 1 when the remote is ready.
                refreshAll(force = false)
                refreshState()
                refreshAll(force = true)
            } else {
                refreshAll(force = false)
            }
        } else {
            if (poweredByApp) {
                poweredByApp = false
                resetState()
            } else {
                refreshAll(force = false)
            }
        }
    }

    /**
     * Uses the active colour while power is on and the text colour otherwise. While the button
     * rotates, the hardware layer is turned back on after the halo is applied.
     */
    fun updatePowerColor() {
        val accent = if (powerOn) ContextCompat.getColor(context, R.color.nav_btn_active) else context.getTextColorOrNone()
        powerButton.applyHalo(accent, forceUnsharp = true)
        if (spinning) enableHardwareLayer()
    }

    fun refreshState() {
        updateRemoteFlags()
        updateBackground()
    }

    /**
     * The button's tag holds the last accent, so an unchanged colour skips the tint and halo work;
     * refreshAll clears the tag to force it.
     */
    fun updateMainButtonColor() {
        val activeColor = ContextCompat.getColor(context, R.color.nav_btn_active)
        val baseColor = context.getTextColorOrNone()
        val accent = if (modeActive) activeColor else baseColor
        if (powerButton1.tag != accent) {
            powerButton1.tag = accent
            val stateList = ColorStateList.valueOf(accent)
            ImageViewCompat.setImageTintList(powerButton1, stateList)
            ImageViewCompat.setImageTintMode(powerButton1, PorterDuff.Mode.SRC_IN)
            powerButton1.setTag(R.id.music_halo_tint_signature, null)
            powerButton1.applyHalo(accent, forceUnsharp = true)
        }
    }

    /**
     * The icon is reloaded only when its resource differs from the tag. Tint, halo and description
     * are reapplied on every call. The colour rule is inverted from the other buttons: auto mode
     * gets the base colour, manual gets the active one.
     */
    fun updateModeButton() {
        val iconRes = if (autoMode) R.drawable.ic_ac_mode_toggle_auto else R.drawable.ic_ac_mode_toggle_manual
        val descRes = if (autoMode) R.string.ac_mode_toggle_auto_desc else R.string.ac_mode_toggle_manual_desc
        if (modeToggleButton.tag != iconRes) {
            modeToggleButton.tag = iconRes
            modeToggleButton.setImageResource(iconRes)
            modeToggleButton.setTag(R.id.music_halo_tint_signature, null)
        }
        modeToggleButton.contentDescription = context.getString(descRes)
        val activeColor = ContextCompat.getColor(context, R.color.nav_btn_active)
        val baseColor = context.getTextColorOrNone()
        val accent = if (autoMode) baseColor else activeColor
        val stateList = ColorStateList.valueOf(accent)
        ImageViewCompat.setImageTintList(modeToggleButton, stateList)
        ImageViewCompat.setImageTintMode(modeToggleButton, PorterDuff.Mode.SRC_IN)
        modeToggleButton.setTag(R.id.music_halo_tint_signature, null)
        modeToggleButton.applyHalo(accent, forceUnsharp = true)
    }

    /**
     * Each flag selects one part to redraw from the current fields. Example: leftTemp 22 with left
     * set formats "22" plus the sign; if leftTempLabel already reads the same, nothing is written
     * or pulsed.
     */
    fun refreshFields(
        power: Boolean, left: Boolean, right: Boolean, wind: Boolean,
        mode: Boolean, direction: Boolean, auto: Boolean, title: Boolean,
        button1: Boolean, button2: Boolean, button3: Boolean, button4: Boolean
    ) {
        if (power) {
            updatePowerButton()
            val statusRes = if (powerOn) R.string.ac_temperature_selection else R.string.ac_control_no_car
            if (lastStatusRes != statusRes) {
                lastStatusRes = statusRes
                statusText.setText(statusRes)
                AnimationInterpolators.pulse(statusText)
            }
        }
        // startSpin also covers power off, where it stops the rotation.
        if (power || wind) startSpin()
        if (left) {
            val formatted = if (!NavBarAcStateApply.isValidTemp(leftTemp)) formatTemp("--") else formatTemp(leftTemp.toString())
            if (leftTempLabel.toString() != formatted.toString()) {
                leftTempLabel = formatted
                leftTempText.text = formatted
                AnimationInterpolators.pulse(leftTempText)
            }
        }
        if (right) {
            val formatted = if (!NavBarAcStateApply.isValidTemp(rightTemp)) formatTemp("--") else formatTemp(rightTemp.toString())
            if (rightTempLabel.toString() != formatted.toString()) {
                rightTempLabel = formatted
                rightTempText.text = formatted
                AnimationInterpolators.pulse(rightTempText)
            }
        }
        if (mode) updateMainButtonColor()
        if (auto) updateModeButton()
        if (title) updateTitleColor()
        // Any button flag or power repaints all four wind buttons; applyTint skips those whose
        // colour is unchanged.
        if (button1 || button2 || button3 || button4 || power) updateWindButtons()
        if (wind || power) {
            var level = 0
            // Level 0 lights no segment. lastFanLevel holds the lit level while the wind runs and
            // is -1 otherwise.
            if (powerOn && windLevel > 0) {
                // Example: windLevel 3 lights segments 0..2; windLevel 9 is clamped to 7 and
                // lights all seven.
                level = windLevel.coerceIn(0, 7)
                lastFanLevel = level
            } else {
                lastFanLevel = -1
            }
            updateSegmentColors(level)
        }
        if (wind) AnimationInterpolators.pulse(windIcon)
        // The icon depends on power, level and direction, so a change in any of them reloads it.
        if (direction || wind || power) updateWindIcon()
    }

    /**
     * remoteMode is true only when connected with bridge data ready. localControlAvailable is true
     * only when not remote and either forceLocalControl is set or the nav is connected, which
     * covers connected with data not yet ready.
     */
    fun updateRemoteFlags() {
        remoteMode = isRemoteReady()
        localControlAvailable =
            if (remoteMode) false else NavBarSupport.forceLocalControl || NavBarSupport.isNavConnected(context)
    }

    /**
     * There are three outcomes. Remote gives the control colour, the screen description and not
     * activated. Local only gives the control colour, the no-remote description and activated.
     * Neither gives the plain colour and the setup description. A new oval drawable is built on
     * every call.
     */
    fun updateBackground() {
        val useLocal = remoteMode || localControlAvailable
        val colorRes = if (useLocal) R.color.nav_switch_bg_ctrl else R.color.nav_switch_bg
        val desc = if (remoteMode) R.string.ac_control_screen_desc else
            if (localControlAvailable) R.string.ac_control_no_remote_desc else R.string.ac_control_setup_desc
        val localColor = ContextCompat.getColor(context, colorRes)
        val background = GradientDrawable()
        background.shape = GradientDrawable.OVAL
        background.setColor(localColor)
        backgroundView.background = background
        backgroundView.contentDescription = context.getString(desc)
        backgroundView.isActivated = localControlAvailable && !remoteMode
    }

    /**
     * The tag holds the current icon resource, so setImageResource runs only on a change; the
     * colour is refreshed every time.
     */
    fun updatePowerButton() {
        val drawableRes = if (powerOn) R.drawable.ic_ac_expand_down else R.drawable.ic_ac_power_off
        if (powerButton.tag != drawableRes) {
            powerButton.tag = drawableRes
            powerButton.setImageResource(drawableRes)
            powerButton.setTag(R.id.music_halo_tint_signature, null)
        }
        updatePowerColor()
    }

    /**
     * Checks first, so repeated calls from the spin path do not reset the layer.
     */
    fun enableHardwareLayer() {
        if (powerButton.layerType != View.LAYER_TYPE_HARDWARE) {
            powerButton.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    /**
     * Example: windLevel 0 spins at level 1 and windLevel 9 at level 7. If already spinning at
     * that level, it only resumes a paused loop. Otherwise it records the new target and runs one
     * step at once. While spinDisabled is set, it can only stop the rotation, and only when power
     * is off.
     */
    fun startSpin() {
        if (spinDisabled) {
            if (!powerOn) stopSpin()
            return
        }
        if (!powerOn) {
            stopSpin()
            return
        }
        val level = if (windLevel < 1) 1 else windLevel.coerceIn(1, 7)
        if (spinning && spinTarget == level) {
            if (spinPaused) {
                spinPaused = false
                enableHardwareLayer()
                scheduleSpin()
            }
            return
        }
        spinning = true
        spinPaused = false
        spinTarget = level
        enableHardwareLayer()
        scheduleSpin()
    }

    /**
     * Cancels the pending step, returns the button to 0 degrees, drops the hardware layer and
     * recolours it. lastSpinTime 0 makes the next start use the default frame.
     */
    fun stopSpin() {
        spinning = false
        spinPaused = false
        lastSpinTime = 0L
        mainHandler.removeCallbacks(spinRunnable)
        spinTarget = -1
        powerButton.rotation = 0f
        powerButton.setLayerType(View.LAYER_TYPE_NONE, null)
        powerButton.setTag(R.id.music_halo_tint_signature, null)
        updatePowerColor()
    }

    fun isRemoteReady(): Boolean {
        if (!NavBarSupport.isNavConnected(context)) return false
        return NavBarAcBridge.acDataReady
    }

    /**
     * Removing the pending step first keeps a single chain of posted steps, since spinStep posts
     * the next one itself.
     */
    fun scheduleSpin() {
        if (!spinning || spinPaused || spinDisabled) return
        mainHandler.removeCallbacks(spinRunnable)
        spinStep()
    }

    /**
     * Example: speed 1 gives 3750 ms per turn, speed 4 gives 3750 − 3/6·2500 = 2500 ms, and speed
     * 7 gives 1250 ms. A 33 ms frame at 2500 ms adds 33/2500·360 ≈ 4.75 degrees. The next step is
     * posted 33 ms later while the loop is still allowed.
     */
    fun spinStep() {
        if (!spinning || spinPaused || spinDisabled) return
        if (!powerOn) {
            stopSpin()
            return
        }
        val level = spinTarget.takeIf { it >= 1 } ?: if (windLevel < 1) 1 else windLevel.coerceIn(1, 7)
        val speed = level.coerceIn(1, 7)
        // Full turn takes 3.75 s at the lowest level and 1.25 s at the highest
        val durationMs = (3750L - (speed - 1).toFloat() / 6 * 2500L).toLong()
            .coerceIn(1250L, 3750L).toFloat().coerceAtLeast(1f)
        val now = SystemClock.uptimeMillis()
        val previous = lastSpinTime
        lastSpinTime = now
        // The first frame counts as 33 ms. After a stall, the gap is capped at 132 ms, so one step
        // turns the icon at most four frames' worth.
        val delta = if (previous <= 0L) 33L else (now - previous).coerceIn(1L, 132L)
        val degrees = delta / durationMs * 360f
        val rotation = powerButton.rotation + degrees
        powerButton.rotation = if (rotation >= 360f) rotation % 360f else rotation
        if (spinning && !spinPaused && !spinDisabled) {
            mainHandler.postDelayed(spinRunnable, 33L)
        }
    }

    /**
     * Colours come from the theme values cached by refreshAll, falling back to resources while
     * those are still 0. Example: level 3 paints indices 0..2 active and 3..6 inactive. Segments
     * already holding their colour are skipped. The background is mutated before recolouring so
     * other drawables sharing its state keep their colour. A rectangle is created when the view
     * has no GradientDrawable.
     */
    fun updateSegmentColors(level: Int) {
        val activeColor = if (lastPrimaryColor != 0) lastPrimaryColor
        else context.getColor(R.color.nav_segment_active)
        val inactiveColor = if (lastAccentColor != 0) lastAccentColor
        else context.getColor(R.color.nav_btn_inactive)
        segmentViews.forEachIndexed { index, view ->
            val color = if (index < level) activeColor else inactiveColor
            if (lastColors[index] == color) return@forEachIndexed
            lastColors[index] = color
            val drawable = (view.background as? GradientDrawable)?.mutate() as? GradientDrawable
                ?: GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                }
            drawable.setColor(color)
            view.background = drawable
        }
    }

    /**
     * Skips everything when both the resource and the surface mode match the last call. Otherwise
     * the icon comes from drawableCache or is loaded through a per-mode configuration context
     * built once. A load that returns null is not cached and clears the image. The halo uses one
     * of two fixed colours chosen by isDarkSurface.
     */
    fun updateWindIcon() {
        val drawableRes = NavBarAcWindMode.INSTANCE.drawableRes(powerOn, windLevel, windDirection, 1)
        val nightSurface = context.isDarkSurface()
        if (lastDrawableRes == drawableRes && lastNightMode == nightSurface) return
        lastDrawableRes = drawableRes
        lastNightMode = nightSurface
        // Cache key combines the drawable id with the surface mode
        val cacheKey = (drawableRes shl 1) or if (nightSurface) 1 else 0
        // A resource id n gives key 2n+1 on a dark surface and 2n on a light one, so the two
        // variants of one icon get distinct entries.
        var resolved = drawableCache.get(cacheKey)
        if (resolved == null) {
            val cachedContext =
                if (nightSurface) nightContext
                else dayContext
            val contextForConfig = cachedContext ?: run {
                val config = Configuration(context.resources.configuration)
                // The icon is loaded with the opposite night mode of the surface
                config.uiMode = (if (nightSurface) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES) or
                        (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
                // The configuration gets LanguageManager.setEnglishLocale, and the new context
                // gets initScreenDensity before it is stored for reuse.
                LanguageManager.setEnglishLocale(config)
                context.createConfigurationContext(config).also {
                    it.initScreenDensity()
                    if (nightSurface) {
                        nightContext = it
                    } else {
                        dayContext = it
                    }
                }
            }
            resolved = AppCompatResources.getDrawable(contextForConfig, drawableRes)?.mutate()
            if (resolved != null) {
                drawableCache.put(cacheKey, resolved)
            }
        }
        windIcon.setImageDrawable(resolved)
        val accentColor = if (context.isDarkSurface()) 0xFF222222.toInt() else 0xFFFFFFFF.toInt()
        windIcon.setTag(R.id.music_halo_tint_signature, null)
        windIcon.applyHalo(accentColor, forceUnsharp = false)
    }

    /**
     * Each button tints independently from its own flag; applyTint's tag check skips unchanged
     * buttons.
     */
    fun updateWindButtons() {
        val activeColor = ContextCompat.getColor(context, R.color.nav_btn_active)
        val baseColor = context.getTextColorOrNone()
        val tint1 = if (button1Active) activeColor else baseColor
        windButton1.applyTint(tint1)
        val tint2 = if (button2Active) activeColor else baseColor
        windButton2.applyTint(tint2)
        val tint3 = if (button3Active) activeColor else baseColor
        windButton3.applyTint(tint3)
        val tint4 = if (button4Active) activeColor else baseColor
        windButton4.applyTint(tint4)
    }

    /**
     * The tag caches the last colour; refreshAll clears it to force this repaint after a theme
     * change.
     */
    fun updateTitleColor() {
        val activeColor = ContextCompat.getColor(context, R.color.nav_btn_active)
        val baseColor = context.getTextColorOrNone()
        val accent = if (titleTextActive) activeColor else baseColor
        if (titleText.tag != accent) {
            titleText.tag = accent
            titleText.setTextColor(accent)
            titleText.applyOutline(accent)
            titleText.background = null
        }
    }

    /**
     * Reads four theme colours and returns early unless force is set or one of them differs from
     * the cache. It then clears titleText.tag, powerButton1.tag and lastDrawableRes so those
     * updaters redo their work. Segments are repainted only when forced or while the fan is lit,
     * with lastColors zeroed so all seven repaint. Alpha is 1 only when poweredByApp and the
     * remote is ready, else 0.45. backgroundView keeps its alpha while a loading animation is
     * tagged.
     */
    fun refreshAll(force: Boolean) {
        val textColor = context.getPrimaryTextColor()
        val secondaryColor = if (context.isDarkSurface()) context.getPrimaryTextColor() else 0xFFFFFFFF.toInt()
        val primaryColor = context.getColor(R.color.nav_segment_active)
        val accentColor = context.getColor(R.color.nav_btn_inactive)
        val themeChanged = force || textColor != lastTextColor || secondaryColor != lastSecondaryColor ||
                primaryColor != lastPrimaryColor || accentColor != lastAccentColor
        if (!themeChanged) return
        lastTextColor = textColor
        lastSecondaryColor = secondaryColor
        lastPrimaryColor = primaryColor
        lastAccentColor = accentColor
        val allTinted = arrayOf(leftTempText, rightTempText)
        allTinted.forEach { it.setTextColor(textColor) }
        statusText.setTextColor(secondaryColor)
        applyOutlineToAll(textColor, allTinted)
        statusText.applyOutline(secondaryColor)
        val inactiveTint = ColorStateList.valueOf(secondaryColor)
        listOf(actionButton1, actionButton2, actionButton3, actionButton4, actionButton5, actionButton6).forEach { button ->
            ImageViewCompat.setImageTintList(button, inactiveTint)
            ImageViewCompat.setImageTintMode(button, PorterDuff.Mode.SRC_IN)
            button.applyHalo(secondaryColor, forceUnsharp = true)
        }
        updateModeButton()
        titleText.tag = null
        lastDrawableRes = 0
        lastNightMode = false
        powerButton1.tag = null
        updateTitleColor()
        updateWindIcon()
        updateMainButtonColor()
        updateWindButtons()
        updatePowerColor()
        windIcon.applyHalo(textColor, forceUnsharp = false)
        if (force || lastFanLevel >= 0) {
            lastColors.fill(0)
            updateSegmentColors(if (lastFanLevel >= 0) lastFanLevel else 0)
        }
        val controlAlpha = if (poweredByApp && isRemoteReady()) 1f else 0.45f
        powerButton1.alpha = controlAlpha
        titleText.alpha = controlAlpha
        modeToggleButton.alpha = controlAlpha
        windButton1.alpha = controlAlpha
        windButton2.alpha = controlAlpha
        windButton3.alpha = controlAlpha
        windButton4.alpha = controlAlpha
        powerButton.alpha = controlAlpha
        statusText.alpha = controlAlpha
        if (backgroundView.getTag(R.id.acLoading) == null) {
            backgroundView.alpha = 1f
        }
        leftTempText.alpha = controlAlpha
        rightTempText.alpha = controlAlpha
        actionButton1.alpha = controlAlpha
        actionButton2.alpha = controlAlpha
        actionButton3.alpha = controlAlpha
        actionButton4.alpha = controlAlpha
        actionButton5.alpha = controlAlpha
        actionButton6.alpha = controlAlpha
        bottomView.alpha = controlAlpha
        segmentViews.forEach { it.alpha = controlAlpha }
    }

    /**
     * onConnectionChanged may already have reset when disconnected. The bridge is asked to refresh
     * only when this view is powered and the remote is ready.
     */
    fun onResume() {
        onConnectionChanged()
        if (!connected) {
            poweredByApp = false
            resetState()
            return
        }
        refreshState()
        if (!poweredByApp || !isRemoteReady()) return
        NavBarAcBridge.refreshIfConnected()
    }

    /**
     * Zeroing every cache makes the forced refreshAll repaint all colours, the wind icon and all
     * segments.
     */
    fun resetColors() {
        lastTextColor = 0
        lastSecondaryColor = 0
        lastPrimaryColor = 0
        lastAccentColor = 0
        lastDrawableRes = 0
        lastNightMode = false
        lastColors.fill(0)
        refreshAll(force = true)
    }

    /**
     * wasConnected holds the current connection. On a change to connected, it attaches if wanted
     * and not yet attached. On a change to disconnected, it detaches. With no change while
     * connected, it attaches or detaches to match wantsActive. Disconnection always ends in a
     * reset; otherwise the flags and background are refreshed, and refreshConnection runs only
     * when wantsActive is set.
     */
    fun onConnectionChanged() {
        val ctx = context
        val wasConnected = NavBarSupport.isNavConnected(ctx)
        val listener = stateListener
        if (wasConnected != connected) {
            connected = wasConnected
            if (wasConnected) {
                if (wantsActive && !registered) {
                    registered = true
                    NavBarAcBridge.attachListener(ctx, listener)
                }
            } else {
                unregisterListener()
            }
        } else if (wasConnected && wantsActive && !registered) {
            registered = true
            NavBarAcBridge.attachListener(ctx, listener)
        } else if (wasConnected && !wantsActive && registered) {
            unregisterListener()
        }
        if (!wasConnected) {
            poweredByApp = false
            resetState()
            return
        }
        refreshState()
        if (wantsActive) refreshConnection()
    }

    /**
     * When disconnected, it shows a toast and opens the AdvancedHub panel if mainActivityRef holds
     * a live HostActivity. When connected but data is not ready, it asks the bridge to refresh and
     * shows a toast. Only in the remaining case does the action run. Setting connected here does
     * not change listener registration.
     */
    fun runWhenConnected(action: () -> Any?) {
        val ctx = context
        if (!NavBarSupport.isNavConnected(ctx)) {
            ToastHelper.show(ctx, false, R.string.toast_nav_not_connected)
            val activity = mainActivityRef?.get()?.takeIf {
                !it.isFinishing && !it.isDestroyed
            }
            if (activity is HostActivity) {
                PanelController.openPanel(
                    activity,
                    HubSection.AdvancedHub,
                    null
                )
            }
            return
        }
        connected = true
        if (!isRemoteReady()) {
            NavBarAcBridge.refreshIfConnected()
            ToastHelper.show(ctx, false, R.string.toast_nav_not_ready)
            return
        }
        action.invoke()
    }

    fun setVisible(visible: Boolean) {
        // Recorded before onConnectionChanged, which reads it to decide whether to attach the
        // listener.
        wantsActive = visible
        if (visible) {
            onConnectionChanged()
            if (connected && !registered) {
                registered = true
                NavBarAcBridge.attachListener(context, stateListener)
                if (poweredByApp && isRemoteReady()) {
                    startSpin()
                    NavBarAcBridge.resyncCachedState()
                }
                onResume()
            }
        } else {
            unregisterListener()
        }
    }

    companion object {
        /**
         * If navPending is set from an earlier launch, it clears the flag and goes back instead of
         * launching. Otherwise it starts an explicit activity with NEW_TASK, which a non-activity
         * context needs, scaling up from the anchor's bounds when one is given. navPending is set
         * only after a start succeeds. If the explicit start throws, the package launch intent is
         * tried next; an exception there logs and shows a toast.
         */
        fun openAirConditioner(view: NavBarAcView, anchor: View?) {
            val ctx = view.context
            if (navPending) {
                navPending = false
                SystemNavAction.goBack(ctx)
                return
            }
            val appContext = ctx.applicationContext
            ExternalAppLauncher.prepareLaunch()
            runCatching {
                val intent = Intent().apply {
                    setClassName(
                        "com.fenvevia.airconditioning",
                        "com.fenvevia.airconditioning.mainactivity.FullScreenMainActivity"
                    )
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (anchor != null) {
                    val options = ActivityOptions.makeScaleUpAnimation(
                        anchor,
                        0,
                        0,
                        anchor.width,
                        anchor.height
                    )
                    appContext.startActivity(intent, options.toBundle())
                } else {
                    appContext.startActivity(intent)
                }
                navPending = true
                true
            }.getOrElse { primaryError ->
                Log.w("NavBarAcSettings", "open primary failed", primaryError)
                runCatching {
                    val fallbackIntent = appContext.packageManager
                        .getLaunchIntentForPackage(
                            "com.fenvevia.airconditioning"
                        )?.apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    appContext.startActivity(fallbackIntent)
                    navPending = true
                    true
                }.getOrElse { fallbackError ->
                    Log.w("NavBarAcSettings", "open fallback failed", fallbackError)
                    ToastHelper.show(appContext, false, R.string.toast_ac_open_failed)
                    false
                }
            }
        }

        /**
         * Example: "22" becomes "22" plus the sign, with the span covering index 2 to 3 at 0.72
         * size; "--" works the same way.
         */
        fun formatTemp(value: String): SpannableString {
            val raw = value + "\u2103"
            val span = SpannableString(raw)
            val start = value.length
            val end = raw.length
            // The degree sign is drawn smaller than the number
            span.setSpan(RelativeSizeSpan(0.72f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return span
        }

        /**
         * The button's tag caches the last colour, so an unchanged colour returns at once; the
         * halo signature tag is cleared before each new halo.
         */
        fun ImageButton.applyTint(color: Int) {
            if (tag == color) return
            tag = color
            val stateList = ColorStateList.valueOf(color)
            ImageViewCompat.setImageTintList(this, stateList)
            ImageViewCompat.setImageTintMode(this, PorterDuff.Mode.SRC_IN)
            setTag(R.id.music_halo_tint_signature, null)
            applyHalo(color, forceUnsharp = true)
        }
    }
}
