/*
 * Drives the two seat-heat buttons. Each physical slot, left or right, is tied to a SeatHeatSide
 * role taken from the drive-side preference, and per-role maps hold the last valid level and
 * whether the slot is usable. Readings arrive through onLevelReceived, which stores valid levels
 * and redraws through refreshSlotView and setSlotEnabled. An invalid reading keeps the previous
 * display, or disables the slot when no valid level was ever stored. reset empties the maps, so
 * after it the next invalid reading for a side disables that slot.
 */
package app.launcher.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.launcher.task.ActionClickListener
import app.log.Logger
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.vehicle.VehicleDriveSidePrefs
import java.util.EnumMap

class SeatHeatController(host: MainActivity) {
    val activity: MainActivity = host
    val pendingLevels = EnumMap<SeatHeatSide, Boolean>(SeatHeatSide::class.java)
    /**
     * Whether a role has a key here, not its value, tells onLevelReceived that a valid reading was
     * received since the last reset.
     */
    val currentLevels = EnumMap<SeatHeatSide, Int?>(SeatHeatSide::class.java)
    /**
     * A role with no entry counts as disabled in refreshSlotView.
     */
    val enabledStates = EnumMap<SeatHeatSide, Boolean>(SeatHeatSide::class.java)

    var seatHeatDisposable: SeatHeatListener? = null
    var isBound = false
    var hasLoggedInvalidLevel = false
    /**
     * Set on the first invalid reading and not cleared by reset, so the warning is logged at most
     * once per controller.
     */
    var invalidLevelLogged = false

    /**
     * In right-hand drive the left button reads as passenger and the right as driver; otherwise
     * the reverse.
     */
    fun updateContentDescriptions() {
        val rightHandDrive = VehicleDriveSidePrefs.isRightHandDrive(activity)
        val leftButton = activity.findViewById<View?>(R.id.seat_heat_left_button)
        if (leftButton != null) {
            leftButton.contentDescription = activity.getString(if (rightHandDrive) R.string.seat_heat_passenger else R.string.seat_heat_driver)
        }
        val rightButton = activity.findViewById<View?>(R.id.seat_heat_right_button)
        if (rightButton != null) {
            rightButton.contentDescription = activity.getString(if (rightHandDrive) R.string.seat_heat_driver else R.string.seat_heat_passenger)
        }
    }

    fun bindClickListeners(moreButton: View) {
        val slots = getSeatSlots()
        for (item in slots) {
            // Slots whose button is missing from the layout get no listener.
            val view = activity.findViewById<View?>(item.viewId) ?: continue
            view.setOnClickListener(ActionClickListener(this, item, moreButton, 7))
        }
    }

    /**
     * Built on each call, so the current drive-side preference decides which role each physical
     * button controls.
     */
    fun getSeatSlots(): List<SeatHeatItem> {
        return listOf(
            SeatHeatItem(VehicleDriveSidePrefs.heatRoleForPhysicalLeft(activity), R.id.seat_heat_left_button, R.id.seat_heat_left_text, R.id.seat_heat_left_icon),
            SeatHeatItem(VehicleDriveSidePrefs.heatRoleForPhysicalRight(activity), R.id.seat_heat_right_button, R.id.seat_heat_right_text, R.id.seat_heat_right_icon)
        )
    }

    fun refreshSlotView(item: SeatHeatItem, level: Int?) {
        val slot = activity.findViewById<View?>(item.viewId) ?: return
        val label = activity.findViewById<TextView?>(item.textId)
        val icon = activity.findViewById<ImageView?>(item.iconId)
        val side = item.side
        // A passed level is normalized; null falls back to the stored level, and if none is stored
        // either, 1 is used.
        val actualLevel = if (level != null) SeatHeatValues.normalizeLevel(level) else currentLevels.get(side)
        var fallback: Int
        fallback = actualLevel ?: 1
        val isOn = SeatHeatValues.isOn(fallback)
        slot.setSelected(isOn)
        if (icon != null) {
            icon.setSelected(isOn)
        }
        if (label != null) {
            // Display gear 1 shows the low text, 2 the high text, any other value the off text.
            val tip = when (SeatHeatValues.toDisplayGear(fallback)) {
                1 -> R.string.seat_heat_low
                2 -> R.string.seat_heat_high
                else -> R.string.seat_heat_off
            }
            label.setText(tip)
        }
        if (label != null) {
            label.setSelected(isOn)
        }
        // Reads the stored flag, so a side never enabled is drawn disabled at 0.4 alpha even after
        // a redraw.
        val enabled = enabledStates.get(side) == true
        slot.setEnabled(enabled)
        slot.setClickable(enabled)
        slot.setAlpha(if (enabled) 1f else 0.4f)
    }

    fun setSlotEnabled(item: SeatHeatItem, enabled: Boolean) {
        enabledStates.put(item.side, enabled)
        val slot = activity.findViewById<View?>(item.viewId)
        if (slot != null) {
            slot.setEnabled(enabled)
            slot.setClickable(enabled)
            slot.setAlpha(if (enabled) 1f else 0.4f)
        }
    }

    // An invalid or missing level keeps the last known display, if there is one
    fun onLevelReceived(item: SeatHeatItem, rawLevel: Int?) {
        val side = item.side
        if (rawLevel == null || !SeatHeatValues.isValidLevel(rawLevel)) {
            if (rawLevel != null && !invalidLevelLogged) {
                invalidLevelLogged = true
                Logger.w("座椅加热读到无效档 " + rawLevel + "，先不改显示")
            }
            // No valid reading yet: disable the slot. Otherwise redraw the stored level and keep
            // the slot usable.
            if (!currentLevels.containsKey(side)) {
                setSlotEnabled(item, false)
            } else {
                val last = currentLevels.get(side)
                refreshSlotView(item, last)
                setSlotEnabled(item, true)
            }
            return
        }
        // The raw valid level is stored unchanged; refreshSlotView normalizes it only for display.
        val lastLevel = rawLevel
        currentLevels.put(side, lastLevel)
        refreshSlotView(item, lastLevel)
        setSlotEnabled(item, true)
    }

    /** Forgets the per-seat states, whose sides follow the drive side, until the car reports them again. */
    fun reset() {
        pendingLevels.clear()
        currentLevels.clear()
        enabledStates.clear()
    }
}
