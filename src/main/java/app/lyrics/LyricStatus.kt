package app.lyrics

/** What the lyric engine has for the playing song. */
enum class LyricStatus { Inactive, Ready, NoSong, NotFound, Loading }
