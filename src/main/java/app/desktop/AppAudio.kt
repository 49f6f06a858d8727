package app.desktop

/** The app's audio state: whether the PiP dock is showing (its apps then own the sound). */
object AppAudio {
    @Volatile
    private var pipShowing = false

    val isPipActive: Boolean get() = pipShowing

    fun setPipActive(active: Boolean) {
        pipShowing = active
    }
}
