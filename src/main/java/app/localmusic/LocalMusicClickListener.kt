/*
 * Handles the clicks of many local-music screen controls with one listener class. The integer
 * action given at construction chooses which branch onClick runs. The branches cover library
 * reload, popups for the skip threshold, sort order and play mode, section and page switches,
 * entering and leaving search, a folder picker dialog, clearing recent plays, playback commands,
 * liking, and clearing lyrics or covers in the background. Most branches change fields on the
 * activity, such as the search flags, folderFilter and browse paths, and then call rebuildList or
 * updateView. Others go through shared singletons such as PlaybackController, LikedTracksStore and
 * ArtworkLoader.
 */
package app.localmusic

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.boot.MediaCoverLoader
import app.fileimport.DismissListener
import app.fileimport.FileListAdapter
import app.fileimport.JourneyUiCallback
import app.launcher.ui.DialogHelper
import app.launcher.ui.ToastHelper
import app.music.MusicPlaybackHub
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService

/**
 * Actions 0 to 25 have their own branches. Any other value, including negatives, falls to the
 * cover-clearing branch at the end.
 */
class LocalMusicClickListener(private val action: Int, private val activity: LocalMusicActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.reloadLibrary()
            1 -> {
                val opts = LocalMusicUtils.SKIP_SHORT_OPTIONS_SEC
                // 旧版只有开关，首次读取时迁移为秒数
                val prefs = activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE)
                // 30 seconds is the default. If the legacy "skip_short" switch was stored as
                // false, 0 is used instead. The result is written once under "skip_short_sec", so
                // later clicks take the else branch.
                var current = 30
                if (!prefs.contains("skip_short_sec")) {
                    if (!prefs.getBoolean("skip_short", true)) current = 0
                    prefs.edit().putInt("skip_short_sec", current).apply()
                } else {
                    val stored = prefs.getInt("skip_short_sec", 30)
                    // A stored number that is not one of the offered options is ignored, and
                    // current stays 30.
                    if (stored in opts) current = stored
                }
                val entries = opts.map { activity.skipLabel(it) }
                // If current is not among the options, the popup preselects index 0. v must be
                // non-null here because of the !!.
                activity.showPopup(v!!, entries, opts.indexOf(current).takeIf { it >= 0 } ?: 0, AppEntry(opts, current, activity))
            }
            // While searching, this button leaves search. Otherwise it drops the folder filter and
            // shows the whole list again.
            2 -> if (activity.searchActive) activity.exitSearch(true) else {
                activity.folderFilter = null
                activity.rebuildList()
                activity.updateView()
            }
            3 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.SONGS)
            4 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.ARTISTS)
            5 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.ALBUMS)
            6 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.FOLDERS)
            7 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.RECENT)
            8 -> LocalMusicActivity.switchSection(activity, AppListSnapshot.LIKED)
            // Actions 10 and 12 both open the LYRICS page.
            9 -> activity.openPage(AppLabelComparator.LIBRARY, true)
            10 -> activity.openPage(AppLabelComparator.LYRICS, true)
            11 -> activity.openPage(AppLabelComparator.SETTINGS, true)
            12 -> activity.openPage(AppLabelComparator.LYRICS, true)
            13 -> {
                ToastHelper.showResource(activity, false, 2131821124)
                activity.refreshFolders()
            }
            14 -> {
                // Any previous folder dialog is dismissed before a new picker is built.
                activity.folderDialog?.dialog?.dismiss()
                // The picker's views and adapter are set from a freshly inflated layout before the
                // dialog is created.
                val picker = PlaylistState(activity, LocalMusicAction(0, activity))
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val root = activity.layoutInflater.inflate(R.layout.fragment_record_practice_new, null as ViewGroup?)
                    picker.titleView = root.findViewById(R.id.titlecenter)
                    picker.subtitleView = root.findViewById(R.id.titleexit)
                    picker.btnImport = root.findViewById(R.id.btn_store_recording)
                    picker.btnImport.setText(R.string.tts_all_read)
                    picker.recycler = root.findViewById(R.id.rv_journey_annotation_panel_page_words)
                    picker.adapter = FileListAdapter(JourneyUiCallback(4, picker), FolderCallback(picker, 0), FolderCallback(picker, 1))
                    picker.recycler.setLayoutManager(LinearLayoutManager(activity))
                    picker.recycler.setAdapter(picker.adapter)
                    // The second argument of SpinTask tells the buttons apart: 0 to 4 here. The
                    // dismiss listener uses 5.
                    root.findViewById<View>(R.id.cd_all_dialog_confirm).setOnClickListener(SpinTask(picker, 0))
                    root.findViewById<View>(R.id.cd_all_dialog_cancel).setOnClickListener(SpinTask(picker, 1))
                    val actionRow = root.findViewById<TextView>(R.id.cd_all_dialog_cancel).parent as LinearLayout
                    // The select-all button is looked up by its tag first, so the action row never
                    // gets a second one.
                    var pickerSelectAll = actionRow.findViewWithTag<TextView>("localMusicFolderSelectAll")
                    if (pickerSelectAll == null) {
                        pickerSelectAll = TextView(activity)
                        pickerSelectAll.tag = "localMusicFolderSelectAll"
                        // The width follows the label.
                        pickerSelectAll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.resources.getDimensionPixelSize(R.dimen.mv_180)).apply {
                            marginStart = activity.resources.getDimensionPixelSize(R.dimen.mv_20)
                        }
                        pickerSelectAll.setBackgroundResource(R.drawable.soc_selector_common_prompt_btn)
                        pickerSelectAll.gravity = Gravity.CENTER
                        pickerSelectAll.minWidth = 0
                        pickerSelectAll.setPadding(activity.resources.getDimensionPixelSize(R.dimen.mv_34), 0, activity.resources.getDimensionPixelSize(R.dimen.mv_34), 0)
                        pickerSelectAll.setText(R.string.restore_selection)
                        pickerSelectAll.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        pickerSelectAll.setTextColor(activity.getColor(R.color.colortheme))
                        pickerSelectAll.setTextSize(0, activity.resources.getDimension(R.dimen.sp28))
                        actionRow.addView(pickerSelectAll)
                    }
                    // The picker keeps a reference to the select-all view whether it was found or
                    // just created.
                    picker.selectAllView = pickerSelectAll
                    pickerSelectAll.setOnClickListener(SpinTask(picker, 2))
                    picker.btnImport.setOnClickListener(SpinTask(picker, 3))
                    root.findViewById<View>(R.id.cd_all_dialog_cancel_others).setOnClickListener(SpinTask(picker, 4))
                    val dlg = DialogHelper.createCustomDialog(activity, activity.getString(R.string.change_loading_storage), root)
                    if (dlg != null) {
                        picker.dialog = dlg
                        dlg.setOnDismissListener(DismissListener(picker, 5, dlg))
                        // The selection display is set up before the dialog is shown.
                        picker.updateSelection(false)
                        picker.show()
                    }
                }
                // activity.folderDialog is replaced in every case, even when the activity is
                // finishing or no dialog was created.
                activity.folderDialog = picker
            }
            15 -> {
                // The in-memory recent list is emptied at once, so the view is refreshed without
                // waiting for the background clear started next.
                LikedTracksStore.recentCache = emptyList()
                LikedTracksStore.runAsync("\u6e05\u7a7a\u6700\u8fd1\u5e38\u542c\u5931\u8d25", LauncherTask(activity.applicationContext, 0))
                activity.browsePath = ""
                activity.updateView()
            }
            // This control toggles search. When search is already active, it focuses the query
            // field and then closes search.
            16 -> if (activity.searchActive) {
                activity.findViewById<EditText>(R.id.tv_one_remark_or_end_play_pre_review)?.requestFocus()
                activity.closeSearch()
            } else {
                // Entering search clears the folder filter and both browse paths, and takes the
                // current field text, trimmed, as the query. A missing field gives an empty query.
                activity.searchActive = true
                activity.folderFilter = null
                activity.searchQuery = activity.findViewById<EditText>(R.id.tv_one_remark_or_end_play_pre_review)?.text?.toString()?.trim() ?: ""
                activity.browsePath = ""
                activity.browseSubPath = ""
                activity.rebuildList()
                activity.updateView()
                // The keyboard request is posted to the field's queue, so it runs after the list
                // rebuild and view update above.
                activity.findViewById<EditText>(R.id.tv_one_remark_or_end_play_pre_review)?.post { activity.showKeyboard() }
            }
            17 -> activity.findViewById<EditText>(R.id.tv_one_remark_or_end_play_pre_review)?.setText("")
            18 -> LocalMusicUtils.serviceCommand(activity, "com.fenvevia.qiangu.launcher.localmusic.PREV", null)
            19 -> LocalMusicUtils.serviceCommand(activity, "com.fenvevia.qiangu.launcher.localmusic.NEXT", null)
            20 -> {
                // The track comes from the playback state. If that has none, it is looked up from
                // a non-blank path. If neither yields a track, the click does nothing.
                val track = PlaybackController.state.track()
                    ?: PlaybackController.state.path?.takeIf { it.isNotBlank() }?.let { ConnectionHub.trackForPath(it) }
                    ?: return
                // With no like pending, LikedTracksStore.toggle decides first. A null result stops
                // here, and true marks the track liked. A false result, or a pending like, goes on
                // to toggleFavorite below.
                if (activity.pendingLike == null) {
                    val liked = LikedTracksStore.toggle(activity, track)
                    if (liked == null) return
                    if (liked) {
                        activity.setLikedState(true)
                        return
                    }
                }
                LocalMusicUtils.toggleFavorite(activity, track)?.let {
                    activity.setLikedState(it)
                    // The liked list is reloaded only when it is visible, selected and not
                    // filtered by folder.
                    if (activity.isListVisible() && activity.section == AppListSnapshot.LIKED && activity.folderFilter == null) {
                        activity.browsePath = ""
                        activity.reloadTracks()
                    }
                }
            }
            21 -> LocalMusicUtils.serviceCommand(activity, "com.fenvevia.qiangu.launcher.localmusic.TOGGLE", null)
            22 -> {
                val service = LocalMusicPlaybackService.instance
                // A running service changes the mode on its own handler. Otherwise the next mode
                // is computed here from the stored mode's ordinal, saved under "play_mode" and
                // published. For example, ordinal 3 gives LOOP_ALL.
                if (service != null) service.handler.post(ServiceAction(service, 4)) else {
                    val nextMode = when ((LocalMusicUtils.getPlayMode(activity.applicationContext)).ordinal) {
                        0 -> PlayMode.LOOP_ONE
                        1 -> PlayMode.SHUFFLE
                        2 -> PlayMode.SEQUENCE
                        3 -> PlayMode.LOOP_ALL
                        else -> throw NoWhenBranchMatchedException()
                    }
                    activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).edit().putString("play_mode", nextMode.name).apply()
                    PlaybackController.publishState(PlaybackController.state.copy(playMode = nextMode))
                }
            }
            23 -> {
                val modes = SortOrder.entries
                // A missing or unknown stored name falls back to TITLE through runCatching, and
                // the popup preselects it.
                val current = runCatching { SortOrder.valueOf(activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).getString("library_sort", SortOrder.TITLE.name) ?: SortOrder.TITLE.name) }.getOrDefault(SortOrder.TITLE)
                // PreferenceChangeHandler kind 0 handles the sort choice, and kind 1 below handles
                // the play mode choice.
                activity.showPopup(v!!, modes.map { activity.sortLabel(it) }, modes.indexOf(current).takeIf { it >= 0 } ?: 0, PreferenceChangeHandler(modes, activity, 0))
            }
            24 -> {
                val modes = PlayMode.entries
                // The play mode is read the same way, and an unreadable value becomes LOOP_ALL.
                val current = runCatching { PlayMode.valueOf(activity.applicationContext.getSharedPreferences("local_music_prefs", Context.MODE_PRIVATE).getString("play_mode", PlayMode.LOOP_ALL.name) ?: PlayMode.LOOP_ALL.name) }.getOrDefault(PlayMode.LOOP_ALL)
                activity.showPopup(v!!, modes.map { activity.modeLabel(it) }, modes.indexOf(current).takeIf { it >= 0 } ?: 0, PreferenceChangeHandler(modes, activity, 1))
            }
            // The lyricsClearing flag blocks a second clearing thread while it is set. If the
            // thread fails to start, the flag is reset and an error toast is shown.
            25 -> if (!activity.lyricsClearing) {
                activity.lyricsClearing = true
                val appContext = activity.applicationContext
                ToastHelper.showResource(activity, false, R.string.dialog_confirm_save_btn)
                // A daemon thread does not keep the process alive on its own.
                try { Thread(AppListAdapter(activity, appContext, 0), "local-music-clear-lyric").apply { isDaemon = true }.start() }
                catch (_: Throwable) { activity.lyricsClearing = false; ToastHelper.show(activity, activity.getString(R.string.intent_delivery_interrupted, 0), false) }
            }
            else -> if (!activity.coverClearing) {
                // The coverClearing flag works like lyricsClearing, but for covers.
                activity.coverClearing = true
                val appContext = activity.applicationContext
                ToastHelper.showResource(activity, false, R.string.dialog_confirm_save_btn)
                try { Thread(AppListAdapter(activity, appContext, 1), "local-music-clear-cover").apply { isDaemon = true }.start() }
                catch (_: Throwable) {
                    activity.coverClearing = false
                    // If the clearing thread cannot start, the clearing runs right here instead.
                    // Errors while resetting the artwork cache and the MediaCoverLoader fields are
                    // swallowed by runCatching, so the package cache is still cleared.
                    runCatching {
                        ArtworkLoader.clearAll()
                        MediaCoverLoader.fallbackBitmap = null
                        MediaCoverLoader.lastTitle = ""
                        MediaCoverLoader.lastArtist = ""
                        MediaCoverLoader.pendingKey = ""
                        MediaCoverLoader.cachedBitmap = null
                        MediaCoverLoader.cachedKey = ""
                        MediaCoverLoader.activeSessionToken = null
                    }
                    LocalMusicUtils.clearPackageCache(activity.applicationContext)
                    // The remembered title and artist are reset and reloadCount is raised, so the
                    // next state refresh loads everything again.
                    activity.lastTitle = ""
                    activity.lastArtist = ""
                    activity.reloadCount++
                    activity.refreshState(null, true)
                    // The playback state is applied only while the activity is at least STARTED.
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) activity.applyPlaybackState(PlaybackController.state)
                    MusicPlaybackHub.requestUpdate(false, false)
                    ToastHelper.show(activity, activity.getString(R.string.this_device_is_exclusive, 0), false)
                }
            }
        }
    }
}
