package app.localmusic

/** The tabs of the local music library. */
enum class AppListSnapshot { SONGS, ARTISTS, ALBUMS, FOLDERS, RECENT, LIKED }

typealias TabMode = AppListSnapshot

typealias MusicCategory = AppListSnapshot
