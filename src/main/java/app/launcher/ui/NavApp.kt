package app.launcher.ui

/** A navigation app a destination can be handed to, known by [id] and installed as [packageName]. */
data class NavApp(val id: String, val packageName: String)
