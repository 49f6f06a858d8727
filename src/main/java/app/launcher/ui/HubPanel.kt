package app.launcher.ui

/** What the settings entry opens: the full hub, or straight into the lyric or equalizer page. */
enum class HubPanel {
    Hub,
    Lyric,
    Equalizer
}

/** The hub mode in force: set for this run by [activeMode], remembered across runs as [persistedMode]. */
object HubPanelMode {
    @Volatile @JvmField var activeMode: HubPanel? = null
    @Volatile @JvmField var persistedMode: HubPanel = HubPanel.Hub
}
