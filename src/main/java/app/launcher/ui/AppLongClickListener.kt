/*
 * Handles a long press on an app row. Unless the row's package is the launcher's own, it opens
 * InstrumentCastModule.showIdleAppMenu on the row's item view, passing the package, the component
 * name built from package and className, and three action objects bound to the adapter.
 */
package app.launcher.ui

import android.content.ComponentName
import android.view.View
import app.dock.pip.ActionLambda
import app.launcher.task.DockActionTask
import app.launcher.task.SwitchTask
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule

internal class AppLongClickListener(
    val packageName: String?,
    val owner: AppListAdapter2,
    val holder: ItemViewHolder,
    val className: String,
    val row: AppEntry
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // The launcher's own entry gets no idle-app menu.
        return if (packageName == owner.uiContext.packageName) {
            false
        } else {
            // Only the launcher's own package is filtered out above, so a null packageName throws
            // here instead of returning false.
            val pkg = packageName!!
            InstrumentCastModule.showIdleAppMenu(
                owner.uiContext,
                holder.itemView,
                pkg,
                ComponentName(pkg, className).flattenToString(),
                DockActionTask(3, owner),
                SwitchTask(owner, 11, pkg),
                ActionLambda(owner, pkg, row, 2),
            )
            // Returning true consumes the press, so no click follows it.
            true
        }
    }
}
