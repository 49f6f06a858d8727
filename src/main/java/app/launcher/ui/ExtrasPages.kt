package app.launcher.ui

/** The extras detail page the settings hub shows, if any. */
object ExtrasPages {
    @Volatile @JvmField var current: ExtrasPage? = null

    fun clearCurrent() {
        current = null
    }
}
