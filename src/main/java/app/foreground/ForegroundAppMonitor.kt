package app.foreground

/** Package of the app in the foreground, as the accessibility service last saw it. */
object ForegroundAppMonitor {
    @Volatile @JvmField var currentPackage: String? = null
}
