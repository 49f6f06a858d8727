/*
 * Wraps a file as a one-argument callback whose kind picks the action: 0 copies the file into a
 * given File, 1 points a MediaPlayer at it, any other kind resolves a child path.
 */
package app.fileimport

import android.media.MediaPlayer
import java.io.File
import kotlin.jvm.internal.Lambda

class FileTask(val file: File, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val stagedRestore = p1 as File
            file.inputStream().use { input ->
                stagedRestore.outputStream().use { output -> input.copyTo(output) }
            }
            // The when is an expression, so the copy branch returns Unit explicitly to give a
            // value like the other branches.
            Unit
        }
        1 -> {
            val player = p1 as MediaPlayer
            player.setDataSource(file.absolutePath)
        }
        else -> {
            val name = p1 as String
            File(file, name)
        }
    }
}
