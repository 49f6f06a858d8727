package app.launcher.ui

import android.view.View
import app.fileimport.LauncherTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository

/**
 * Sets the desktop's vehicle tiles going once the vehicle core is connected: seat heat, seat
 * ventilation, trunk and battery save (SOC). Each tile binds its clicks, listens for its change
 * notifications and reads its current state off the main thread.
 */
class VehicleBootController(private val activity: MainActivity) {

    fun start() {
        if (activity.isFinishing || activity.isDestroyed) return
        val panelRoot: View = activity.window.decorView
        val appContext = activity.applicationContext

        val seatHeat = activity.dockCards.primaryCards
        seatHeat.isBound = true
        seatHeat.updateContentDescriptions()
        seatHeat.bindClickListeners(panelRoot)
        seatHeat.seatHeatDisposable = SeatHeatListener(seatHeat, panelRoot).also { CoreNotificationHub.addListener(it) }
        val heatSlots = seatHeat.getSeatSlots()
        heatSlots.forEach { seatHeat.pendingLevels[it.side] = true }

        val seatVent = activity.dockCards.secondaryCards
        seatVent.isBound = true
        seatVent.updateContentDescriptions()
        seatVent.bindClickListeners(panelRoot)
        seatVent.listener = SeatVentListener(seatVent, panelRoot).also { CoreNotificationHub.addListener(it) }
        val ventSlots = seatVent.getSeatSlots()
        ventSlots.forEach { seatVent.pendingLevels[it.side] = true }

        // The levels are read off the main thread; a level the car does not report arrives as
        // Int.MIN_VALUE, which the seat tiles treat as invalid.
        BackgroundExecutors.primaryExecutor.execute {
            for (item in heatSlots) {
                val level = SeatHeatRepository.readLevel(appContext, item.side) ?: Int.MIN_VALUE
                activity.mainHandler.post { LauncherTask(level, seatHeat, item.side, item, 2).invoke() }
            }
            for (tile in ventSlots) {
                val level = SeatVentRepository.readLevel(appContext, tile.side) ?: Int.MIN_VALUE
                activity.mainHandler.post { LauncherTask(level, seatVent, tile.side, tile, 3).invoke() }
            }
        }

        val trunk = TrunkPanelController(activity, R.id.trunk_tile, R.id.trunk_icon, R.id.trunk_label)
        trunk.bind(panelRoot)
        trunk.setPanelVisible(panelRoot, true)

        SocPanel(activity, R.id.top_hub_tile_soc, R.id.soc_smart_button, R.id.soc_forced_button, R.id.soc_target_label)
            .setPanelVisible(panelRoot, true)
    }
}
