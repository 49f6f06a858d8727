package app.launcher.task

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dock.pip.ActionClickListener
import app.launcher.ui.AppDialog
import app.launcher.ui.DialogHelper
import app.launcher.ui.ImportDialogController
import com.fenvevia.qiangu.launcher.R
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Click listener shared by file rows and dialog buttons. [mode] decides what [target] and [payload] hold
 * and what [flag] means:
 *  - 0: a [BrowseAdapter] and its [BrowseEntry]; the row is selected unless [flag] is set.
 *  - 1: a pick callback and its file; called unless [flag] is set.
 *  - 2: a dialog button listener and the dialog handle; [flag] dismisses the dialog afterwards.
 *  - other: an [ImportDialogController] and a file; shows the confirmation dialog for the file.
 */
class DialogClickListener private constructor(
    private val mode: Int,
    private val target: Any?,
    private val payload: Any?,
    private val flag: Boolean,
) : View.OnClickListener {

    /**
     * handle.element is read only at click time, so the dialog can be assigned after this listener
     * is built.
     */
    constructor(listener: DialogInterface.OnClickListener?, handle: Ref.ObjectRef<AppDialog>, dismiss: Boolean) :
        this(2, listener, handle, dismiss)

    /**
     * For mode 0 the adapter must be a BrowseAdapter and payload a BrowseEntry. Otherwise the
     * casts in onClick throw ClassCastException.
     */
    constructor(adapter: RecyclerView.Adapter<*>, flag: Boolean, payload: Any?, mode: Int) :
        this(mode, adapter, payload, flag)

    /**
     * When disabled is true, clicks are ignored and onPick is never called.
     */
    constructor(disabled: Boolean, onPick: (File) -> Unit, file: File) :
        this(1, onPick, file, disabled)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val owner = target as BrowseAdapter
                val entry = payload as BrowseEntry
                if (owner.visibilityCheck() && !flag) {
                    owner.onSelect(entry.file, v)
                }
            }
            1 -> {
                val onPick = target as (File) -> Unit
                val file = payload as File
                if (!flag) {
                    onPick(file)
                }
            }
            2 -> {
                val handle = payload as Ref.ObjectRef<AppDialog>
                val listener = target as DialogInterface.OnClickListener?
                if (listener != null) {
                    // The listener always receives BUTTON_POSITIVE, whichever view was clicked. An
                    // unset handle throws here.
                    val dialog = handle.element
                        ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                }
                // The dialog is dismissed after the listener has run, never before.
                if (flag) {
                    val dialog = handle.element
                        ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")
                    dialog.dismiss()
                }
            }
            else -> {
                val controller = target as ImportDialogController
                val file = payload as File
                // Any dialog the controller already holds is dismissed and cleared before the
                // confirmation opens.
                controller.dialog?.dismiss()
                controller.dialog = null
                val titleRes = if (flag) R.string.file_confirm_title_selected else R.string.file_confirm_title
                val activity = controller.host
                val title = activity.getString(titleRes)
                val positive = activity.getString(R.string.file_confirm_ok)
                // The positive button goes to ActionClickListener mode 5 with this file; cancel
                // has no listener.
                DialogHelper.showDialog(activity, title, file.name, null,
                    positiveText = positive, positiveListener = ActionClickListener(controller, 5, file),
                    negativeText = activity.getString(R.string.cancel), negativeListener = null,
                    cancelable = false, dialogWidth = 0)
            }
        }
    }
}
