package app.launcher.task

import java.io.File
import java.util.Locale

/** Selectors over a browsed file: whether it is not a folder, and its lower-cased name. */
object FileSelector {
    /**
     * Used as a sort key, false sorts before true, so folders come before files.
     */
    val filesLast: (File) -> Comparable<*> = { !it.isDirectory }
    val lowerCaseName: (File) -> Comparable<*> = { it.name.lowercase(Locale.ROOT) }
}
