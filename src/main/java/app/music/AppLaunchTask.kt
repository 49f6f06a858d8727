/*
 * Runnable carrying one of three deferred actions, where the constructor used fixes kind from the
 * order of its context, text and flag arguments. Kind 0 opens an app by package name, either
 * inside the launcher or through its launch intent, keeping LaunchTracker in step and showing a
 * toast on failure. Kind 1 hands text and flag to the instrument cast host. Kind 2 refreshes the
 * main activity and core services after a core ensure step and logs the outcome.
 */
package app.music

import android.content.Context
import android.content.Intent
import app.boot.ActivityHolder
import app.boot.CoreEnsureState
import app.boot.CoreLog
import app.boot.CoreServices
import app.boot.LaunchTracker
import app.launcher.ui.MainActivityRunnable
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastCenterHost

// kind 0: launch an app by package; 1: forward to the instrument cast host; 2: report a core ensure result.
class AppLaunchTask : Runnable {
    val kind: Int
    val context: Context?
    val text: String
    val flag: Boolean

    /**
     * Parameter order alone selects the constructor, so swapping text and flag at a call site
     * silently changes the task's kind.
     */
    constructor(context: Context?, text: String, flag: Boolean) {
        kind = 1
        this.context = context
        this.text = text
        this.flag = flag
    }

    constructor(context: Context?, flag: Boolean, text: String) {
        kind = 2
        this.context = context
        this.flag = flag
        this.text = text
    }

    constructor(flag: Boolean, context: Context?, text: String) {
        kind = 0
        this.flag = flag
        this.context = context
        this.text = text
    }

    override fun run() {
        when (kind) {
            0 -> {
                // With flag set, LaunchTracker.prepare runs and begin/cancel are skipped; any
                // error from prepare is ignored so the launch still proceeds.
                if (flag) {
                    try {
                        LaunchTracker.prepare()
                    } catch (_: Throwable) {
                    }
                }
                // Kinds 0 and 2 require a non-null context and throw NullPointerException without
                // one; only kind 1 passes a null context on.
                val context = context!!
                if (MembershipStatus.shouldOpenInLauncher(context, text)) {
                    MusicAppLauncher.openInLauncher(context)
                } else {
                    val intent = context.packageManager.getLaunchIntentForPackage(text)
                    if (intent == null) {
                        ToastHelper.show(context, false, 2131820578)
                    } else {
                        // The token is begun before startActivity so that a failed start can
                        // cancel it; with flag set there is no token.
                        val token = if (!flag) LaunchTracker.begin(text) else null
                        val result = runCatching {
                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        if (result.isFailure) {
                            if (!flag) {
                                LaunchTracker.cancel(token)
                            }
                            ToastHelper.show(context, false, 2131820578)
                        }
                    }
                }
            }
            1 -> InstrumentCastCenterHost.handleCastRequest(context, text, flag)
            else -> {
                val context = context!!
                if (!CoreEnsureState.suppressUi) {
                    // The UI update is posted only when the held activity is still alive and
                    // reports uiReady; otherwise it is dropped, while the refresh and the log
                    // still run.
                    val activity = (ActivityHolder.activityRef?.get() as MainActivity?)
                        ?.takeIf { !it.isFinishing && !it.isDestroyed }
                    if (activity != null && activity.uiReady) {
                        activity.runOnUiThread(MainActivityRunnable(activity, 22))
                    }
                }
                CoreServices.refresh(context)
                // flag picks the log prefix, true for a finished ensure step and false for a
                // paused one, and text follows the prefix.
                CoreLog.write(context, (if (flag) "core-ensure-done:" else "core-ensure-paused:") + text)
            }
        }
    }
}
