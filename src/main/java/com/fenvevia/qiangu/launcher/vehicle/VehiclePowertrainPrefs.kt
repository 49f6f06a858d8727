package com.fenvevia.qiangu.launcher.vehicle

import android.content.Context
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.cards.DesktopCardType
import app.pip.DockVisibility
import app.pip.NavBarController
import app.pip.PipWindowController
import app.statusbar.SensorType
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.MainActivity

/**
 * Hybrid vs battery-electric powertrain selection. The choice drives fuel UI across the launcher:
 *
 * - [Mode.HYBRID] — engine and fuel cards and status-bar items are shown.
 * - [Mode.EV] — the [DesktopCardType.ENGINE] dock card and the engine RPM, fuel percentage and
 *   fuel economy status-bar items are hidden.
 *
 * Stored under the "vehicle_powertrain_mode" preference.
 */
object VehiclePowertrainPrefs {
    enum class Mode(val storage: String) {
        HYBRID("hybrid"),
        EV("ev");

        companion object {
            /**
             * Null or any unrecognised stored value maps to HYBRID, so a fresh install or a
             * corrupted preference shows the fuel UI.
             */
            fun fromStorage(raw: String?): Mode =
                if (raw == EV.storage) EV else HYBRID
        }
    }

    fun mode(context: Context): Mode {
        val raw = LanguageManager.defaultInstance.getPrefs(context).getString("vehicle_powertrain_mode", null)
        return Mode.fromStorage(raw)
    }

    fun isEv(context: Context): Boolean = mode(context) == Mode.EV

    fun isHybrid(context: Context): Boolean = !isEv(context)

    fun set(context: Context, mode: Mode) {
        // Re-selecting the current mode skips the write and every refresh.
        if (mode == this.mode(context)) return
        LanguageManager.defaultInstance.getPrefs(context)
            .edit()
            .putString("vehicle_powertrain_mode", mode.storage)
            .apply()
        // apply() updates the in-memory preferences at once, so the refreshes below already read
        // the new mode. If no live activity exists, the value is still saved.
        val activity: MainActivity? = LauncherHelper.mainActivityRef?.get()
            ?.takeUnless { it.isFinishing || it.isDestroyed }
        if (activity != null) {
            // Refresh every surface that shows engine / fuel data.
            activity.refreshDesktop()
            activity.cardHost?.let { host ->
                val card = host.statsCard
                card.renderStats(card.stats)
            }
            activity.statsPanel?.let { it.renderStats(it.stats) }
            StatusBarCover.scheduleRebuild(activity)
            // The rebuild runs once now and is posted again, so it also runs after messages
            // already queued on that handler.
            StatusBarCover.handler.post { StatusBarCover.scheduleRebuild(activity) }

            // The picture-in-picture window is only refreshed while it is showing in single mode.
            val current: MainActivity? = LauncherHelper.mainActivityRef?.get()
                ?.takeUnless { it.isFinishing || it.isDestroyed }
            if (current != null) {
                val pip: PipWindowController = NavBarController.pip
                if (pip.mode == DockVisibility.SINGLE && pip.isShowing()) {
                    pip.refresh(current)
                }
            }

            // The panel is only updated when its container exists.
            if (activity.panelContainer != null) {
                val panel = activity.panelController()
                panel.rootView?.let { panel.updateEvState(it) }
            }
        }
    }

    fun hidesStatusItem(context: Context, item: SensorType): Boolean {
        // Hybrid never hides any status item.
        if (!isEv(context)) return false
        return when (item) {
            SensorType.ENGINE_RPM -> true
            SensorType.FUEL_PERCENT -> true
            SensorType.FUEL_PHM -> true
            else -> false
        }
    }

    fun hidesDockCard(context: Context, card: DesktopCardType): Boolean {
        if (!isEv(context)) return false
        return card == DesktopCardType.ENGINE
    }
}
