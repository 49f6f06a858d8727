package app.localmusic

import app.launcher.ui.BadgeType
import java.io.File

/** One row of the folder-root picker: a folder, a track in it, or the "more tracks" hint. */
data class FileRow(
    val role: MediaControlGate,
    val file: File?,
    val displayName: String,
    val flag: Boolean,
    val badge: BadgeType,
    val size: Long,
) {
    val type: MediaControlGate get() = role
    /** The title a folder row opens under. */
    val path: String get() = displayName
}

/** What one folder holds, as the picker lists it: sub-folders, tracks and how many tracks are left out. */
class ContentLayoutListener(val folders: List<File>, val tracks: List<LocalMusicTrack>, val hiddenCount: Int)
