/*
 * A main-thread Runnable whose kind picks one of several finishing steps: a membership callback, a
 * trial toast, a cover-loading cancel, seat heat and vent levels, an update hand-off, or nav bar
 * recovery. The four payload fields are reused, and what each one holds depends on kind. The two
 * general constructors take the same values in a different order. The third constructor always
 * builds kind 6. ProbeTask creates kind 0 after its heartbeat fetch. Kind 5 does not finish the
 * work itself but posts a TaskRunnable onward to AppUpdateManager.mainHandler.
 */
package app.apps

import android.content.Context
import android.widget.TextView
import app.boot.NavBarBootCoordinator
import app.fileimport.TaskRunnable
import app.launcher.nav.SeatBarController
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.ToastHelper
import app.update.AppUpdateManager
import app.update.UpdateInfo
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearbox.GearboxRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatSide
import com.fenvevia.qiangu.launcher.setting.SeatVentSide

/** 投递到主线程的一组收尾任务，按 [kind] 分派。 */
class DeferredTask : Runnable {
    /**
     * Kinds 0 to 5 each have their own branch. Kind 6, and any other value, goes to nav bar
     * recovery.
     */
    @JvmField val kind: Int
    @JvmField val context: Any?
    @JvmField val invokeAction: Any?
    @JvmField val busy: Boolean
    /**
     * Holds the snapshot for kind 0, the message for kind 1, the callback for kind 2, the level
     * for kinds 3 and 4, the first TaskRunnable argument for kind 5, and the source for kind 6.
     */
    @JvmField val prefetchResult: Any?

    constructor(context: Any?, invokeAction: Any?, busy: Boolean, prefetchResult: Any?, kind: Int) {
        this.kind = kind
        this.context = context
        this.invokeAction = invokeAction
        this.busy = busy
        this.prefetchResult = prefetchResult
    }

    /**
     * Nav bar recovery: action goes into invokeAction and source into prefetchResult.
     */
    constructor(context: Context?, action: String?, source: String?, busy: Boolean) {
        kind = 6
        this.context = context
        this.invokeAction = action
        this.prefetchResult = source
        this.busy = busy
    }

    constructor(context: Any?, busy: Boolean, invokeAction: Any?, prefetchResult: Any?, kind: Int) {
        this.kind = kind
        this.context = context
        this.busy = busy
        this.invokeAction = invokeAction
        this.prefetchResult = prefetchResult
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // busy carries the fetch success flag. From ProbeTask it is false exactly when the
            // snapshot is null, and in that case the callback receives the cached status, so it
            // sees (false, cached).
            0 -> {
                val context = this.context as Context
                BackgroundRefresher.syncStateOnMain(context)
                val cb = invokeAction as ((Boolean, MembershipSnapshot?) -> Unit)?
                if (cb != null) {
                    var status = prefetchResult as MembershipSnapshot?
                    if (status == null) {
                        status = HeartbeatManager.readCachedStatus(context)
                    }
                    cb.invoke(busy, status)
                }
                return
            }
            1 -> {
                // Nothing happens if the activity is finishing or destroyed, so the callback may
                // never run.
                val activity = context as app.savedstate.HostActivity
                val msg = prefetchResult as String
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val callback = invokeAction as (() -> Unit)?
                    if (busy && LicenseManager.isAppUnlocked(activity)) {
                        BackgroundRefresher.syncStateOnMain(activity)
                        val trial = activity.getString(
                            R.string.membership_start_trial_message,
                            MembershipStore.getTrialDays(activity)
                        )
                        ToastHelper.showText(activity, trial, false)
                        val mainActivity = if (activity is MainActivity) activity else null
                        if (mainActivity != null) {
                            mainActivity.getUiController().onTrialStarted()
                        }
                        callback?.invoke()
                    } else {
                        ToastHelper.showText(activity, msg, false)
                        // The status dialog appears only when auto-renew is on, the app is locked
                        // and no trial can start. A null callback is replaced by an empty one.
                        if (LicenseManager.isAutoRenewEnabled(activity) &&
                            !LicenseManager.isAppUnlocked(activity) &&
                            !MembershipStore.canStartTrial(activity)) {
                            MembershipPrompter.showMemberStatusDialog(activity, callback ?: {})
                        }
                    }
                }
                return
            }
            2 -> {
                // The canceled flag is cleared on every run. The text and toast appear only when
                // busy is true, and the callback runs either way.
                val panel = context as HubSettingsPanel
                val ok = busy
                val cview = invokeAction as TextView?
                val cb = prefetchResult as (() -> Unit)?
                panel.closeLoadingCanceled = false
                if (ok) {
                    cview?.text = panel.activity.getString(R.string.cover_close_loading_canceled)
                    ToastHelper.showRes(panel.activity, false, R.string.cover_close_loading_canceled)
                }
                cb?.invoke()
                return
            }
            3 -> {
                val c = context as SeatBarController
                val side = invokeAction as SeatHeatSide
                if (!c.attached || c.released) return
                val gen = busy
                if (gen) return
                c.setHeatLevel(side, prefetchResult as Int?)
                return
            }
            4 -> {
                val c = context as SeatBarController
                val side = invokeAction as SeatVentSide
                // The vent counterpart of kind 3, with the same guards.
                if (!c.attached || c.released) return
                val gen = busy
                if (gen) return
                c.setVentLevel(side, prefetchResult as Int?)
                return
            }
            5 -> {
                val context = this.context as Context
                val info = invokeAction as UpdateInfo
                // The gear is read when this task runs on the main thread, not when it was
                // created.
                val currentGear = GearboxRepository.readCurrentGear(context)
                AppUpdateManager.mainHandler.post(TaskRunnable(prefetchResult, info, currentGear, 15))
                return
            }
            else -> {
                // Unchecked casts: a non-String action or source throws ClassCastException.
                val app = context as Context
                val action = invokeAction as String
                val source = prefetchResult as String
                NavBarBootCoordinator.recoverNavBar(app, action, source, busy)
                return
            }
        }
    }
}
