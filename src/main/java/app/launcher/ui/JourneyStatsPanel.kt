package app.launcher.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.boot.AppContextHolder
import app.boot.LauncherHelper
import app.dock.pip.DelayedTaskRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.journey.JourneySessionClock
import com.fenvevia.qiangu.launcher.journey.JourneyStatsRepository
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs

/**
 * Drives the journey stats card in the host activity. stop() clears the pending refresh and the UI
 * callback, and tells the repository the DesktopHub owner no longer wants stats.
 */
class JourneyStatsPanel(val host: MainActivity) {

    var panelView: View? = null
    var stats: JourneyStatsSnapshot = JourneyStatsSnapshot.empty()
    var active = false
    var visible = false
    var uiCallback: ((JourneyStatsSnapshot?) -> Unit)? = null

    val refreshTask = DelayedTaskRunnable(5, this)

    // The periodic refresh (DelayedTaskRunnable kind 5) reads the panel under these names: it
    // runs while the panel is active and registered with the repository, and redraws the last stats.
    val activity: MainActivity get() = host
    val ticking: Boolean get() = active
    val source: ((JourneyStatsSnapshot?) -> Unit)? get() = uiCallback
    val lastState: JourneyStatsSnapshot get() = stats

    fun update(snapshot: JourneyStatsSnapshot) = renderStats(snapshot)

    /** The panel is started and its card is on the desktop, so new stats may be drawn. */
    val attached: Boolean get() = active && host.isReady()

    /**
     * Merges a new snapshot into the shown stats. An empty snapshot only redraws
     * the placeholders while nothing is known yet.
     */
    fun onSnapshot(snapshot: JourneyStatsSnapshot) {
        if (!snapshot.hasValue()) {
            if (!stats.hasValue()) {
                renderStats(stats)
            }
        } else {
            // A snapshot with values never replaces the shown stats outright. It is merged with
            // the current stats, and the merged result is both stored and drawn.
            stats = snapshot.mergePreferExisting(stats)
            renderStats(stats)
        }
    }

    fun bindPanel(panelRoot: View) {
        val px = host
        // Returns without doing anything when the current layout has no stats card.
        val p = px.findViewById<View>(R.id.card_journey_stats) ?: return
        val textPrimary = LauncherHelper.getThemeTextColor(px)
        val textHint = LauncherHelper.getHintTextColor(px)

        p.findViewById<TextView?>(R.id.journey_stats_title)?.setTextColor(textPrimary)
        listOf(
            R.id.stat_journey_mileage_value,
            R.id.stat_journey_time_value,
            R.id.stat_fuel_value,
            R.id.stat_elec_value
        ).forEach { id ->
            p.findViewById<TextView?>(id)?.setTextColor(textPrimary)
        }

        val group = p as? ViewGroup ?: return
        // Runs after the primary colour is set. applyTextColor skips the ids in textViewIds, so
        // the title and values keep the primary colour.
        applyTextColor(group, textHint)
    }

    fun renderStats(snapshot: JourneyStatsSnapshot) {
        // Prefers the stored panelView and falls back to the host's card. Nothing is drawn if
        // neither exists.
        val root = panelView ?: host.findViewById<View>(R.id.card_journey_stats) ?: return
        // Strings come from the localized context, so the labels follow the app's language, not
        // the system's.
        val context = AppContextHolder.localizedContext(host)
        val placeholder = context.getString(R.string.journey_stats_placeholder)

        root.findViewById<TextView?>(R.id.stat_journey_mileage_value)?.text =
            snapshot.journeyMileageKm?.let {
                context.getString(
                    R.string.journey_stats_mileage_format,
                    JourneyStatsSnapshot.formatMileage(it.toDouble())
                )
            } ?: placeholder

        // Elapsed time comes from the session clock, not the snapshot, so this row changes even
        // when an empty snapshot triggers the redraw.
        root.findViewById<TextView?>(R.id.stat_journey_time_value)?.text =
            JourneySessionClock.formatElapsed(host.applicationContext)

        // The fuel row only exists for hybrid powertrains.
        val hybrid = VehiclePowertrainPrefs.isHybrid(host)
        root.findViewById<View>(R.id.card_journey_stats_fuel_row)?.visibility =
            if (hybrid) View.VISIBLE else View.GONE
        // On non-hybrid vehicles the fuel text is never written; the row stays hidden.
        if (hybrid) {
            root.findViewById<TextView?>(R.id.stat_fuel_value)?.text =
                snapshot.fuelPhm?.let {
                    context.getString(
                        R.string.journey_stats_fuel_format,
                        JourneyStatsSnapshot.formatPhm(it.toDouble())
                    )
                } ?: placeholder
        }

        root.findViewById<TextView?>(R.id.stat_elec_value)?.text =
            snapshot.elecPhm?.let {
                context.getString(
                    R.string.journey_stats_elec_format,
                    JourneyStatsSnapshot.formatPhm(it.toDouble())
                )
            } ?: placeholder
    }

    /**
     * The counterpart of [stop]: the DesktopHub owner wants stats, pushed snapshots are merged in,
     * and the refresh loop redraws the shown stats.
     */
    fun start() {
        if (active) return
        active = true
        val px = host
        // Pushes come on the car's thread: the snapshot is delivered on the main thread.
        val callback: (JourneyStatsSnapshot?) -> Unit = { snapshot ->
            if (snapshot != null) px.mainHandler.post { if (attached) applyStats(this, snapshot) }
        }
        uiCallback = callback
        JourneyStatsRepository.addUiCallback(callback)
        JourneyStatsRepository.setWanted(px.applicationContext, JourneyStatsRepository.Owner.DesktopHub, true)
        px.mainHandler.removeCallbacks(refreshTask)
        px.mainHandler.post(refreshTask)
    }

    fun stop() {
        active = false
        val px = host
        // Stops in this order: drop the queued refresh, unregister the callback, then release the
        // repository want.
        px.mainHandler.removeCallbacks(refreshTask)
        uiCallback?.let { JourneyStatsRepository.removeUiCallback(it) }
        uiCallback = null
        JourneyStatsRepository.setWanted(px.applicationContext, JourneyStatsRepository.Owner.DesktopHub, false)
    }

    companion object {

        // Title and value views keep the primary text colour; all other text views get the hint colour.
        val textViewIds = setOf(
            R.id.journey_stats_title,
            R.id.stat_journey_mileage_value,
            R.id.stat_journey_time_value,
            R.id.stat_fuel_value,
            R.id.stat_elec_value
        )

        /** A stats snapshot delivered on the main thread goes into [panel]. */
        @JvmStatic
        fun applyStats(panel: JourneyStatsPanel, snapshot: JourneyStatsSnapshot) = panel.onSnapshot(snapshot)

        @JvmStatic
        fun applyTextColor(root: ViewGroup, color: Int) {
            // Walks the tree depth-first. Listed ids are skipped, and any other TextView gets the
            // colour.
            for (index in 0 until root.childCount) {
                val child = root.getChildAt(index)
                if (child is TextView && child.id !in textViewIds) {
                    child.setTextColor(color)
                } else if (child is ViewGroup) {
                    applyTextColor(child, color)
                }
            }
        }
    }
}
