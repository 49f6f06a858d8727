/*
 * Repopulates a grid through LauncherHandlers.populate. In mode 0 the task runs only if its token
 * still equals LauncherHandlers.requestId, so a newer request turns older tasks into no-ops. If
 * the grid is not yet attached to a window, the task reposts itself to the grid in mode 1, which
 * populates without checking the token or attachment again.
 */
package app.launcher.ui

import android.content.Context
import android.widget.GridLayout
import java.util.concurrent.ExecutorService

class GridRefreshTask(
    val token: Int,
    val host: GridLayout,
    val items: List<Any?>,
    val context: Context,
    val repo: CacheCleaner,
    val totalPages: Int,
    val onBeforeLeave: () -> Any,
    val executor: ExecutorService,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
        0 -> {
                // 仅当令牌仍是最新时刷新；未附加到窗口时延后执行
                if (token == LauncherHandlers.requestId) {
                    if (host.isAttachedToWindow) {
                        LauncherHandlers.populate(host, context, repo, totalPages, { onBeforeLeave() }, executor, items)
                    } else {
                        host.post(GridRefreshTask(token, host, items, context, repo, totalPages, onBeforeLeave, executor, 1))
                    }
                }
        }
        else -> {
                LauncherHandlers.populate(host, context, repo, totalPages, { onBeforeLeave() }, executor, items)
        }
        }
    }
}
