package app.boot

import app.launcher.ui.AcTarget

/**
 * A result callback bound to the [index] (generation or launch round) it was made for, selected
 * by [kind]; a result for an index that is no longer current is dropped:
 *   - 3: a loaded app list is applied to the app-list overlay.
 *   - 4: the desktop came back (true) during the boot launch's return home: the round is done.
 */
class IndexedFunction(val index: Int, val kind: Int) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        when (kind) {
            3 -> {
                if (result is AcTarget) AppListOverlay.applyAppList(result, index)
            }
            else -> {
                if (result == true && index == BootLaunchAppTask.bootGeneration.get()) {
                    BootLaunchAppTask.reclaim("returned home")
                }
            }
        }
        return Unit
    }
}
