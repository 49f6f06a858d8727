package app.localmusic

import java.io.File

/** The library group the playing queue comes from, when it was started from a folder, artist or album. */
data class BrowseKey(val tab: AppListSnapshot, val group: LibraryCategory) {
    companion object {
        /** The group of the player's current source; null when the queue has no source group. */
        fun current(): BrowseKey? {
            val state = PlaybackController.state
            val key = state.sourceKey
            if (key.isBlank()) return null
            return when (state.repeatMode) {
                RepeatMode.NONE -> null
                RepeatMode.FOLDER -> BrowseKey(AppListSnapshot.FOLDERS, Folder(key, File(key).name.ifEmpty { key }))
                RepeatMode.ARTIST -> BrowseKey(AppListSnapshot.ARTISTS, Artist(key))
                RepeatMode.ALBUM -> LocalMusicUtils.parseAlbumKey(key)?.let { (artist, album) ->
                    BrowseKey(AppListSnapshot.ALBUMS, Album(album, artist))
                }
            }
        }
    }
}
