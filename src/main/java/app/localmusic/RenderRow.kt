package app.localmusic

import app.launcher.ui.StorageBadge

/** One row of the Artists/Albums/Folders tabs: a label, a count line and, for folders, tree depth and storage badge. */
data class RenderRow(
    val title: String,
    val subtitle: String,
    val actionLabel: String = "",
    val depth: Int = 0,
    val branch: String = "",
    val badge: StorageBadge? = null,
)
