/*
 * Handles results of asynchronous trunk commands and of a multimedia launch, selected by kind.
 * Kinds 0 and 1 come from the trunk panel constructor, with flag holding the switch state from
 * before an optimistic update. On success they set lastState and the switch to false (kind 0) or
 * true (kind 1). On failure they roll back to flag and show a toast. Kind 2 comes from the Context
 * constructor and tries to start a multimedia app, with a true flag turning tracking off.
 */
package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.view.View
import app.boot.Analytics
import app.callback.ResultCallback
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Lambda

final class TrunkOpenCallback private constructor(
    private val kind: Int,
    private val owner: Any,
    private val flag: Boolean
) : Lambda<Any?>(1), ResultCallback {

    /**
     * view is not stored; only owner, flag and kind are kept.
     */
    constructor(owner: TrunkPanelController, view: View, flag: Boolean, kind: Int) : this(kind, owner, flag)

    /**
     * Builds kind 2, where owner is a Context rather than a TrunkPanelController.
     */
    constructor(context: Context, flag: Boolean) : this(2, context, flag)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val b = p1 as Boolean
                (owner as TrunkPanelController).setBusy(true)
                if (owner.activity.isAlive() && owner.enabled) {
                    if (b) {
                        owner.lastState = false
                        owner.updateSwitch(false)
                    } else {
                        owner.lastState = flag
                        owner.updateSwitch(flag)
                        AppToast.show(owner.activity, false, R.string.toast_trunk_command_failed)
                    }
                }
                return Unit
            }
            1 -> {
                val b = p1 as Boolean
                (owner as TrunkPanelController).setBusy(true)
                if (owner.activity.isAlive() && owner.enabled) {
                    if (b) {
                        owner.lastState = true
                        owner.updateSwitch(true)
                    } else {
                        owner.lastState = flag
                        owner.updateSwitch(flag)
                        AppToast.show(owner.activity, false, R.string.toast_trunk_command_failed)
                    }
                }
                return Unit
            }
            else -> {
                val id = (p1 as Number).toInt()
                // A result of 0 ends the callback with no launch, no tracking and no toast.
                if (id == 0) return Unit

                val context = owner as Context
                var firstTracked: Any? = null
                var haveFirst = false

                // Try the known multimedia packages in order and stop at the first one that starts.
                for (pkg in listOf("com.fenvevia.mediacenter", "com.fenvevia.mediaservice", "com.fenvevia.media")) {
                    val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: continue
                    // With flag false, each package that has a launch intent is tracked, but only
                    // the first tracking result is kept for the report below.
                    if (!flag) {
                        if (!haveFirst) {
                            firstTracked = Analytics.track(pkg)
                            haveFirst = true
                        } else Analytics.track(pkg)
                    }
                    val result = runCatching {
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // For example, if mediacenter has no launch intent and mediaservice starts,
                    // only mediaservice is tracked and nothing is reported.
                    if (result.isSuccess) return Unit
                }

                // This point is reached only when no package started. The first tracked result is
                // reported, then the unavailable toast shows, even when no package had an intent.
                if (!flag && haveFirst) Analytics.report(firstTracked)
                AppToast.show(context, false, R.string.toast_multimedia_unavailable)
                return Unit
            }
        }
    }
}
