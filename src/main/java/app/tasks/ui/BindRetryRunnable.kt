package app.tasks.ui

/** Something that binds again when a posted retry ([AppListAdapter] kind 0) for [token] runs. */
fun interface BindRetryRunnable {
    fun retry(token: Int)
}
