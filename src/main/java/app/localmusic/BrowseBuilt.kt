package app.localmusic

/**
 * Output of the browse build: artist, album and folder groups, folder titles, and the rows to
 * render.
 */
data class BrowseBuilt(
    val artists: List<ArtistGroup>, val albums: List<AlbumGroup>,
    val folders: List<FolderGroup>, val folderTitles: List<String>,
    val rows: List<RenderRow>
)

/** An artist name. */
typealias ArtistGroup = String
/** An album as (artist, album). */
typealias AlbumGroup = Pair<String, String>
/** A folder path. */
typealias FolderGroup = String
typealias DelayedUpdate = BrowseBuilt
