package app.settings

import android.accessibilityservice.AccessibilityService
import android.content.Context
import app.dock.pip.EqualizerEngine
import app.launcher.ui.ToastHelper
import app.localmusic.LikedTracksStore
import app.solvivia.BuiltinRules
import app.solvivia.SolviViaEngine
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearvoice.GearVoiceMonitor

/**
 * Runnable whose job is picked by [kind]. Kind 5 is the desktop-ready side work (equalizer, gear
 * voice, automation rules, moving old stored data). Kind 10 follows a status-bar item change: the
 * sensors are started or stopped to match the visible items. Kind 22 tells that an automation
 * rule with notify has run. Kinds 17 to 21 and 23 follow an automation rule whose ask was
 * released, finished or skipped, or whose catch-up wait is over: the queued park rules get their
 * turn.
 */
class ItemClickTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                val app = context.applicationContext
                if (EqualizerEngine.isEnabled(app)) EqualizerEngine.attach(app)
                GearVoiceMonitor.start(app)
                BuiltinRules.applyOnce(app)
                LikedTracksStore.migrateIfNeeded(app)
            }
            10 -> StatusBarCover.syncSensors(context)
            22 -> ToastHelper.showResource(context, false, R.string.automation_rule_ran)
            17, 18, 19, 20, 21, 23 -> SolviViaEngine.runQueuedRules(context)
        }
    }

    companion object {
        /** The cover was attached by the accessibility service: its data sources start feeding it. */
        @JvmStatic
        fun showCheckNotesNotification(service: AccessibilityService, context: Context) {
            if (StatusBarCover.shouldShowCover(context)) StatusBarCover.startListeners(service)
        }
    }
}
