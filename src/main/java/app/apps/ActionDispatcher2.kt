/*
 * Dispatches two-argument callbacks by caseIndex, with target and callback cast differently in
 * each branch. One branch resolves the membership gate after a check finishes. Another stores a
 * delay choice on an action draft and then calls back. The last refreshes the music app list shown
 * in a view and asks playback to update. Every branch returns Unit.
 */
package app.apps

import app.boot.LauncherSystemBars
import app.launcher.ui.MusicCoverController
import app.music.MusicAppResolver
import app.music.MusicPlaybackHub
import app.savedstate.HostActivity
import app.solvivia.ActionDraft
import app.solvivia.SeatLevels

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Lambda

class ActionDispatcher2(
    @JvmField val target: Any?,
    @JvmField val caseIndex: Int,
    @JvmField val callback: Any?,
) : Lambda<Any>(2), (Any?, Any?) -> Any {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (caseIndex) {
        0 -> {
        // The in-progress flag is cleared before the activity check, so a new prompt can start
        // even if this activity is already gone.
        MembershipPrompter.inProgress.set(false)
        val activity = target as HostActivity
        if (!activity.isFinishing && !activity.isDestroyed) {
            LauncherSystemBars.prepare(activity)
            val onGranted = callback as (() -> Unit)?
            if (LicenseManager.isAppUnlocked(activity)) {
                onGranted?.invoke()
            } else if (LicenseManager.isLicenseLapsed(activity)) {
                MembershipPrompter.showActivationDialog(activity, onGranted ?: {})
            } else {
                MembershipPrompter.showTrialDialog(activity, onGranted ?: {})
            }
        }
        return Unit
    }
        1 -> {
        (target as ActionDraft).delaySeconds = SeatLevels.delayOptions.getOrNull((p2 as Number).toInt()) ?: 0
        (callback as () -> Unit).invoke()
        return Unit
    }
        else -> {
        val view = target as View
        val instance = callback as MusicCoverController
        val license = view.findViewById<TextView>(2131297864)
        val activity = instance.host
        if (license != null) {
            // The label shows the number of music packages found before the refresh below.
            license.text = activity.getString(2131821315, MusicAppResolver.getMusicPackages(activity).size)
        }
        val context = activity.applicationContext
        MusicAppResolver.refreshMusicPackages(context)
        // Validation runs after the package list refresh so the selection is checked against the
        // new list.
        MusicAppResolver.validateSelection(context)
        MusicPlaybackHub.requestUpdate(false, false)
        MusicPlaybackHub.requestUpdate(false, false)
        return Unit
    }
        }
    }

}
