package app.launcher.ui

/** The music card's entry in [app.dock.pip.WidgetUpdater.listeners]: which card to refresh. */
class MusicCardListener(val panel: MusicCoverController)
