package app.home

/** One row of the media-file picker: a folder (not selectable) or a non-empty media file. */
typealias MediaFileEntry = app.launcher.ui.BrowseEntry
