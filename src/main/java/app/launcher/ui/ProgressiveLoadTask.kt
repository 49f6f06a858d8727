/*
 * Runs two loads one after the other on the calling thread. A usable fast result is posted early
 * through DispatchTask. The full result is then posted in a GuardedUpdateTask with the quick
 * result as fallback, so a usable quick result is left in place and onFullyEmpty runs only when
 * neither result is usable.
 */
package app.launcher.ui

import app.launcher.task.DispatchTask

class ProgressiveLoadTask(
    val isUsable: (Any?) -> Any?,
    val postUi: (Any?) -> Any?,
    val loadFast: () -> Any?,
    val generation: Int,
    val currentGeneration: () -> Any?,
    val isUiActive: () -> Any?,
    val onPresent: (Any?) -> Any?,
    val loadFull: () -> Any?,
    val keepEmpty: Boolean,
    val onFullyEmpty: () -> Any?,
) : Runnable {
    /** Posts the quick result when it is usable, then hands the full result to the UI thread. */
    override fun run() {
        val quick = runCatching { loadFast() }.getOrNull()
        if (quick != null && isUsable(quick) as Boolean) {
            postUi(
                DispatchTask(generation, currentGeneration, isUiActive, onPresent, quick, 7),
            )
        }
        // A failed load becomes null, so the guarded task is always posted.
        val full = runCatching { loadFull() }.getOrNull()
        postUi(
            GuardedUpdateTask(generation, currentGeneration, isUiActive, full, isUsable, quick, keepEmpty, onFullyEmpty, onPresent),
        )
    }
}
