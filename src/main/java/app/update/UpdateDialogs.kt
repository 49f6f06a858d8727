/*
 * Shows the update prompt and short toast messages for the update flow. The prompt joins the
 * version name with the notes, or a fallback text when the notes are blank. Upgrade runs an
 * UpdateAction built with Action.UNINSTALL. Mandatory updates offer Exit, wired to onIgnore, while
 * optional ones offer Cancel, wired to cancelAction. A dismissal runs the same listener or action
 * as the neutral button.
 */
package app.update

import android.os.Handler
import android.os.Looper
import app.dock.pip.ConfirmClickListener
import app.launcher.ui.AckDialogListener
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppDialog
import app.launcher.ui.DialogDismissListener
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.ToastHelper
import app.launcher.ui.UninstallClickListener
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref

object UpdateDialogs {
  val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Returns true once the prompt is shown and its dismiss listener is set. A null from
   * showPromptDialog returns false and sets no listener.
   */
  fun showUpdateDialog(
    activity: HostActivity,
    info: UpdateInfo,
    cancelAction: UpdateAction,
    onIgnore: DismissListener
  ): Boolean {
    val notes =
      if (info.notes.isBlank()) activity.getString(R.string.update_hint_no_notes) else info.notes
    val message = activity.getString(
      R.string.update_dialog_message_full,
      info.versionName,
      notes
    )
    val upgradeAction = UpdateAction(
      activity = activity,
      info = info,
      action = Action.UNINSTALL
    )
    if (info.mandatory) {
      // One flag is shared by every listener of this dialog: once a button acted, the dismissal
      // does nothing more.
      val dialogRef = Ref.BooleanRef()
      val option = PromptDialogUtil.showPromptDialog(
        activity = activity,
        title = activity.getString(R.string.update_dialog_title),
        message = message,
        level = AlertLevel.INFO,
        positiveText = activity.getString(R.string.update_dialog_button_upgrade),
        positiveListener = AckDialogListener(dialogRef, upgradeAction, 0),
        neutralText = activity.getString(R.string.update_dialog_button_exit),
        neutralListener = ConfirmClickListener(dialogRef, onIgnore, activity)
      ) ?: return false
      // Dismissing a mandatory prompt runs onIgnore, the same listener as Exit, unless a button
      // has already acted.
      option.dismissListener = DialogDismissListener(dialogRef, onIgnore, 1)
      return true
    } else {
      val dialogRef = Ref.BooleanRef()
      val option = PromptDialogUtil.showPromptDialog(
        activity = activity,
        title = activity.getString(R.string.update_dialog_title),
        message = message,
        level = AlertLevel.INFO,
        positiveText = activity.getString(R.string.update_dialog_button_upgrade),
        positiveListener = AckDialogListener(dialogRef, upgradeAction, 0),
        neutralText = activity.getString(R.string.update_dialog_button_cancel),
        neutralListener = UninstallClickListener(dialogRef, cancelAction, activity, info)
      ) ?: return false
      // Dismissing an optional prompt runs cancelAction, the action the Cancel button also
      // receives along with the info.
      option.dismissListener = DialogDismissListener(dialogRef, cancelAction, 1)
      return true
    }
  }

  /**
   * Drops the message when the activity is finishing or destroyed; otherwise it shows the message
   * as a toast through ToastHelper.
   */
  fun showMessage(activity: HostActivity, msg: String) {
    if (activity.isFinishing || activity.isDestroyed) return
    ToastHelper.show(activity, msg, false)
  }
}
