package app.launcher.task

import java.io.File

/**
 * The import browser's way down the folders: [cache] is the folder shown and [extra] its display
 * name (a storage root's label); null at the storage-roots level.
 */
class FolderStack {
    private val trail = ArrayList<Pair<File, String?>>()

    val cache: File? get() = trail.lastOrNull()?.first
    val extra: String? get() = trail.lastOrNull()?.second

    fun push(dir: File, name: String?) {
        trail += dir to name
    }

    /** Goes up one folder; false when that leaves the storage-roots level. */
    fun popState(): Boolean {
        if (trail.isNotEmpty()) trail.removeAt(trail.lastIndex)
        return trail.isNotEmpty()
    }

    fun reset() {
        trail.clear()
    }
}
