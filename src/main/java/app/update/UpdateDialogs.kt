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
   * Returns false when the prompt could not be shown and true once it is displayed.
   */
  fun showUpdateDialog(
    activity: HostActivity,
    info: UpdateInfo,
    cancelAction: UpdateAction,
    onIgnore: DismissListener
  ): Boolean {
    // Blank release notes are replaced by a placeholder text.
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
    // Mandatory updates offer Exit, which calls onIgnore, instead of Cancel. A dismissal counts as
    // IGNORE.
    if (info.mandatory) {
      // One holder is shared by every listener of this dialog, so each of them works on the same
      // dialog.
      val dialogRef = Ref.ObjectRef<AppDialog>()
      val option = PromptDialogUtil.showPromptDialog(
        activity = activity,
        title = activity.getString(R.string.update_dialog_title),
        message = message,
        level = AlertLevel.INFO,
        showAlert = null,
        positiveLabel = activity.getString(R.string.update_dialog_button_upgrade),
        positiveClick = AckDialogListener(
          dialogRef = dialogRef,
          downloadAction = upgradeAction
        ),
        neutralLabel = activity.getString(R.string.update_dialog_button_exit),
        neutralClick = ConfirmClickListener(
          dialogRef = dialogRef,
          onIgnore = onIgnore,
          activity = activity
        )
      ) ?: return false
      option.dismissListener = DialogDismissListener(
        dialogRef = dialogRef,
        action = Action.IGNORE
      )
      return true
    } else {
      val dialogRef = Ref.ObjectRef<AppDialog>()
      val option = PromptDialogUtil.showPromptDialog(
        activity = activity,
        title = activity.getString(R.string.update_dialog_title),
        message = message,
        level = AlertLevel.INFO,
        showAlert = null,
        positiveLabel = activity.getString(R.string.update_dialog_button_upgrade),
        positiveClick = AckDialogListener(
          dialogRef = dialogRef,
          downloadAction = upgradeAction
        ),
        neutralLabel = activity.getString(R.string.update_dialog_button_cancel),
        neutralClick = UninstallClickListener(
          dialogRef = dialogRef,
          uninstallAction = cancelAction,
          activity = activity,
          info = info
        )
      ) ?: return false
      // For optional updates, a dismissal is treated like the cancel button.
      option.dismissListener = DialogDismissListener(
        dialogRef = dialogRef,
        action = Action.UNINSTALL
      )
      return true
    }
  }

  fun showMessage(activity: HostActivity, msg: String) {
    // No toast is shown for an activity that is finishing or destroyed.
    if (activity.isFinishing || activity.isDestroyed) return
    ToastHelper.show(activity, msg, false)
  }
}
