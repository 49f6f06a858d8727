/*
 * Runs a rule confirmation in two phases chosen by variant. Phase 0 checks the unlock state and
 * finds a resumed activity to host a warning dialog listing the rule's actions. The dialog's
 * confirm button goes to AskClickListener, which queues phase 1 on the engine executor. Phase 1
 * re-reads the rule, re-checks canRun and stillMatches, then executes it. Both phases share
 * SolviViaEngine.askPending, keyed by rule id. Phase 0 drops the entry when it gives up. Phase 1
 * always drops it in finally, then retries deferred asks and runs queued rules.
 */
package app.solvivia

import app.format.ActionLabelFormatter
import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.savedstate.HostActivity
import app.boot.LauncherHelper
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref
import app.localmusic.LocalMusicUtils
import app.apps.LicenseManager.isAppUnlocked
import app.settings.ItemClickTask
import app.launcher.ui.AlertLevel
import app.launcher.ui.DismissCallback
import app.launcher.ui.PromptDialogUtil

/**
 * The two public constructors differ only in argument order: requireGear comes third for phase 0
 * and last for phase 1. The argument order alone therefore selects the phase.
 */
class AskRunnable private constructor(
    private val variant: Int,
    private val context: Context,
    private val rule: VehicleRule,
    private val reason: String,
    private val doorEdge: Pair<DoorConfig, Boolean>?,
    private val requireGear: Int?
) : Runnable {

    /** 弹出确认框。 */
    constructor(context: Context, rule: VehicleRule, requireGear: Int?, reason: String, doorEdge: Pair<DoorConfig, Boolean>?) :
        this(0, context, rule, reason, doorEdge, requireGear)

    /** 确认后在工作线程里执行规则。 */
    constructor(context: Context, rule: VehicleRule, reason: String, doorEdge: Pair<DoorConfig, Boolean>?, requireGear: Int?) :
        this(1, context, rule, reason, doorEdge, requireGear)

    override fun run() {
        if (variant != 0) {
            val ruleId = this.rule.id
            try {
                // The rule is looked up again by id instead of trusting the captured copy, so a
                // rule disabled or removed while the dialog was open is skipped.
                val latest = SolviViaEngine.findRule(this.context, ruleId)
                if (latest == null || !latest.enabled) {
                    Log.i(
                        "SolviViaEng",
                        "skip ask confirmed rule=" + ruleId + " (gone)"
                    )
                    SolviViaEngine.scheduleRefresh()
                    return
                }
                if (!SolviViaEngine.canRun(latest, "ask-confirm " + this.reason, this.doorEdge, false)) {
                    SolviViaEngine.scheduleRefresh()
                    return
                }
                val stillMatches = SolviViaEngine.stillMatches(latest, this.requireGear, this.doorEdge)
                if (!stillMatches) {
                    Log.i(
                        "SolviViaEng",
                        "skip ask confirmed rule=" + ruleId + " (trigger gone)"
                    )
                    SolviViaEngine.scheduleRefresh()
                    return
                }
                // A second lookup runs right before execution, and executeRule receives this fresh
                // copy rather than latest.
                val recheck = SolviViaEngine.findRule(this.context, ruleId)
                if (recheck == null || !recheck.enabled) {
                    Log.i(
                        "SolviViaEng",
                        "skip ask confirmed rule=" + ruleId + " (deleted)"
                    )
                    SolviViaEngine.scheduleRefresh()
                    return
                }
                val applied = SolviViaEngine.executeRule(this.context, recheck, this.requireGear, "ask-ok " + this.reason)
                if (!applied) {
                    SolviViaEngine.scheduleRefresh()
                }
                return
            } finally {
                // Runs on every exit from phase 1, including early returns and exceptions. The
                // pending entry is always released before deferred asks are retried and queued
                // rules run.
                SolviViaEngine.askPending.remove(ruleId)
                SolviViaEngine.retryDeferredAsks(this.context)
                SolviViaEngine.runQueuedRules(this.context)
            }
        }
        // When the app is locked, the ask is dropped rather than deferred, unlike the no-host case
        // below.
        if (!isAppUnlocked(this.context)) {
            SolviViaEngine.askPending.remove(this.rule.id)
            Log.i("SolviViaEng", "skip ask membership locked rule=" + this.rule.id)
            SolviViaEngine.executor.execute(ItemClickTask(this.context, 19))
            return
        }
        // 先用主界面作弹窗宿主，不可用时退回当前活动页面。
        var host: HostActivity? = LauncherHelper.mainActivityRef?.get()
        if (host != null && (host.isFinishing || host.isDestroyed)) {
            host = null
        }
        // A main activity that is alive but not yet resumed also falls back to the active
        // activity, which must itself be resumed.
        if (host == null || host.isFinishing || host.isDestroyed || host.lifecycle.currentState < Lifecycle.State.RESUMED) {
            host = LocalMusicUtils.getActiveActivity()
            if (host != null && host.lifecycle.currentState < Lifecycle.State.RESUMED) {
                host = null
            }
        }
        if (host == null) {
            SolviViaEngine.askPending.remove(this.rule.id)
            // The ask moves from askPending to deferredAsks under the same rule id, replacing any
            // earlier deferral for that rule.
            SolviViaEngine.deferredAsks[this.rule.id] = AskDeferred(this.requireGear, this.reason, this.doorEdge)
            Log.i("SolviViaEng", "skip ask desktop not ready rule=" + this.rule.id)
            SolviViaEngine.executor.execute(ItemClickTask(this.context, 20))
            return
        }
        // If the pending entry was removed while this task waited, no dialog is shown.
        if (!SolviViaEngine.askPending.contains(this.rule.id)) {
            Log.i("SolviViaEng", "skip ask released rule=" + this.rule.id)
            SolviViaEngine.executor.execute(ItemClickTask(this.context, 21))
            return
        }
        val title = host.getString(R.string.automation_confirm_title)
        val actions = this.rule.actions
        val summary = if (actions.isEmpty()) "" else actions.joinToString(host.getString(R.string.automation_actions_joiner), transform = ActionLabelFormatter(host, 4))
        val message = host.getString(R.string.automation_confirm_msg, summary)
        // This flag is shared by the confirm listener, which sets it to true, and the dismiss
        // callback.
        val executed = Ref.BooleanRef()
        val shownDialog = PromptDialogUtil.showPromptDialog(host, title, message, level = AlertLevel.WARNING, positiveText = host.getString(R.string.automation_confirm_ok), positiveListener = AskClickListener(executed, this.rule, this.context, this.reason, this.doorEdge, this.requireGear), negativeText = host.getString(R.string.automation_confirm_skip), isPrimary = false)
        // When no dialog was shown, no dismiss callback will run, so the ask is finished here
        // instead.
        if (shownDialog == null) {
            SolviViaEngine.finishAsk(this.context, this.rule)
        } else {
            shownDialog.onDismissListener = DismissCallback(executed, this.rule, this.context, 2)
        }
    }
}
