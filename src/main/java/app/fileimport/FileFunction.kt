package app.fileimport

import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Lambda

/** File mappers: [kind] 0 tests for a non-directory, 1 gives the lower-cased name. */
class FileFunction(arity: Int, val kind: Int) : Lambda<Any?>(arity), (File) -> Any? {

    /**
     * Kind 0 returns true for anything that is not a directory. Other kinds lower-case the name
     * with Locale.ROOT, so the device locale never changes the result.
     */
    override fun invoke(file: File): Any? {
        return when (kind) {
            0 -> !file.isDirectory
            else -> file.name.lowercase(Locale.ROOT)
        }
    }

    companion object {
        val NOT_DIRECTORY = FileFunction(1, 0)

        val LOWERCASE_NAME = FileFunction(1, 1)
    }
}
