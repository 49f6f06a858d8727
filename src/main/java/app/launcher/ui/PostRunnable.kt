package app.launcher.ui

/**
 * Runs a posted step on the handler it was posted to. Kind 15 (the one callers use) runs a
 * `() -> Any?` task, such as a picker or switch task handed over from a worker thread.
 */
class PostRunnable(private val kind: Int, private val task: Any) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        (task as () -> Any?).invoke()
    }
}
