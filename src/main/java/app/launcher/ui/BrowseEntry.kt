/*
 * Holds one file of a browse list with its selectability, an optional display name and a badge
 * that defaults to NONE.
 */
package app.launcher.ui

import java.io.File

data class BrowseEntry(
    val file: File,
    val isSelectable: Boolean,
    val displayName: String? = null,
    val badge: BadgeType = BadgeType.NONE
)
