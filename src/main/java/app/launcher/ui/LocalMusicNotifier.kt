package app.launcher.ui

/** The wallpaper manage list, which the wallpaper list update names LocalMusicNotifier. */
typealias LocalMusicNotifier = ImportDialogController
