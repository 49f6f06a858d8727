package app.boot

/** Whether the nav bar's music card is up to show the playing track. */
object DockMusicStore {
    fun isEnabled(): Boolean = NavBarOverlay.edgeBarRef?.get() != null
}
