/*
 * Builds the browse data for one music tab on a worker thread and posts it to activity.refreshTab
 * on the UI thread. Artists get a track count per artist, and albums a count per artist and album
 * pair. Folders combine the storage roots with the parent folders of visible tracks, and each
 * folder row gets a section, an ordinal, a tree depth and a storage badge. The songs, recent and
 * liked tabs get empty lists. Lists are sorted with a Collator for the given locale, and
 * BrowseBuilt takes them in the order artists, albums, folders, sections, rows.
 */
package app.localmusic

import android.content.Context
import app.launcher.ui.DialogHelper
import app.launcher.ui.StorageBadge
import app.launcher.ui.StorageRoot
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import java.text.Collator
import java.util.Locale

internal class TabListLoader(
    private val activity: LocalMusicActivity,
    private val locale: Locale,
    private val tab: AppListSnapshot,
    private val allTracks: List<LocalMusicTrack>,
    private val context: Context,
    private val roots: List<String>,
    private val removeLabel: String,
    private val requestCode: Int,
    private val cacheKey: String,
) : Runnable {

    override fun run() {
        // An exception in any branch makes the result null. refreshTab is still called with that
        // null result.
        val result = runCatching {
            val collator = Collator.getInstance(locale)

            when (tab) {
                AppListSnapshot.ARTISTS -> {
                    val artistCounts = mutableMapOf<String, Int>()
                    allTracks.forEach { track ->
                        val artist = track.artist.ifBlank { "—" }
                        artistCounts[artist] = artistCounts[artist]?.plus(1) ?: 1
                    }
                    // The Collator gives locale-aware ordering rather than raw code-point order.
                    val artists = artistCounts.keys.sortedWith(collator)
                    val rows = artists.map { artist ->
                        val count = artistCounts[artist] ?: 0
                        RenderRow(artist, context.getString(R.string.music_artist_track_count, count))
                    }
                    BrowseBuilt(
                        artists,
                        emptyList(),
                        emptyList(),
                        emptyList(),
                        rows,
                    )
                }
                AppListSnapshot.ALBUMS -> {
                    // Keys are pairs, so "Live" by X and "Live" by Y are counted as separate
                    // albums.
                    val albumCounts = mutableMapOf<Pair<String, String>, Int>()
                    allTracks.forEach { track ->
                        val artist = track.artist.ifBlank { "—" }
                        val album = track.album.ifBlank { "—" }
                        val key = artist to album
                        albumCounts[key] = albumCounts[key]?.plus(1) ?: 1
                    }
                    // Sorts by artist first, then by album title, both with the collator.
                    val albums = albumCounts.keys.sortedWith(
                        compareBy<Pair<String, String>, String>(
                            collator,
                        ) { it.first }.thenBy(collator) { it.second },
                    )
                    val rows = albums.map { (artist, album) ->
                        val count = albumCounts[artist to album] ?: 0
                        RenderRow(album, context.getString(R.string.music_album_track_count, artist, count))
                    }
                    BrowseBuilt(
                        emptyList(),
                        albums,
                        emptyList(),
                        emptyList(),
                        rows,
                    )
                }
                AppListSnapshot.FOLDERS -> {
                    // Hidden folders are normalized and lowercased so they match regardless of
                    // case.
                    val hidden = LocalMusicUtils.getHiddenFolders(context)
                        .map { LocalMusicState.normalizePath(it).lowercase(Locale.ROOT) }
                        .toHashSet()
                    val rootKeys = roots.map { LocalMusicState.normalizePath(it) }
                    val libraryFolders = linkedSetOf<String>()
                    allTracks.forEach { track ->
                        val path = track.path ?: return@forEach
                        val key = LocalMusicState.normalizePath(path) ?: return@forEach
                        // A track counts if its path is not hidden, or if the path is itself a
                        // root.
                        if (!LocalMusicState.isHidden(key, hidden) || LocalMusicState.isRoot(key, rootKeys)) {
                            // A non-null result from browseGeneration that is not excluded is
                            // added. The linked set drops repeats and keeps first-seen order.
                            val child = LocalMusicActivity.browseGeneration(key)
                            if (child != null && !LocalMusicState.isExcluded(
                                    LocalMusicState.normalizePath(child),
                                    hidden,
                                    rootKeys,
                                )
                            ) {
                                libraryFolders += LocalMusicState.normalizePath(child)
                            }
                        }
                    }
                    // Roots come first, so if a root "/sdcard/Music" and a folder "/sdcard/music"
                    // are both present, distinctBy keeps the root's spelling.
                    val folders = (rootKeys + libraryFolders)
                        .distinctBy { it.lowercase(Locale.ROOT) }
                        .sortedWith(compareBy<String, String>(collator) { it })
                    // This lowercased set decides which rows get removeLabel.
                    val rootSet = rootKeys.mapTo(HashSet(rootKeys.size)) { it.lowercase(Locale.ROOT) }
                    // ordinals, display and sections line up index by index with folders, and the
                    // row builder reads all three by index.
                    val ordinals = LocalMusicActivity.artworkRequestId(allTracks, folders)
                    val display = LocalMusicActivity.browseFilter(folders)
                    // Storage root dirs are normalized the same way as folder paths, so badgeFor
                    // compares paths in the same form.
                    val scopedRoots = DialogHelper.getStorageRoots(context).map { root ->
                        root.withDir(File(LocalMusicState.normalizePath(root.dir.absolutePath)))
                    }
                    val sections =
                        folders.map { folder -> LocalMusicActivity.currentSection(folder, scopedRoots) }
                    val rows = folders.mapIndexed { index, folder ->
                        val item = display[index]
                        val section = sections[index]
                        RenderRow(
                            section,
                            context.getString(R.string.music_storage_root_track_total, ordinals[index], folder),
                            if (folder.lowercase(Locale.ROOT) in rootSet) removeLabel else "",
                            item.depth,
                            item.branch,
                            if (item.depth > 0) StorageBadge.NONE else DialogHelper.badgeFor(
                                folder,
                                scopedRoots,
                            ),
                        )
                    }
                    BrowseBuilt(
                        emptyList(),
                        emptyList(),
                        folders,
                        sections,
                        rows,
                    )
                }
                // These tabs build nothing here, so every list is empty.
                AppListSnapshot.SONGS, AppListSnapshot.RECENT, AppListSnapshot.LIKED -> BrowseBuilt(
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                )
            }
        }.getOrNull()

        // The result is handed back on the UI thread together with requestCode and cacheKey, even
        // when it is null.
        activity.runOnUiThread {
            activity.refreshTab(
                requestCode,
                tab,
                result,
                cacheKey,
                allTracks,
            )
        }
    }
}
