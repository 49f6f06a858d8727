package app.localmusic

/** What a track list inside a tab shows: one artist, one album or one folder. */
sealed class LibraryCategory

data class Artist(val name: String) : LibraryCategory()

/** An album by name and artist, so same-named albums of different artists stay apart. */
data class Album(val name: String, val artist: String) : LibraryCategory()

data class Folder(val path: String, val label: String) : LibraryCategory()
