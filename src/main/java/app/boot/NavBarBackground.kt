package app.boot

/**
 * Keeps the launcher's nav bar background in step with what the desktop shows over it: after an
 * overlay opens or closes, or the music card is docked or pinned, the bar redraws its background.
 */
object NavBarBackground {

    /** True while the desktop shows its music card. */
    @Volatile @JvmField var musicCardShown = false

    fun update() {
        LauncherHelper.requestNavInit()
    }

    fun setMusicCardShown(shown: Boolean) {
        if (musicCardShown == shown) return
        musicCardShown = shown
        update()
    }
}
