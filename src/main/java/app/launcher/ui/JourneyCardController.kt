package app.launcher.ui

import android.view.View
import app.dock.pip.DelayedTaskRunnable
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import tasks.AcIntReader

/**
 * The journey card in the dock. While active it reads the journey statistics off the UI thread
 * every 30 s and shows each result through the desktop's [JourneyStatsPanel].
 */
class JourneyCardController(val activity: MainActivity) {
    /** The card is set going; results are applied only while this holds. */
    var active = false

    /** The desktop layout with the card is inflated. */
    var attached = false

    /** The card is shown on the desktop. */
    var visible = false

    /** A read was asked for; only then is a background result applied. */
    var wantedSent = false

    /** The 30 s refresh loop is posted. */
    var ticking = false

    /** The last statistics shown, handed to the next periodic update. */
    var lastState: JourneyStatsSnapshot? = null

    private val tickTask = DelayedTaskRunnable(3, this)

    fun activate() {
        active = true
        attached = activity.isReady()
        visible = attached && activity.binding().cardJourney.visibility == View.VISIBLE
        if (!ticking) {
            ticking = true
            activity.handler.post(tickTask)
        }
    }

    /** Asks for fresh statistics; the read runs on the background executor. */
    fun update(previous: JourneyStatsSnapshot?) {
        if (!active || !attached || !visible) return
        wantedSent = true
        BackgroundExecutors.primaryExecutor.execute(AcIntReader(13, this))
    }

    fun applySnapshot(snapshot: JourneyStatsSnapshot) {
        lastState = snapshot
        val panel = activity.statsPanel
        panel.stats = snapshot
        panel.renderStats(snapshot)
    }

    fun stop() {
        active = false
        ticking = false
        wantedSent = false
        activity.handler.removeCallbacks(tickTask)
    }
}
