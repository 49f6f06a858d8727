/*
 * Turns a tap into one of three actions, picked by the kind tag. The private constructor stores a
 * kind tag and five untyped slots. Each public constructor fills those slots in its own order.
 * onClick casts the slots back using that same order. Kind 0 sets a width value and refreshes the
 * width controls. Kind 1 closes a dialog and starts a pay order. Kind 2 asks for confirmation
 * before handing off to ResetClickListener.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.callback.ResultCallback
import app.apps.PayPackage
import app.launcher.ui.AppUtils
import app.savedstate.HostActivity
import kotlin.jvm.internal.Ref

/**
 * The slot meanings depend on kind. With kind 2, state is the Context, option the BarType, and
 * target the ResultCallback. With kind 0, state is the width ref and chips and target are the two
 * buttons. With kind 1, state is the QR flag and target the PayPackage.
 */
class ActionClickListener2 private constructor(
    private val kind: Int,
    private val index: Int,
    private val state: Any?,
    private val option: Any?,
    private val panel: Any?,
    private val chips: Any?,
    private val target: Any?
) : View.OnClickListener {
    constructor(
        index: Int,
        kind: BarType,
        context: Context,
        panel: View,
        callback: ResultCallback,
        chips: List<ResultCallback>
    ) : this(
        2,
        index,
        context,
        kind,
        panel,
        chips,
        callback
    )

    constructor(
        index: Int,
        firstButton: ImageButton,
        secondButton: ImageButton,
        valueText: TextView,
        activity: HostActivity,
        widthDp: Ref.IntRef
    ) : this(
        0,
        index,
        widthDp,
        valueText,
        activity,
        firstButton,
        secondButton
    )

    constructor(
        proceedingToQr: Ref.BooleanRef,
        handle: Ref.ObjectRef<*>,
        controller: DeskPanelController,
        railView: View,
        pkg: PayPackage,
        index: Int
    ) : this(
        1,
        index,
        proceedingToQr,
        handle,
        controller,
        railView,
        pkg
    )

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val widthDp = state as Ref.IntRef
                val activity = panel as HostActivity
                // The tapped index becomes the new width before the controls are redrawn.
                // updateWidthControls therefore reads the updated value from the shared ref.
                widthDp.element = index
                AppUtils.updateWidthControls(widthDp, option as TextView, activity, chips as ImageButton, target as ImageButton)
            }
            1 -> {
                val proceedingToQr = state as Ref.BooleanRef
                val handle = option as Ref.ObjectRef<*>
                val controller = panel as DeskPanelController
                val railView = chips as View
                val pkg = target as PayPackage
                // The flag is set before the dialog is dismissed. Anything that reads it while the
                // dismissal runs already sees true.
                proceedingToQr.element = true
                // The ref may hold no dialog yet. In that case nothing is dismissed and the pay
                // order is still created.
                val dlg = handle.element as AppDialog?
                dlg?.dismiss()
                controller.createPayOrder(railView, pkg, index)
            }
            else -> {
                val context = state as Context
                val kind = option as BarType
                val panelView = panel as View
                @Suppress("UNCHECKED_CAST")
                val chipList = chips as List<ResultCallback>
                val host = StatusItemBinder.findHostActivity(context)
                // Without a host activity no dialog can be shown, so only a toast is given.
                if (host == null) {
                    StatusItemBinder.showUnavailableToast(context, kind)
                } else {
                    // Only the first two BarType constants have a title. Any later ordinal throws
                    // InvalidLevelException before a dialog appears.
                    val titleResId = when (kind.ordinal) {
                        0 -> 2131821584
                        1 -> 2131821585
                        else -> throw InvalidLevelException()
                    }
                    val title = context.getString(titleResId)
                    val message = context.getString(2131821583)
                    val confirmText = context.getString(2131821581)
                    // Confirming the dialog hands off to a listener built from the same index,
                    // kind, panel and callbacks. This listener itself does nothing beyond showing
                    // the prompt.
                    val onConfirm = ResetClickListener(
                        index,
                        kind,
                        context,
                        panelView,
                        target as ResultCallback,
                        chipList
                    )
                    val cancelText = context.getString(2131820827)
                    PromptDialogUtil.showPromptDialog(
                        host,
                        title,
                        message,
                        null,
                        AlertLevel.WARNING,
                        confirmText,
                        onConfirm,
                        cancelText
                    )
                }
            }
        }
    }
}
