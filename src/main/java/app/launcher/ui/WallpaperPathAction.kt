package app.launcher.ui

/** Applies path as the wallpaper, e.g. the neighbour of a deleted current wallpaper. */
class WallpaperPathAction(
    private val controller: WallpaperController,
    private val path: String,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        controller.applyPath(path)
        return Unit
    }
}
