package app.launcher.ui

/**
 * Loads a wallpaper preview image off the UI thread; the job is MultiTaskRunnable's mode 1
 * (path, width, height, host, closed, image), which callers also name ImagePreviewLoader.
 */
typealias ImagePreviewLoader = MultiTaskRunnable
