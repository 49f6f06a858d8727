package app.launcher.ui

/** Storage badges (SD, USB) are called by this name in the browse and music code. */
typealias StorageBadge = BadgeType
