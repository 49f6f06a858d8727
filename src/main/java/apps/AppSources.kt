package apps

/**
 * Start and finish hooks of the list overlay's app load that [app.launcher.ServiceController]
 * starts while an earlier load is still pending.
 */
object AppSources {
    /** True while such a load is under way. */
    @Volatile @JvmField var loading = false

    val primary: () -> Any? = { loading = true }

    val secondary: () -> Any? = { loading = false }
}
