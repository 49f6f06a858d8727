package app.localmusic

/**
 * Output of the browse build: artist, album and folder groups, folder titles, and the rows to
 * render.
 */
data class BrowseBuilt(
    val artists: MutableList<ArtistGroup>, val albums: MutableList<AlbumGroup>,
    val folders: MutableList<FolderGroup>, val folderTitles: MutableList<String>,
    val rows: MutableList<RenderRow>
)
