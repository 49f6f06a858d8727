package app.localmusic

/** The pages of the local music screen. */
enum class AppLabelComparator { LIBRARY, LYRICS, SETTINGS }
