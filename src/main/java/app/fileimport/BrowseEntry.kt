/*
 * Holds one row of a file browser: a file, whether it counts as a font, an optional label and a
 * storage badge, with value equality over all four fields.
 */
package app.fileimport

import app.launcher.ui.StorageBadge

import java.io.File

class BrowseEntry(
    val badge: StorageBadge,
    val file: File,
    val displayName: String?,
    val isFont: Boolean
) {
    /**
     * Builds an entry with no badge and no label, so any display text later falls back to the file
     * itself.
     */
    constructor(file: File, isFont: Boolean) : this(StorageBadge.NONE, file, null, isFont)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BrowseEntry) return false

        if (file != other.file) return false
        if (isFont != other.isFont) return false
        if (displayName != other.displayName) return false
        if (badge != other.badge) return false

        return true
    }

    /**
     * Combines the same four fields that equals compares, so equal entries always hash alike.
     */
    override fun hashCode(): Int {
        var result = file.hashCode()
        result = 31 * result + isFont.hashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + badge.hashCode()
        return result
    }

    override fun toString(): String {
        return "BrowseEntry(file=$file, isFont=$isFont, displayName=$displayName, badge=$badge)"
    }
}
