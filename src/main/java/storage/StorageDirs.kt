package storage

import java.io.File

/** Storage roots as found on the unit. */
object StorageDirs {
    /** The [roots] that exist and can be read, each once. */
    fun existing(roots: List<File>): List<File> =
        roots.filter { it.isDirectory && it.canRead() }.distinctBy { it.absolutePath }
}
