package app.launcher.ui

class GuardedUpdateTask(
    val generation: Int,
    val currentGeneration: () -> Any?,
    val isUiActive: () -> Any?,
    val value: Any?,
    val isUsable: (Any?) -> Any?,
    val fallback: Any?,
    val keepEmpty: Boolean,
    val onFullyEmpty: () -> Any?,
    val onPresent: (Any?) -> Any?,
) : Runnable {
    /**
     * Runs only while the generation is current and the UI is active. Presents the value when it
     * is usable; otherwise calls onFullyEmpty unless the fallback was usable or keepEmpty is set.
     */
    override fun run() {
        // A stale generation or an inactive UI drops the update. currentGeneration must return a
        // Number and isUiActive a Boolean.
        if (generation != (currentGeneration() as Number).toInt() || !(isUiActive() as Boolean)) return
        when {
            value != null && isUsable(value) as Boolean -> onPresent(value)
            // The fallback was already presented, so it stays on screen.
            fallback != null && isUsable(fallback) as Boolean -> Unit
            !keepEmpty -> onFullyEmpty()
        }
    }
}
