package app.launcher.task

import app.launcher.ui.StorageBadge
import java.io.File

/**
 * One row in the import path-browser: a folder, an audio file, or a storage root.
 *
 * Storage-root rows carry their [badge] and a [displayName]. Plain folders/files
 * use the defaults (no badge, no custom name).
 */
data class BrowseEntry(
    val file: File,
    val isAudio: Boolean,
    val displayName: String? = null,
    val badge: StorageBadge = StorageBadge.NONE
)
