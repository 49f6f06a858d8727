package app.apps

import android.content.Context
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/** Posted on the main thread: tells the user that a trial of [trialDays] days has started. */
class TrialNoticeRunnable(
    @JvmField val trialDays: Int,
    @JvmField val context: Context,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        ToastHelper.show(context, context.getString(R.string.membership_start_trial_message, trialDays), true)
    }
}
