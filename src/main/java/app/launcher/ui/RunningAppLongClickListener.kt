/*
 * Long-pressing a running-app tile opens the running-app menu for the tile's package and stack,
 * and gives the menu a clear action built from the tile, its grid, its index and the executor.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.GridLayout
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastModule
import app.callback.ValueProvider
import java.util.concurrent.ExecutorService

class RunningAppLongClickListener(
    val item: RecentItem,
    val context: Context,
    val tile: View,
    val host: GridLayout,
    val repo: CacheCleaner,
    val tileIndex: Int,
    val onBeforeLeave: ValueProvider,
    val executor: ExecutorService
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val packageName = item.component.packageName
        // The lambda defers onBeforeLeave, so the action calls it only when it runs.
        val clearAction = ClearTaggedViewsAction(item, context, host, repo, tileIndex, { onBeforeLeave() }, executor)
        InstrumentCastModule.showRunningAppMenu(context, tile, packageName, item.stackId, clearAction, null)
        // Returning true marks the long press as consumed.
        return true
    }
}
