/*
 * Reacts to events on the local music screen, with the integer kind choosing the reaction: adding
 * picked folders, starting playback from a list position, opening a track on a worker thread,
 * drilling into a tab entry, dismissing a folder, applying a lyrics load result, and applying
 * library state or availability changes. Each branch casts the incoming value to the type it
 * expects and returns Unit. Folder and dismissed-folder lists are kept through LocalMusicUtils and
 * the "local_music_prefs" preferences, with paths compared after ConnectionHub.normalizePath and
 * usually lowercasing. The UI branches return early unless the activity is at least STARTED and
 * not finishing, and two of them re-dispatch to the UI thread when called off it.
 */
package app.localmusic

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.launcher.task.DispatchTask
import app.log.Logger
import app.lyrics.DelayedAction
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import java.util.Locale

class LocalMusicAction(private val kind: Int, private val activity: LocalMusicActivity) : (Any?) -> Any? {
    /**
     * The type of result depends on kind, and an unexpected type throws ClassCastException at the
     * cast; every branch returns Unit.
     */
    override fun invoke(result: Any?): Any {
        when (kind) {
            0 -> {
                val folders = result as List<File>
                val ctx = activity
                for (dir in folders) {
                    val newPath = ConnectionHub.normalizePath(dir.absolutePath)
                    if (newPath.isEmpty()) continue
                    // Add path unless it is already registered
                    val paths = LocalMusicUtils.folderPaths(ctx).toMutableList()
                    // The match ignores case, so "/sdcard/Music" and "/sdcard/music" are treated
                    // as the same folder.
                    if (paths.any { it.equals(newPath, ignoreCase = true) }) continue
                    paths.add(newPath)
                    LocalMusicUtils.saveFolderPaths(ctx, paths)
                    // Re-enable this folder if it was dismissed
                    val scanPath = ConnectionHub.normalizePath(newPath).lowercase(Locale.ROOT)
                    if (scanPath.isEmpty()) continue
                    val dismissed = LocalMusicUtils.dismissedFolders(ctx)
                    if (dismissed.isEmpty()) continue
                    // Drops dismissed entries equal to the new folder or below it, plus entries
                    // that normalize to empty; adding "/sdcard/music" removes "/sdcard/music/rock"
                    // but keeps "/sdcard/musicx", because the prefix test needs the trailing
                    // slash.
                    val filtered = dismissed.filterNot { d ->
                        val norm = ConnectionHub.normalizePath(d).lowercase(Locale.ROOT)
                        norm.isEmpty() || norm == scanPath || norm.startsWith("$scanPath/")
                    }
                    // If nothing was removed, the preference is not rewritten.
                    if (filtered.size == dismissed.size) continue
                    // The dismissed set is stored as one '|'-joined string under
                    // "folder_dismissed"; apply() writes it asynchronously.
                    ctx.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("folder_dismissed", filtered.joinToString("|"))
                        .apply()
                }
                val activity = this.activity
                // Blanked so the list and tabs are built again after the folder set changed.
                activity.listRenderKey = ""
                activity.tabRenderKey = ""
                // Flags are read before the rescan changes them
                val scanning = ConnectionHub.scanning.get()
                val empty = ConnectionHub.cache.tracks.isEmpty()
                val partial = activity.partialResultsShown
                ConnectionHub.rescan(activity)
                // Renders at once only if a scan was already running, the cache had no tracks, or
                // partial results were already shown, judged from the values read before rescan.
                if (scanning || empty || partial) {
                    activity.renderList()
                }
                // The toast appears even when every picked folder was skipped.
                ToastHelper.show(activity, false, 2131821075)
                return Unit
            }
            1 -> {
                // The position indexes activity.tracks, and an out-of-range value does nothing.
                val position = (result as Number).toInt()
                val activity = this.activity
                val mediaList = activity.tracks
                if (position < 0 || position >= mediaList.size) return Unit
                activity.playOrigin = activity.currentOrigin()

                // Each category passes its full sibling list and the selected entry's index. If
                // the entry is not found, it passes a one-item list with index 0.
                when (val cat = activity.selectedCategory) {
                    is Folder -> {
                        val normalizedPath = ConnectionHub.normalizePath(cat.path)
                        // Folders are matched by normalized path, ignoring case.
                        val idx = activity.folders.indexOfFirst {
                            ConnectionHub.normalizePath(it).equals(normalizedPath, ignoreCase = true)
                        }
                        val paths = if (idx >= 0) activity.folders else listOf(cat.path)
                        LocalMusicUtils.playQueue(activity, mediaList, position, paths, if (idx >= 0) idx else 0, RepeatMode.FOLDER)
                    }
                    is Artist -> {
                        val idx = activity.artists.indexOf(cat.name)
                        val paths = if (idx >= 0) activity.artists else listOf(cat.name)
                        LocalMusicUtils.playQueue(activity, mediaList, position, paths, if (idx >= 0) idx else 0, RepeatMode.ARTIST)
                    }
                    is Album -> {
                        val albumKey = LocalMusicUtils.albumKey(cat.name, cat.artist)
                        // Albums match on both name and artist, and the queue carries albumKey
                        // strings. For example, ("Blue", "A") at index 2 passes every album's key
                        // and index 2.
                        val idx = activity.albums.indexOfFirst { it.first == cat.name && it.second == cat.artist }
                        val paths = if (idx >= 0) activity.albums.map { LocalMusicUtils.albumKey(it.first, it.second) } else listOf(albumKey)
                        LocalMusicUtils.playQueue(activity, mediaList, position, paths, if (idx >= 0) idx else 0, RepeatMode.ALBUM)
                    }
                    // With no category selected, playback gets an empty list, index -1 and
                    // RepeatMode.NONE.
                    null -> {
                        LocalMusicUtils.playQueue(activity, mediaList, position,
                            emptyList(), -1, RepeatMode.NONE)
                    }
                    else -> {}
                }
                return Unit
            }
            2 -> {
                val position = (result as Number).toInt()
                val activity = this.activity
                // Returns when the position is out of range or the item is not a LocalMusicTrack.
                val track = activity.tracks.getOrNull(position) as LocalMusicTrack? ?: return Unit
                // Ignore further taps while a track is being opened
                if (activity.openingTrack) return Unit
                // Set before any work, so a second tap hits the check above.
                activity.openingTrack = true
                // Each attempt gets a new token, which lets the failure path below tell whether a
                // newer attempt has started since.
                val taskToken = ++activity.openTrackToken
                val timeoutRunnable = ActivityTask(taskToken, activity)
                // The runnable is posted 280 ms ahead and also handed to the worker task.
                activity.mainHandler.postDelayed(timeoutRunnable, 280L)
                val ctx = activity.applicationContext
                try {
                    Thread(DispatchTask(activity, ctx, track, timeoutRunnable, taskToken, 6)).start()
                } catch (e: Throwable) {
                    // If the thread cannot start, the delayed runnable is cancelled, and the flag
                    // is cleared only if this attempt's token is still the latest.
                    activity.mainHandler.removeCallbacks(timeoutRunnable)
                    if (taskToken == activity.openTrackToken) {
                        activity.openingTrack = false
                    }
                    Logger
                }
                return Unit
            }
            3 -> {
                val position = (result as Number).toInt()
                val activity = this.activity
                // Tapping a tab entry remembers the list position, selects the matching category
                // and renders it; tabs other than these three ignore the tap.
                when (activity.tabMode) {
                    TabMode.ARTISTS -> {
                        val artist = activity.artists.getOrNull(position) ?: return Unit
                        activity.rememberListPosition()
                        activity.selectedCategory = Artist(artist)
                        activity.renderList()
                    }
                    TabMode.ALBUMS -> {
                        val pair = activity.albums.getOrNull(position) ?: return Unit
                        activity.rememberListPosition()
                        activity.selectedCategory = Album(pair.first, pair.second)
                        activity.renderList()
                    }
                    TabMode.FOLDERS -> {
                        val folderPath = activity.folders.getOrNull(position) ?: return Unit
                        activity.rememberListPosition()
                        // Uses the stored label at the same index unless it is blank, and
                        // otherwise derives one from the path.
                        val label = activity.folderLabels.getOrNull(position)?.takeIf { !it.isBlank() }
                            ?: activity.folderLabel(folderPath)
                        activity.selectedCategory = Folder(folderPath, label)
                        activity.renderList()
                    }
                    else -> {}
                }
                return Unit
            }
            4 -> {
                val position = (result as Number).toInt()
                val activity = this.activity
                when (activity.tabMode) {
                    TabMode.FOLDERS -> {
                        val folderPath = activity.folders.getOrNull(position) ?: return Unit
                        val normalized = ConnectionHub.normalizePath(folderPath)
                        val normalizedFolder = normalized.lowercase(Locale.ROOT)
                        // Removes the folder and everything under it, so dismissing
                        // "/sdcard/music" also drops "/sdcard/music/rock" but keeps
                        // "/sdcard/musicx".
                        val keepPaths = LocalMusicUtils.folderPaths(activity).filter { p ->
                            ConnectionHub.normalizePath(p).lowercase(Locale.ROOT)
                                .let { it != normalizedFolder && !it.startsWith("$normalizedFolder/") }
                        }
                        LocalMusicUtils.saveFolderPaths(activity, keepPaths)
                        val scanRoot = ConnectionHub.normalizePath(normalized)
                        if (scanRoot.isNotEmpty()) {
                            val dismissedRoot = scanRoot.lowercase(Locale.ROOT)
                            val existing = LocalMusicUtils.dismissedFolders(activity).toMutableSet()
                            // add() returns false when the root is already dismissed, which skips
                            // the write.
                            if (existing.add(dismissedRoot)) {
                                activity.applicationContext
                                    .getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("folder_dismissed", existing.joinToString("|"))
                                    .apply()
                            }
                        }
                        ConnectionHub.rescan(activity)
                        activity.renderList()
                    }
                    else -> {}
                }
                return Unit
            }
            5 -> {
                val result = result as LoadResult
                // The result is dropped if the screen is closing, below STARTED, or its panel is
                // shut.
                if (activity.isFinishing || activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return Unit
                if (!activity.isResultPanelOpen()) return Unit
                // Results for a track that is no longer current are ignored.
                if (result.trackKey != PlaybackHolder.state.trackKey) return Unit
                activity.displayedItems = result.lines
                val widget = activity.findViewById<TextView?>(2131297877)
                // The status ordinal picks the message: 1 hides the widget, while 0, 2 and 3 show
                // it with different strings. Any other ordinal leaves it unchanged.
                when (result.status.ordinal) {
                    0 -> {
                        widget?.visibility = View.VISIBLE
                        widget?.text = activity.getString(2131821095)
                    }
                    1 -> {
                        widget?.visibility = View.GONE
                    }
                    2 -> {
                        widget?.visibility = View.VISIBLE
                        widget?.text = activity.getString(2131821092)
                    }
                    3 -> {
                        widget?.visibility = View.VISIBLE
                        widget?.text = activity.getString(2131821093)
                    }
                }
                activity.updateResultPanel()
                val lyricsList = activity.findViewById<RecyclerView?>(2131297041)
                // Defer the adapter update while the list is in a layout pass
                if (lyricsList != null && lyricsList.isComputingLayout) {
                    // The posted call runs after the layout pass, and applySearchResult checks
                    // again that the panel is still open.
                    lyricsList.post { applySearchResult(activity, result) }
                } else {
                    applySearchResult(activity, result)
                }
                return Unit
            }
            6 -> {
                val result = result as LibraryState
                val activity = this.activity
                // Calls from other threads re-run this branch on the UI thread with the same
                // result (see the else below).
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (!activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
                        if (activity.isLibraryVisible()) {
                            when {
                                // While scanning, shows a status text and renders partial results
                                // once, the first time the cache holds tracks; partialResultsShown
                                // keeps it to once.
                                ConnectionHub.scanning.get() -> {
                                    activity.findViewById<TextView?>(2131297960)?.text = activity.getString(2131821124)
                                    if (!activity.partialResultsShown && ConnectionHub.cache.tracks.isNotEmpty()) {
                                        activity.partialResultsShown = true
                                        activity.listRenderKey = ""
                                        activity.tabRenderKey = ""
                                        activity.renderList()
                                    }
                                }
                                // A queued scan resets the partial flag and hands off to
                                // onScanQueued.
                                ConnectionHub.scanQueued.get() -> {
                                    activity.partialResultsShown = false
                                    activity.onScanQueued()
                                }
                                else -> {
                                    activity.partialResultsShown = false
                                    activity.listRenderKey = ""
                                    activity.tabRenderKey = ""
                                    activity.headerRenderKey = ""
                                    activity.renderList()
                                }
                            }
                        }
                        val libraryStamp = ConnectionHub.cache.version
                        // If the library version changed while no scan is running and no queue is
                        // active, the restore done-flag and retry count are reset.
                        if (!ConnectionHub.scanning.get() && !LocalMusicUtils.hasActiveQueue() && libraryStamp != activity.libraryVersion) {
                            activity.restoreDone = false
                            activity.restoreRetries = 0
                        }
                        PlaybackHolder.sync(activity)
                        // Idle state is refreshed only when PlaybackGate reports not busy.
                        if (!PlaybackGate.isBusy()) activity.refreshIdleState()
                    }
                } else {
                    activity.runOnUiThread { invoke(result) }
                }
                return Unit
            }
            else -> {
                // Any kind above 6 lands here and expects a MusicAvailability.
                val result = result as MusicAvailability
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (!activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        LocalMusicActivity.applyAvailability(activity, result)
                    }
                } else {
                    // Off the main thread, the result is passed to the UI thread wrapped in
                    // DelayedAction with kind 7.
                    activity.runOnUiThread(DelayedAction(activity, 7, result))
                }
                return Unit
            }
        }
    }

    companion object {
        @JvmStatic
        fun applySearchResult(activity: LocalMusicActivity, result: LoadResult) {
            if (!activity.isResultPanelOpen()) return
            activity.updateResultPanel()
            activity.resultAdapter?.updateLines(result.lines)
            activity.syncPlaybackPosition(LocalMusicUtils.currentPosition())
        }
    }
}
