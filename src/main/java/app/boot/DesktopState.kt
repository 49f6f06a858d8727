package app.boot

/** Whether the desktop's periodic work is suspended (the launcher is in the background). */
object DesktopState {
    @Volatile @JvmField var suspended = false

    fun setSuspended(value: Boolean) {
        suspended = value
    }
}
