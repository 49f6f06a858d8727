/*
 * Routes one click on a status bar chip by mode: modes 0 and 2 open the space width dialog, mode 3
 * and any unknown value start adding a space, and modes 1 and 4 open a picker of existing spaces
 * or saved apps. A picker inflates a container, adds one numbered text row per entry and shows it
 * in a prompt dialog. Each row's listener gets a ButtonActionLambda selection callback and a
 * holder for that dialog. Modes 1 and 4 check editable themselves and show a toast when it is
 * false.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.cache.BarSpaceInstance
import app.launcher.ActivityLauncher
import app.settings.PermissionUtils

/**
 * Every field is passed unchanged to StatusItemBinder or to the row listeners and callbacks, so
 * mode alone decides what a click does.
 */
class ChipClickListener(
    val mode: Int,
    val chip: Chip2,
    val kind: BarType,
    val context: Context,
    val item: View,
    val badgeAdd: ImageButton,
    val badgeRemove: ImageButton,
    val label: TextView,
    val editable: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                StatusItemBinder.showSpaceWidthDialog(editable, context, kind, item, label, chip, badgeAdd, badgeRemove)
            }
            1 -> {
                val navItems = StatusItemBinder.navItems
                if (!editable) {
                    StatusItemBinder.showUnavailableToast(context, kind)
                } else {
                    // With no selected spaces nothing happens, not even a toast.
                    val selectedCount = StatusItemBinder.getSelectedCount(context, kind)
                    if (selectedCount > 0) {
                        val activity = StatusItemBinder.findHostActivity(context)
                        // Without a host activity the click is dropped silently, since the picker
                        // needs an activity to inflate and show its views.
                        if (activity == null) {
                            return
                        }
                        val onSelect = ButtonActionLambda(2, chip, kind, context, item, badgeAdd, badgeRemove, label, editable)
                        // Only the first two ordinals of kind have a space source; any other kind
                        // throws NoWhenBranchMatchedException.
                        val list = when (kind.ordinal) {
                            0 -> ActivityLauncher.getSpaces(activity)
                            1 -> PermissionUtils.getSpaces(activity)
                            else -> throw NoWhenBranchMatchedException()
                        }
                        // An empty list shows no dialog.
                        if (!list.isEmpty()) {
                            val inflate = LayoutInflater.from(activity).inflate(2131492939, null as ViewGroup?, false)
                            // The one-slot holder is created before the rows so every row listener
                            // shares it; it is filled only after showPromptDialog returns, so it
                            // holds null until the dialog exists.
                            val resultHolder = arrayOfNulls<AppDialog>(1)
                            val viewById = inflate.findViewById<LinearLayout>(2131296976)
                            val from = LayoutInflater.from(activity)
                            list.forEachIndexed { index, next ->
                                val index2 = index + 1
                                val barSpaceInstance = next as BarSpaceInstance
                                val textView = from.inflate(2131492986, viewById, false) as TextView
                                // Row labels are one-based: the space at index 0 is labelled 1,
                                // together with its widthDp.
                                textView.text = activity.getString(2131821470, index2, barSpaceInstance.widthDp)
                                textView.setOnClickListener(TileClickListener(kind, activity, barSpaceInstance, onSelect, resultHolder, 0))
                                viewById.addView(textView)
                            }
                            resultHolder[0] = PromptDialogUtil.showPromptDialog(
                                activity,
                                activity.getString(2131821471),
                                null as CharSequence?,
                                inflate,
                                AlertLevel.NONE,
                                activity.getString(2131822689),
                                null as DialogInterface.OnClickListener?,
                                null as String?
                            )
                        }
                    }
                }
            }
            2 -> {
                StatusItemBinder.showSpaceWidthDialog(editable, context, kind, item, label, chip, badgeAdd, badgeRemove)
            }
            3 -> {
                StatusItemBinder.onAddSpaceClick(editable, context, kind, item, label, chip, badgeAdd, badgeRemove)
            }
            4 -> {
                val navItems2 = StatusItemBinder.navItems
                if (!editable) {
                    StatusItemBinder.showUnavailableToast(context, kind)
                } else if (ActivityLauncher.getSavedApps(context).size > 0) {
                    val activity2 = StatusItemBinder.findHostActivity(context)
                    if (activity2 == null) {
                        return
                    }
                    val onSelect2 = ButtonActionLambda(0, chip, kind, context, item, badgeAdd, badgeRemove, label, editable)
                    val apps = ActivityLauncher.getSavedApps(activity2)
                    if (!apps.isEmpty()) {
                        val inflate2 = LayoutInflater.from(activity2).inflate(2131492939, null as ViewGroup?, false)
                        val resultHolder2 = arrayOfNulls<AppDialog>(1)
                        val viewById2 = inflate2.findViewById<LinearLayout>(2131296976)
                        val from2 = LayoutInflater.from(activity2)
                        apps.forEachIndexed { index3, next2 ->
                            val index4 = index3 + 1
                            val pkg = next2 as String
                            val textView2 = from2.inflate(2131492986, viewById2, false) as TextView
                            // Apps are labelled only by their one-based position; the package name
                            // goes to DialogFlow, not into the label.
                            textView2.text = activity2.getString(2131821463, index4)
                            textView2.setOnClickListener(DialogFlow(activity2, pkg, onSelect2, resultHolder2))
                            viewById2.addView(textView2)
                        }
                        resultHolder2[0] = PromptDialogUtil.showPromptDialog(
                            activity2,
                            activity2.getString(2131821464),
                            null as CharSequence?,
                            inflate2,
                            AlertLevel.NONE,
                            activity2.getString(2131822689),
                            null as DialogInterface.OnClickListener?,
                            null as String?
                        )
                    }
                }
            }
            else -> {
                StatusItemBinder.onAddSpaceClick(editable, context, kind, item, label, chip, badgeAdd, badgeRemove)
            }
        }
    }
}
