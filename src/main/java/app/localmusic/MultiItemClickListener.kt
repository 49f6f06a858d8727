/*
 * Handles list item clicks for three popups chosen by caseId, casting the three constructor values
 * to different types in each case. Case 0 acts on a track's context menu in LocalMusicActivity by
 * position: toggle like, confirm delete, play, open the parent folder, or show details. Case 1
 * picks the music source from a popup list of packages and updates the cover controller's source
 * and badge. Any other caseId takes an app from an AppListAdapter, saves it through the navigator
 * and closes the dialog.
 */
package app.localmusic

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ListPopupWindow
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import app.actions.LocalMusicAction
import app.boot.MusicSource
import app.launcher.ui.AppDialog
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppListAdapter
import app.launcher.ui.DialogHelper
import app.launcher.ui.HomeCompanyNavigator
import app.launcher.ui.MusicCoverController
import app.launcher.ui.ToastHelper
import app.music.AppLabelFormatter
import app.music.MusicPlaybackState
import kotlin.jvm.internal.Ref

class MultiItemClickListener(
    private val primary: Any,
    private val secondary: Any,
    private val tertiary: Any,
    private val caseId: Int,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (caseId) {
            0 -> {
                // The dialog is read through the reference at click time, so a dialog stored after
                // this listener was built is still dismissed.
                val selectedTrackDialog = primary as Ref.ObjectRef<AppDialog?>
                val activity = secondary as LocalMusicActivity
                val t = tertiary as LocalMusicTrack
                selectedTrackDialog.element?.dismiss()
                when (position) {
                    0 -> {
                        // A null result leaves the list and the like state untouched.
                        val liked = LocalMusicUtils.toggleLiked(activity, t) ?: return
                        // The like button only reflects the track that is playing now.
                        if (LocalMusicActivity.isCurrentTrack(t)) activity.setLiked(liked)
                        activity.refreshList()
                    }
                    1 -> {
                        val subject = t.title.ifBlank { activity.getString(R.string.local_music_unknown) }
                        // Nothing is deleted here; the Delete button is wired to a
                        // LocalMusicAction built for this track.
                        DialogHelper.showDialog(
                            activity,
                            activity.getString(R.string.local_music_delete_title),
                            activity.getString(R.string.local_music_delete_message, subject),
                            null,
                            AlertLevel.WARNING,
                            activity.getString(R.string.delete),
                            LocalMusicAction(activity, 1, t),
                            activity.getString(R.string.dialog_close)
                        )
                    }
                    2 -> {
                        // busy blocks a second start while one is running; PlayTrackResultRunnable
                        // clears it, and the catch below clears it if the thread never starts.
                        if (activity.busy) return
                        activity.busy = true
                        ToastHelper.showResource(activity, false, R.string.local_music_loading)
                        // replace holds only at top level with no search, while browsing RECENT or
                        // LIKED; for example, root LIKED gives replace true and isInHome false,
                        // and root RECENT gives both true.
                        val replace = !activity.isSearching && activity.currentFolder == null &&
                            (activity.browseSource == AppListSnapshot.RECENT || activity.browseSource == AppListSnapshot.LIKED)
                        val isInHome = replace && (activity.browseSource == AppListSnapshot.RECENT)
                        val applicationContext = activity.applicationContext
                        try {
                            Thread(PlayTrackTask(activity, isInHome, applicationContext, t, replace)).start()
                        } catch (e: Throwable) {
                            activity.busy = false
                            ToastHelper.showResource(activity, false, R.string.local_music_play_failed)
                        }
                    }
                    3 -> {
                        val folder = t.path?.let { LocalMusicState.normalizePath(it) }
                        val parent2 = LocalMusicActivity.parentFolderOf(folder)?.let { LocalMusicState.normalizePath(it) }
                        // A blank or null parent shows a toast and leaves the browse state
                        // unchanged.
                        if (parent2.isNullOrBlank()) {
                            ToastHelper.showResource(activity, false, R.string.local_music_no_parent_folder)
                            return
                        }
                        if (activity.isSearching) activity.setSearch(false)
                        // The state is saved before the switch to FOLDERS, then filter and
                        // subtitle are reset so the folder view starts unfiltered.
                        activity.saveBrowseState()
                        activity.browseSource = AppListSnapshot.FOLDERS
                        activity.currentFolder = Folder(parent2, activity.folderLabel(parent2))
                        activity.filterText = ""
                        activity.subtitleText = ""
                        activity.refreshList()
                    }
                    4 -> {
                        val unknown = activity.getString(R.string.local_music_unknown)
                        // File extension, only kept when it is short enough to be a real one
                        val extension = t.path?.let { path ->
                            val fileName = path.substringAfterLast('/', path)
                            // Directories are stripped on both slash kinds: "/m/a.b.mp3" gives
                            // "mp3", a name without a dot gives "", and a blank or longer-than-8
                            // result becomes null.
                            fileName.substringAfterLast('\\', fileName).substringAfterLast('.', "")
                        }?.takeUnless { it.isBlank() || it.length > 8 }
                        // The order of preference is MIME subtype, then extension, then the
                        // unknown label, so "audio/mpeg" shows "mpeg".
                        val mimeToExt = t.mimeType?.let { mime -> mime.substringAfterLast('/', mime).takeUnless { it.isBlank() } }
                            ?: extension ?: unknown
                        val r = activity.getString(R.string.local_music_audio_details_title)
                        // Blank fields fall back to the unknown label so the formatted message
                        // never gets an empty slot.
                        val title = t.title.ifBlank { unknown }
                        val artist = t.artist.ifBlank { unknown }
                        val album = t.album.ifBlank { unknown }
                        val duration = LocalMusicActivity.formatDuration(t.durationMs)
                        val locationText = t.path?.trim()?.takeIf { it.isNotBlank() } ?: unknown
                        val message = activity.getString(R.string.local_music_audio_details_message, title, artist, album, duration, mimeToExt, locationText)
                        val discard = activity.getString(R.string.dialog_close)
                        DialogHelper.showDialog(activity, r, message, null, AlertLevel.NONE, discard)
                    }
                }
            }
            1 -> {
                val popupWindow = primary as ListPopupWindow
                val packages = secondary as List<String>
                val cover = tertiary as MusicCoverController
                popupWindow.dismiss()
                // An index past the end gives null, and nothing happens beyond closing the popup.
                val selectedPackage = packages.getOrNull(position)
                if (selectedPackage != null) {
                    val trimmed = selectedPackage.trim()
                    // Either value selects the vehicle's own media; the comparison uses the
                    // trimmed name, while the later checks use the raw package.
                    if (trimmed == "__vehicle_multimedia__" || trimmed == "com.fenvevia.mediacenter") {
                        // Back to the vehicle's own media source: forget the pinned player. The
                        // stored key is removed as well, so the cleared pin survives a restart.
                        MusicPlaybackState.clearPinnedPackage(cover.host)
                        cover.source = MusicSource.VehicleMedia
                        cover.updateSourceBadge(trimmed)
                    } else if (AppLabelFormatter.isInternalPlayer(cover.host, selectedPackage)) {
                        cover.launchFallbackPlayer()
                    } else {
                        val launchIntent = cover.host.packageManager.getLaunchIntentForPackage(selectedPackage)
                        if (launchIntent == null) {
                            ToastHelper.showResource(cover.host, false, R.string.app_launch_unavailable)
                        } else {
                            // Failures from startActivity are caught here; the package is only
                            // pinned and made the source after a successful start.
                            val launched = runCatching {
                                cover.host.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                            if (launched.isFailure) {
                                ToastHelper.showResource(cover.host, false, R.string.app_launch_failed)
                            } else {
                                MusicPlaybackState.secondaryInstance.pinPackage(cover.host, selectedPackage)
                                cover.source = MusicSource.ThirdParty
                                cover.updateSourceBadge(selectedPackage)
                            }
                        }
                    }
                }
            }
            else -> {
                val adapter = primary as AppListAdapter
                val navigator = secondary as HomeCompanyNavigator
                val entry = adapter.items.getOrNull(position)
                val info = entry?.info
                // A missing entry or info returns early and leaves the dialog open.
                if (info == null) return
                navigator.saveNavApp(info.activityInfo)
                (tertiary as AppDialog).dismiss()
            }
        }
    }
}
