package app.fileimport

import android.content.Context
import java.io.File

/** Deletes [file] from shared storage; false when it stays. */
fun deleteFileFromExternal(context: Context, file: File): Boolean =
    runCatching { !file.exists() || file.delete() }.getOrDefault(false)

/** Copies [source] over [target] in shared storage; the placed file, or null when it could not be written. */
fun placeFileInExternal(context: Context, source: File, target: File): File? =
    runCatching {
        target.parentFile?.mkdirs()
        source.copyTo(target, overwrite = true)
        target.takeIf { it.isFile && it.length() == source.length() }
    }.getOrNull()

/** [file] when this app can read it, else null. */
fun resolveExternalFileForRead(context: Context, file: File): File? =
    file.takeIf { it.isFile && it.canRead() }
