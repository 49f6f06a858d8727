package app.launcher.ui

/** The music picker dialog handle, which the music code names MediaAdapter. */
typealias MediaAdapter = AppDialog
