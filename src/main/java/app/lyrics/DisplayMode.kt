package app.lyrics

/** Where the lyric shows: a floating window, or embedded in the desktop (pref lyric_display_mode = [value]). */
enum class DisplayMode(val value: Int) { Window(0), Desktop(2) }

typealias LyricDisplayMode = DisplayMode
typealias NavBarMode = DisplayMode
