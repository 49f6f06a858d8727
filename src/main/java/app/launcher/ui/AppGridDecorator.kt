package app.launcher.ui

import android.content.ComponentName
import android.content.Context
import android.widget.GridLayout
import app.pip.PipShellHelper
import java.util.concurrent.ExecutorService

/**
 * Refills the running-apps grid: the tasks of `am stack list` are read on [populate]'s executor,
 * one [RecentItem] per package, and the grid is filled on the main thread by [GridRefreshTask].
 */
object AppGridDecorator {

    /**
     * A fill started here becomes the current request. Unless [immediate], the fill is dropped when
     * a newer request starts first and waits for the grid to be attached.
     */
    fun populate(
        host: GridLayout,
        context: Context,
        repo: CacheCleaner,
        labelColor: Int,
        onBeforeLeave: Function0<*>,
        executor: ExecutorService,
        immediate: Boolean
    ) {
        val token = ++LauncherHandlers.requestId
        val appContext = context.applicationContext
        executor.execute {
            val items = loadRunningApps(appContext)
            LauncherHandlers.mainHandler.post(
                GridRefreshTask(token, host, items, context, repo, labelColor, { onBeforeLeave(); Unit }, executor, if (immediate) 1 else 0)
            )
        }
    }

    /** Running tasks in stack order, first task of each package only; the launcher itself is left out. */
    fun loadRunningApps(context: Context): List<Any?> {
        val output = runCatching { PipShellHelper.exec("am stack list", 3000L) }.getOrDefault("")
        val pm = context.packageManager
        val seen = HashSet<String>()
        val items = ArrayList<Any?>()
        var stackId = ""
        for (line in output.lines()) {
            val stack = STACK_ID.find(line)
            if (stack != null) {
                stackId = stack.groupValues[1]
                continue
            }
            val task = PipShellHelper.LINE_PATTERN.matcher(line)
            if (!task.find()) continue
            val component = ComponentName.unflattenFromString(task.group(2)) ?: continue
            val pkg = component.packageName
            if (pkg == context.packageName || !seen.add(pkg)) continue
            val label = runCatching { pm.getApplicationInfo(pkg, 0).loadLabel(pm) }.getOrDefault(pkg)
            items.add(RecentItem(component, stackId, label))
        }
        return items
    }

    private val STACK_ID = Regex("(?:Stack|RootTask) id=(\\d+)")
}
