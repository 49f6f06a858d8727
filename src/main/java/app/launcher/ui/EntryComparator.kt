package app.launcher.ui

import java.io.File

/** Orders wallpaper files by name, ignoring case, then by full path. */
class EntryComparator(private val kind: Int) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val byName = a.name.compareTo(b.name, ignoreCase = true)
        return if (byName != 0) byName else a.absolutePath.compareTo(b.absolutePath)
    }
}
