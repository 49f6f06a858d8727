/*
 * Finds photo and video files under the media roots and matches paths against them. collectMedia
 * walks each existing root, keeps non-empty files that pass a filter, drops duplicates by
 * lowercased canonical path and sorts the rest. indexOfPath compares on that same key, so a path
 * finds its file even when spelled differently.
 */
package app.launcher.ui

import android.content.Context
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale
import storage.StorageDirs

object MediaFileUtils {
    val imageExtensions = setOf("jpg", "jpeg", "jpe", "png", "webp")
    val videoExtensions = setOf("mp4", "webm")

    fun hasExtension(name: String, extensions: Set<String>): Boolean {
        val dot = name.lastIndexOf('.')
        // A name with no dot or a trailing dot has no extension. "a.JPG" yields "jpg" and matches,
        // and ".png" also counts as png.
        if (dot < 0 || dot >= name.length - 1) return false
        return name.substring(dot + 1).lowercase(Locale.US) in extensions
    }

    fun isVideoFile(file: File): Boolean = file.isFile && file.length() > 0 && hasExtension(file.name, videoExtensions)

    fun isVideoPath(path: String): Boolean = !path.isBlank() && hasExtension(File(path).name, videoExtensions)

    fun indexOfPath(path: String?, files: List<File>): Int {
        if (path.isNullOrBlank()) return -1
        val target = canonicalPath(path)
        return files.indexOfFirst { canonicalKey(it) == target }
    }

    fun floorMod(i: Int, mod: Int): Int {
        // A non-positive modulus returns -1; otherwise negatives wrap. For example, floorMod(-1,
        // 5): -1 % 5 is -1, plus 5 gives 4.
        if (mod <= 0) return -1
        val r = i % mod
        return if (r < 0) r + mod else r
    }

    fun isMediaFile(file: File): Boolean =
        (file.isFile && hasExtension(file.name, imageExtensions)) || isVideoFile(file)

    fun listMedia(context: Context, video: Boolean): List<File> =
        if (video) listVideos(context) else listPhotos(context)

    fun listPhotos(context: Context): List<File> =
        collectMedia(context) { hasExtension(it.name, imageExtensions) }

    fun listVideos(context: Context): List<File> =
        collectMedia(context) { isVideoFile(it) }

    fun collectMedia(context: Context, matches: (File) -> Boolean): List<File> {
        // Keyed by canonicalKey, and putIfAbsent keeps the first file found, so a file reached
        // from two roots appears once.
        val unique = LinkedHashMap<String, File>()
        for (root in StorageDirs.existing(AppUtils.mediaRoots())) {
            AppUtils.listFiles(context, root)
                .filter { it.isFile && it.length() > 0 && matches(it) }
                .forEach { file -> unique.putIfAbsent(canonicalKey(file), file) }
        }

        // The final order comes from EntryComparator(5), not from the order in which the roots
        // were walked.
        return unique.values.sortedWith(EntryComparator(5))
    }

    fun canonicalKey(file: File): String = canonicalPath(file.absolutePath)

    // Falls back to the given path when it cannot be resolved; compared case-insensitively.
    fun canonicalPath(path: String): String =
        runCatching { File(path).canonicalPath }.getOrDefault(path).lowercase(Locale.US)
}
