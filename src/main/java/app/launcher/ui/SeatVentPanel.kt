package app.launcher.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.launcher.task.ActionClickListener
import app.log.Logger
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import com.fenvevia.qiangu.launcher.setting.SeatVentValues
import com.fenvevia.qiangu.launcher.vehicle.VehicleDriveSidePrefs
import java.util.EnumMap

/**
 * The seat vent tiles: per-side vent levels and enabled flags, keyed by seat role rather than by
 * physical tile, mirrored onto the two vent tiles the way SeatHeatController does for heat.
 */
class SeatVentPanel(host: MainActivity) {
    val activity: MainActivity = host
    val pendingLevels = EnumMap<SeatVentSide, Boolean>(SeatVentSide::class.java)
    val currentLevels = EnumMap<SeatVentSide, Int?>(SeatVentSide::class.java)
    val enabledStates = EnumMap<SeatVentSide, Boolean>(SeatVentSide::class.java)

    var listener: SeatVentListener? = null
    var isBound = false
    var invalidLevelLogged = false

    fun updateContentDescriptions() {
        // In right-hand drive the physical left tile belongs to the passenger.
        val rightHandDrive = VehicleDriveSidePrefs.isRightHandDrive(activity)
        activity.findViewById<View?>(R.id.seat_vent_left)?.contentDescription =
            activity.getString(if (rightHandDrive) R.string.nav_item_seat_vent_passenger else R.string.nav_item_seat_vent_driver)
        activity.findViewById<View?>(R.id.seat_vent_right)?.contentDescription =
            activity.getString(if (rightHandDrive) R.string.nav_item_seat_vent_driver else R.string.nav_item_seat_vent_passenger)
    }

    fun bindClickListeners(moreButton: View) {
        for (tile in getSeatSlots()) {
            val view = activity.findViewById<View?>(tile.tileId) ?: continue
            view.setOnClickListener(ActionClickListener(this, tile, moreButton, 8))
        }
    }

    /** Always the left tile first, then the right; each tile's role comes from the drive side. */
    fun getSeatSlots(): List<TileRefs> {
        return listOf(
            TileRefs(VehicleDriveSidePrefs.ventRoleForPhysicalLeft(activity), R.id.seat_vent_left, R.id.seat_vent_left_text, View.NO_ID),
            TileRefs(VehicleDriveSidePrefs.ventRoleForPhysicalRight(activity), R.id.seat_vent_right, R.id.seat_vent_right_text, View.NO_ID),
        )
    }

    fun refreshSlotView(tile: TileRefs, level: Int?) {
        val slot = activity.findViewById<View?>(tile.tileId) ?: return
        val label = activity.findViewById<TextView?>(tile.statusId)
        val icon = if (tile.iconId == View.NO_ID) null else activity.findViewById<ImageView?>(tile.iconId)
        // Null falls back to the last stored level for that side, and with none stored to off.
        val shown = if (level != null) SeatVentValues.normalizeLevel(level) else currentLevels[tile.side] ?: 1
        val isOn = SeatVentValues.isOn(shown)
        slot.isSelected = isOn
        icon?.isSelected = isOn
        label?.setText(
            when (SeatVentValues.toDisplayGear(shown)) {
                1 -> R.string.seat_vent_low
                2 -> R.string.seat_vent_high
                else -> R.string.seat_vent_off
            }
        )
        label?.isSelected = isOn
        val enabled = enabledStates[tile.side] == true
        slot.isEnabled = enabled
        slot.isClickable = enabled
        slot.alpha = if (enabled) 1f else 0.4f
    }

    fun setSlotEnabled(tile: TileRefs, enabled: Boolean) {
        enabledStates[tile.side] = enabled
        activity.findViewById<View?>(tile.tileId)?.apply {
            isEnabled = enabled
            isClickable = enabled
            alpha = if (enabled) 1f else 0.4f
        }
    }

    // An invalid or missing level keeps the last known display, if there is one.
    fun onLevelReceived(tile: TileRefs, rawLevel: Int?) {
        val side = tile.side
        if (rawLevel == null || !SeatVentValues.isValidLevel(rawLevel)) {
            if (rawLevel != null && !invalidLevelLogged) {
                invalidLevelLogged = true
                Logger.w("seat vent invalid level $rawLevel, display kept")
            }
            if (!currentLevels.containsKey(side)) {
                setSlotEnabled(tile, false)
            } else {
                refreshSlotView(tile, currentLevels[side])
                setSlotEnabled(tile, true)
            }
            return
        }
        currentLevels[side] = rawLevel
        refreshSlotView(tile, rawLevel)
        setSlotEnabled(tile, true)
    }

    /** Forgets the per-seat states, whose sides follow the drive side, until the car reports them again. */
    fun reset() {
        pendingLevels.clear()
        currentLevels.clear()
        enabledStates.clear()
    }
}
