package app.localmusic

/** Hands the music screen's cleared browse rows to whoever waits for them while the screen is in the background. */
class UiDispatcher(private val onUpdate: (List<LocalMusicTrack>) -> Unit) {
    fun update(rows: List<LocalMusicTrack>) = onUpdate(rows)

    companion object {
        /** The refreshBrowse mode that rebuilds the list and forgets the last render. */
        const val refreshMode = 1
    }
}
