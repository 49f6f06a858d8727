/*
 * Bundles the grid, context, repository, label color, pre-leave callback and optional icon
 * executor as one value.
 */
package app.launcher.ui

import android.content.Context
import android.widget.GridLayout
import java.util.concurrent.ExecutorService

data class RunningFill(
    val host: GridLayout,
    val context: Context,
    val repo: AppRepository,
    val labelColor: Int,
    val onBeforeLeave: () -> Unit,
    val iconExecutor: ExecutorService?
)
