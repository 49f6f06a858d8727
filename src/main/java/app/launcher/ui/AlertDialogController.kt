package app.launcher.ui

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.boot.LanguageManager
import app.launcher.control.ClickDispatcher
import app.launcher.task.ActionClickListener
import app.launcher.task.BackgroundTask
import app.savedstate.AlertDialogHost
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

/**
 * The disclaimer gate of the desktop. Until the disclaimer is accepted ("disclaimer_accepted"),
 * work that needs it waits: [ensureReady] holds a retry and [pendingAction] a deferred step. The
 * dialog's accept button (task ActionClickListener kind 1) records the acceptance and lets them
 * run; its decline button (ClickDispatcher kind 1) stops the gate and closes the launcher.
 */
class AlertDialogController(val activity: MainActivity) {
    val host: MainActivity get() = activity
    val context: Context get() = activity

    /** The disclaimer dialog while it is up. */
    var dialog: AlertDialogHost? = null

    /** A deferred step that runs once the disclaimer is accepted (AcIntReader kind 1). */
    var pendingAction: DeferredAction? = null

    /** The alert queued behind the disclaimer (a step that shows it), dropped when the gate stops. */
    var pendingAlert: Any? = null

    /** The dialog under the name the dismiss listener uses. */
    var alert: AlertDialogHost?
        get() = dialog
        set(value) {
            dialog = value
        }

    /** A dialog of the gate closed: an alert queued behind it shows now. */
    fun onAlertDismissed() {
        @Suppress("UNCHECKED_CAST")
        val next = pendingAlert as? () -> Any?
        pendingAlert = null
        if (!activity.isFinishing && !activity.isDestroyed) next?.invoke()
    }

    /** Runs after the dialog closed on acceptance (read by task ActionClickListener kind 1). */
    var disclaimerCallback: Any? = null

    private var pendingRetry: (() -> Unit)? = null

    fun isAccepted(): Boolean = LanguageManager.prefs(activity).getBoolean("disclaimer_accepted", false)

    /**
     * True once the disclaimer is accepted. Otherwise the disclaimer is shown and [retry] runs
     * again after the acceptance; false is returned.
     */
    fun ensureReady(retry: () -> Unit): Boolean {
        if (isAccepted()) return true
        pendingRetry = retry
        if (dialog?.isShowing != true) showDisclaimer()
        return false
    }

    /** Shows the disclaimer with its accept and decline buttons, sized to fit the screen. */
    fun showDisclaimer() {
        if (activity.isFinishing || activity.isDestroyed || dialog?.isShowing == true) return
        val pad = DialogHelper.dpToPx(activity, 24)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val title = TextView(activity)
        title.setText(R.string.disclaimer_title)
        title.textSize = 20f
        root.addView(title)
        val scroll = ScrollView(activity)
        val message = TextView(activity)
        message.setText(R.string.disclaimer_message)
        message.textSize = 16f
        scroll.addView(message)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val actions = LinearLayout(activity)
        actions.gravity = Gravity.END
        val decline = Button(activity)
        decline.setText(R.string.disclaimer_decline)
        val accept = Button(activity)
        accept.setText(R.string.disclaimer_accept)
        actions.addView(decline)
        actions.addView(accept)
        root.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val shown = androidx.appcompat.app.AlertDialog.Builder(activity).setView(root).setCancelable(false).create()
        accept.setOnClickListener(ActionClickListener(accept, this, shown, 1))
        decline.setOnClickListener(ClickDispatcher(this, 1, shown))
        dialog = shown
        runCatching { shown.show() }.onFailure { dialog = null; return }
        DialogHelper.applyStandardShell(shown, activity)
        val width = minOf(DialogHelper.dpToPx(activity, 560), (activity.resources.displayMetrics.widthPixels * 0.9f).toInt())
        root.post(BackgroundTask(this, shown, root, scroll, message, actions, width))
    }

    /** The disclaimer was accepted: it is recorded, and the waiting work runs after the dialog closed. */
    fun accept() {
        LanguageManager.prefs(activity).edit().putBoolean("disclaimer_accepted", true).apply()
        val retry = pendingRetry
        pendingRetry = null
        val action = pendingAction
        pendingAction = null
        activity.mainHandler.post {
            action?.invoke()
            retry?.invoke()
        }
    }

    /** The gate stops: nothing waits any more and the dialog closes. */
    fun stop() {
        pendingRetry = null
        pendingAlert = null
        dialog?.let { runCatching { it.dismiss() } }
        dialog = null
    }
}
