package app.launcher.ui

/** The wallpaper file lists are called by this name in the desktop and task code. */
typealias WallpaperFiles = MediaFileUtils
