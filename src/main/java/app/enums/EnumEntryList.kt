package app.enums

import java.io.Serializable

/** The constants of an enum as a read-only list, in ordinal order (stdlib's EnumEntries is sealed). */
internal class EnumEntryList<E : Enum<E>>(@JvmField val entries: Array<out E>) : AbstractList<E>(), Serializable {
    override val size: Int get() = entries.size
    /**
     * Relies on entries being ordered by ordinal, so lookup is one index check instead of a scan.
     */
    override fun contains(element: E): Boolean = entries.getOrNull(element.ordinal) == element
    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }
    override fun indexOf(element: E): Int {
        val i = element.ordinal
        return if (entries.getOrNull(i) == element) i else -1
    }
    /**
     * Each constant sits only at its ordinal, so first and last index coincide.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
