package app.boot

import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.AppListActivity

/**
 * The app-list screen's grid callbacks, selected by [kind]:
 *   - 7: the grid was laid out: the screen shows the apps it holds, or loads them when it has
 *     none yet.
 */
class DockHolder(val activity: AppListActivity, val kind: Int) : (RecyclerView) -> Any? {
    override fun invoke(grid: RecyclerView): Any? {
        if (!activity.isAlive()) return Unit
        val target = activity.currentTarget
        if (target != null) activity.applyTarget(target) else activity.appLoader()
        return Unit
    }
}
