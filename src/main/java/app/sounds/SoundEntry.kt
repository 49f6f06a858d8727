package app.sounds

/** One row of the sound-file picker: a folder (not selectable) or a supported audio file. */
typealias SoundEntry = app.launcher.ui.BrowseEntry
