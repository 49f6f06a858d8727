/*
 * Shows a toast, stores the owner's package in LauncherHandlers.pendingRemovedPackage and removes
 * every grid child tagged with that package name. It then posts a BackgroundTask for the same grid
 * to the main handler 300 ms later. That task uses the given icon executor, or
 * BackgroundExecutors.primaryExecutor when none is given.
 */
package app.launcher.ui

import android.content.Context
import android.widget.GridLayout
import com.fenvevia.qiangu.launcher.R
import java.util.concurrent.ExecutorService
import app.localmusic.BackgroundTask

internal class ClearTaggedViewsAction(
    private val owner: RecentItem,
    private val context: Context,
    private val layout: GridLayout,
    private val repo: AppRepository,
    private val labelColor: Int,
    private val onBeforeLeave: () -> Unit,
    private val iconExecutor: ExecutorService?
) : () -> Unit {

    override fun invoke() {
        val pkg = owner.component.packageName
        ToastUtils.show(context.applicationContext, false, R.string.uninstall_toast_tip)
        LauncherHandlers.pendingRemovedPackage = pkg
        if (pkg.isNotEmpty()){
            var i = 0
            while (i < layout.childCount) {
                val child = layout.getChildAt(i)
                if (child.tag == pkg) {
                    // Removing a child shifts later children down one index, so i is not advanced.
                    // With children tagged A, pkg, pkg, B, both pkg views go and B is then checked
                    // at index 1.
                    layout.removeViewAt(i)
                    continue
                }
                i++
            }
        }
        LauncherHandlers.mainHandler.postDelayed(BackgroundTask(
            layout,
            context,
            repo,
            labelColor,
            onBeforeLeave,
            iconExecutor ?: BackgroundExecutors.primaryExecutor
        ), 300)
    }
}
