package app.launcher.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.fileimport.LauncherTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.charging.WirelessChargingRepository
import com.fenvevia.qiangu.launcher.light.DaytimeLightRepository
import com.fenvevia.qiangu.launcher.light.ReadingLightRepository
import com.fenvevia.qiangu.launcher.setting.EnergyFeedbackRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository

/**
 * Sets the desktop's vehicle tiles going once the vehicle core is connected: seat heat, seat
 * ventilation, trunk, battery save (SOC) and the light, energy-recovery and charging toggles. Each
 * tile binds its clicks, listens for its change notifications and reads its current state off the
 * main thread.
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

        val soc = SocPanel(activity, R.id.top_hub_tile_soc, R.id.soc_smart_button, R.id.soc_forced_button, R.id.soc_target_label)
        soc.setPanelVisible(panelRoot, true)

        // The light, energy-recovery and wireless-charging toggles: each connects its repository to
        // the core and reads the car's state; the reading light's state can't be read, so its tile
        // keeps its own (persistent).
        val toggles = listOf(
            ViewToggleController(activity, R.id.daytime_light_tile, R.id.daytime_light_icon, R.id.daytime_light_label, "daytime_light",
                ReceiverBoundFunction(1, DaytimeLightRepository, DaytimeLightRepository::class.java, "ensureCore", "ensureCore(Landroid/content/Context;)V", 0),
                ReceiverBoundFunction(1, DaytimeLightRepository, DaytimeLightRepository::class.java, "readOn", "readOn(Landroid/content/Context;)Ljava/lang/Boolean;", 1),
                VehicleToggleSwitcher(0), R.string.daytime_light_on, R.string.daytime_light_off),
            ViewToggleController(activity, R.id.energy_feedback_tile, R.id.energy_feedback_icon, R.id.energy_feedback_label, "energy_feedback",
                ReceiverBoundFunction(1, EnergyFeedbackRepository, EnergyFeedbackRepository::class.java, "ensureCore", "ensureCore(Landroid/content/Context;)V", 2),
                ReceiverBoundFunction(1, EnergyFeedbackRepository, EnergyFeedbackRepository::class.java, "readStrong", "readStrong(Landroid/content/Context;)Ljava/lang/Boolean;", 3),
                VehicleToggleSwitcher(1), R.string.energy_feedback_strong, R.string.energy_feedback_standard),
            ViewToggleController(activity, R.id.reading_light_tile, R.id.reading_light_icon, R.id.reading_light_label, "reading_light",
                ReceiverBoundFunction(1, ReadingLightRepository, ReadingLightRepository::class.java, "ensureCore", "ensureCore(Landroid/content/Context;)V", 4),
                { null }, VehicleToggleSwitcher(2), R.string.reading_light_on, R.string.reading_light_off, persistent = true),
            ViewToggleController(activity, R.id.wireless_charging_tile, R.id.wireless_charging_icon, R.id.wireless_charging_label, "wireless_charging",
                ReceiverBoundFunction(1, WirelessChargingRepository, WirelessChargingRepository::class.java, "ensureCore", "ensureCore(Landroid/content/Context;)V", 5),
                ReceiverBoundFunction(1, WirelessChargingRepository, WirelessChargingRepository::class.java, "readOn", "readOn(Landroid/content/Context;)Ljava/lang/Boolean;", 6),
                VehicleToggleSwitcher(3), R.string.wireless_charging_on, R.string.wireless_charging_off),
        )
        for (toggle in toggles) {
            toggle.bind(panelRoot)
            toggle.setPanelVisible(panelRoot, true)
        }

        // The tiles' change listeners sit in the core's global list; they go with this activity.
        val seatListeners = listOfNotNull(seatHeat.seatHeatDisposable, seatVent.listener)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_DESTROY) return@LifecycleEventObserver
            seatListeners.forEach { CoreNotificationHub.removeListener(it) }
            trunk.setPanelVisible(panelRoot, false)
            soc.setPanelVisible(panelRoot, false)
            toggles.forEach { it.setPanelVisible(panelRoot, false) }
        })
    }
}
