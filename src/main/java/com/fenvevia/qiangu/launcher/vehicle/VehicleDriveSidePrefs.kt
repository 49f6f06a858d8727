/*
 * Stores left- or right-hand drive in launcher prefs and maps physical left and right to driver
 * and passenger roles. Nav bar orders are translated by swapping driver/passenger key pairs, and
 * the seat heat and vent helpers return the role for each physical side. Changing the side saves
 * it, then refreshes the top hub cards, door warning panels, sound settings and nav bar.
 */
package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import app.boot.LauncherHelper
import app.boot.LauncherPrefs
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderRowLayout
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide
import app.cynetor.CyneTorMonitor
import app.cynetor.CyneTorSound
import app.cynetor.DoorWarningController
import app.launcher.nav.NavBarItem

/**
 * 车辆左舵/右舵：决定「车身左/右」与驾/副的映射。
 * 默认左舵。
 */
object VehicleDriveSidePrefs {

    enum class Side(val storage: String) {
        LEFT("left"),
        RIGHT("right"),
        ;

        companion object {
            /**
             * Any stored value other than RIGHT's storage string, including null, reads as LEFT.
             */
            fun fromStorage(raw: String?): Side =
                if (raw == RIGHT.storage) RIGHT else LEFT
        }
    }

    private val NAV_SWAP_PAIRS = listOf(
        "driver_temp" to "passenger_temp",
        "seat_vent_driver" to "seat_vent_passenger",
        "seat_heat_driver" to "seat_heat_passenger",
    )

    /** 右舵：底部条驾/副按钮互换；未能映射的项补在末尾。 */
    fun applyNavBlockOrder(context: Context, order: List<NavBarItem>): List<NavBarItem> {
        val keys = applyNavOrderKeys(context, order.map { it.key })
        val mapped = keys.mapNotNull { key -> NavBarItem.findBlockByKey(key) }
        // Keys that findBlockByKey cannot resolve are dropped, and the original items not yet
        // present are appended in their original order. Example: 5 items with 4 resolvable keys
        // gives those 4, followed by the missing item.
        return if (mapped.size == order.size) mapped else {
            val merged = mapped.toMutableList()
            for (item in order) {
                if (item !in merged) {
                    merged.add(item)
                }
            }
            merged
        }
    }

    /** 存储顺序时，右舵需把驾/副 key 互换后存储。 */
    fun toStoredNavOrderKeys(context: Context, displayed: List<String>): List<String> =
        applyNavOrderKeys(context, displayed)

    fun applyNavOrderKeys(context: Context, keys: List<String>): List<String> {
        if (!isRightHandDrive(context)) return keys
        val swapped = keys.toMutableList()
        for ((a, b) in NAV_SWAP_PAIRS) {
            val ia = swapped.indexOf(a)
            val ib = swapped.indexOf(b)
            // A pair is swapped only when both keys are present, and indexOf touches only the
            // first occurrence of each. Example: on right-hand drive, [driver_temp, x,
            // passenger_temp] becomes [passenger_temp, x, driver_temp].
            if (ia >= 0 && ib >= 0) {
                swapped[ia] = b
                swapped[ib] = a
            }
        }
        return swapped
    }

    fun heatRoleForPhysicalLeft(context: Context): SeatHeatSide =
        if (isRightHandDrive(context)) SeatHeatSide.RIGHT else SeatHeatSide.LEFT

    fun heatRoleForPhysicalRight(context: Context): SeatHeatSide =
        if (isRightHandDrive(context)) SeatHeatSide.LEFT else SeatHeatSide.RIGHT

    fun ventRoleForPhysicalLeft(context: Context): SeatVentSide =
        if (isRightHandDrive(context)) SeatVentSide.RIGHT else SeatVentSide.LEFT

    fun ventRoleForPhysicalRight(context: Context): SeatVentSide =
        if (isRightHandDrive(context)) SeatVentSide.LEFT else SeatVentSide.RIGHT

    /** 左舵为 true（驾左副右）；右舵为 false（驾右副左）。 */
    fun physicalLeftIsDriver(context: Context): Boolean = !isRightHandDrive(context)

    fun isRightHandDrive(context: Context): Boolean =
        side(context) == Side.RIGHT

    fun side(context: Context): Side =
        Side.fromStorage(LauncherPrefs.get(context).getString("vehicle_drive_side", null))

    fun set(context: Context, side: Side) {
        // Setting the current side again returns before any write or UI work.
        if (side == side(context)) return
        LauncherPrefs.get(context).edit().putString("vehicle_drive_side", side.storage).apply()
        // The pref is saved first; the UI refresh runs only while the main activity exists and is
        // neither finishing nor destroyed.
        val activity = LauncherHelper.mainActivityRef?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: return
        activity.dockCards?.let { controller ->
            val host = controller.host
            // Both card lists are reset and the top hub is rebound only when the host binding is
            // ready.
            if (host.isBindingReady()) {
                val hub = host.binding.topHubRow.root as TopHubReorderRowLayout
                controller.primaryCards.reset()
                controller.secondaryCards.reset()
                controller.bindTopHub(hub)
            }
        }
        // The overlay, pending monitor states, and (when the accessibility service is running)
        // door states and sound settings are updated while holding DoorWarningController.lock.
        synchronized(DoorWarningController.lock) {
            DoorWarningController.overlay?.arrangePanelsIfShowing()
            CyneTorMonitor.flushPendingStates()
            LauncherNavBarAccessibilityService.instance?.let { service ->
                DoorWarningController.updateDoorStates(service.applicationContext)
                CyneTorSound.applySettings(service.applicationContext)
            }
        }
        LauncherHelper.requestNavRefresh()
    }
}
