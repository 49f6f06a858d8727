package app.launcher.ui

/** The wallpaper controller's posted steps, as the wallpaper scan task names them. */
typealias ControllerTask = WallpaperTask2
