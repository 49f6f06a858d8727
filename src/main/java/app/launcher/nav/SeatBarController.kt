/*
 * Drives the nav bar's seat ventilation and heating buttons: each side of each kind has one item
 * that pairs an ImageButton with a TextView, plus a cached level in ventLevels or heatLevels.
 * Levels come in through setVentLevel and setHeatLevel, which check them, cache them and repaint
 * that one item; refreshAll repaints all four items from the cache. setAttached(true) must come
 * before any level is accepted or a background read is scheduled. It also registers a PostRunnable
 * with CoreNotificationHub, which detaching removes. Once released is set, the guarded methods do
 * nothing.
 */
package app.launcher.nav

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.boot.HaloStyler
import app.boot.LauncherHelper
import app.launcher.control.ClickDispatcher
import app.launcher.tasks.LauncherTaskRunner
import app.launcher.ui.BackgroundExecutors
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import com.fenvevia.qiangu.launcher.setting.SeatVentValues
import java.util.EnumMap
import app.log.Logger

class SeatBarController(
    context: Context,
    navView: View
) {
    val context = context
    val appContext = this.context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val ventItems: List<SeatVentItem> = listOf(
        SeatVentItem(SeatVentSide.LEFT, navView.findViewById(R.id.seat_vent_left), navView.findViewById(R.id.seat_vent_left_text)),
        SeatVentItem(SeatVentSide.RIGHT, navView.findViewById(R.id.seat_vent_right), navView.findViewById(R.id.seat_vent_right_text))
    )
    val heatItems: List<SeatHeatItem> = listOf(
        SeatHeatItem(SeatHeatSide.LEFT, navView.findViewById(R.id.seat_heat_left), navView.findViewById(R.id.seat_heat_left_text)),
        SeatHeatItem(SeatHeatSide.RIGHT, navView.findViewById(R.id.seat_heat_right), navView.findViewById(R.id.seat_heat_right_text))
    )
    /**
     * A side with no cached level is painted as level 1 by refreshAll.
     */
    val ventLevels = EnumMap<SeatVentSide, Int>(SeatVentSide::class.java)
    val heatLevels = EnumMap<SeatHeatSide, Int>(SeatHeatSide::class.java)
    var attached = false
    var released = false
    /**
     * Shared by vent and heat and only ever set to true in this class, so only the first invalid
     * level of either kind is logged.
     */
    var invalidLevelLogged = false
    /**
     * Kept so that the same instance can be removed from CoreNotificationHub on detach.
     */
    var listener: PostRunnable? = null

    /** Taps change a level only while the bar is attached and not released. */
    val isActive: Boolean get() = attached && !released

    /** Set while a tapped level is being written, so a second tap waits for the answer. */
    var isBusy = false

    /**
     * Clicks on vent buttons go to ClickDispatcher kind 12 and clicks on heat buttons go to kind
     * 13, each carrying its item.
     */
    init {
        ventItems.forEach { item ->
            item.button.setOnClickListener(ClickDispatcher(this, 12, item))
        }
        heatItems.forEach { item ->
            item.button.setOnClickListener(ClickDispatcher(this, 13, item))
        }
        // At construction the caches are empty, so all four items are painted as level 1 before
        // any attach.
        refreshAll()
    }

    /**
     * The property attached already produces a JVM setter setAttached(Boolean), so this function
     * needs a different JVM name to avoid a clash.
     */
    @JvmName("changeAttached")
    fun setAttached(attached: Boolean) {
        if (released) return
        // When the state does not change, a repeated attach only repaints from the cache, and a
        // repeated detach does nothing.
        if (this.attached == attached) {
            if (attached) {
                refreshAll()
            }
            return
        }
        this.attached = attached
        if (attached) {
            // A new listener is made on each attach. The read is scheduled only after attached is
            // true, because scheduleRefresh skips the read otherwise.
            listener = PostRunnable(this).also {
                CoreNotificationHub.addListener(it)
            }
            scheduleRefresh()
            refreshAll()
        } else {
            listener?.let { CoreNotificationHub.removeListener(it) }
            listener = null
        }
    }

    /**
     * A null level is ignored silently. An invalid level is logged and dropped, leaving the cache
     * and the display at the previous level.
     */
    fun setVentLevel(side: SeatVentSide, level: Int?) {
        if (!attached || released) return
        if (level == null) return
        if (!SeatVentValues.isValidLevel(level)) {
            logInvalidLevel(level, "\u901a\u98ce")
            return
        }
        ventLevels[side] = level
        // Only the item for this side is repainted.
        ventItems.firstOrNull { it.side == side }?.let { updateVentItem(it, level) }
    }

    /**
     * Follows the same rules as setVentLevel, applied to the heat items and their cache.
     */
    fun setHeatLevel(side: SeatHeatSide, level: Int?) {
        if (!attached || released) return
        if (level == null) return
        if (!SeatHeatValues.isValidLevel(level)) {
            logInvalidLevel(level, "\u52a0\u70ed")
            return
        }
        heatLevels[side] = level
        heatItems.firstOrNull { it.side == side }?.let { updateHeatItem(it, level) }
    }

    fun refreshAll() {
        if (released) return
        ventItems.forEach { item ->
            updateVentItem(item, ventLevels[item.side] ?: 1)
        }
        heatItems.forEach { item ->
            updateHeatItem(item, heatLevels[item.side] ?: 1)
        }
    }

    fun updateVentItem(item: SeatVentItem, level: Int) {
        // Whether the level counts as on decides the tint; the display gear decides the label.
        val active = SeatVentValues.isOn(level)
        bindItem(item.button, item.text, active, SeatVentValues.toDisplayGear(level))
    }

    fun updateHeatItem(item: SeatHeatItem, level: Int) {
        val active = SeatHeatValues.isOn(level)
        bindItem(item.button, item.text, active, SeatHeatValues.toDisplayGear(level))
    }

    private fun bindItem(button: ImageButton, text: TextView, active: Boolean, gear: Int) {
        // For example, gear 2 shows "2", while gear 0 or 3 gives a null label and hides the text.
        val label = when (gear) {
            1 -> "1"
            2 -> "2"
            else -> null
        }

        text.text = label
        text.visibility = if (label != null) View.VISIBLE else View.GONE
        // The alpha is reset to full on every repaint.
        button.alpha = 1f
        applyItemTint(button, text, active)
    }

    fun applyItemTint(button: ImageButton, text: TextView, active: Boolean) {
        // An active item uses R.color.eink, and an inactive one uses the launcher text colour.
        // That one colour goes to the icon tint, the text, the halo and the outline.
        val color = if (active) {
            ContextCompat.getColor(context, R.color.eink)
        } else {
            LauncherHelper.getTextColorOrNone(context)
        }
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(color))
        text.setTextColor(color)
        HaloStyler.applyHalo(button, color, true)
        HaloStyler.applyOutline(text, color)
    }

    fun logInvalidLevel(level: Int, label: String) {
        if (invalidLevelLogged) return
        invalidLevelLogged = true
        Logger.log(
            "\u5e95\u680f\u5ea7\u6905${label}\u8bfb\u5230\u65e0\u6548\u6863 $level\uff0c\u5148\u4e0d\u6539\u663e\u793a"
        )
    }

    /** Reads both sides' levels again (a tap on an unknown level asks for this). */
    fun reload() = scheduleRefresh()

    /** Shows a tapped level at once, before its write is answered. */
    fun showVentLevel(side: SeatVentSide, level: Int) = setVentLevel(side, level)

    /**
     * Shows a tapped heat level at once, through the same checks as setHeatLevel.
     */
    fun showHeatLevel(side: SeatHeatSide, level: Int) = setHeatLevel(side, level)

    /**
     * Hands LauncherTaskRunner kind 23, bound to this controller, to the primary background
     * executor. Before attach or after release no read is queued, so reload then has no effect.
     */
    fun scheduleRefresh() {
        if (!attached || released) return
        BackgroundExecutors.primaryExecutor.execute(
            LauncherTaskRunner(23, this)
        )
    }
}
