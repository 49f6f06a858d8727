/*
 * Runnable that carries one of five deferred UI or service actions, chosen by a kind code fixed by
 * the public constructor that built it, with target, payload and extra holding that kind's own
 * objects. Kinds 0 to 3 first compare the stored generation with a live counter and drop the work
 * when they differ, so a result posted after a newer request is ignored. Kind 0 shows the track
 * menu dialog, kind 1 rebuilds a folder listing, kind 2 attaches loaded artwork to the playback
 * service, kind 3 settles a toggle button, and kind 4 hands its values to
 * InstrumentCastController.
 */
package app.localmusic

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import androidx.lifecycle.Lifecycle
import app.fileimport.DismissListener
import app.launcher.ui.AppDialog
import app.launcher.ui.BadgeType
import app.launcher.ui.DialogHelper
import app.util.EffectUtils
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.instrumentnav.InstrumentCastController
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * The primary constructor is private, so kind and the casts in run always match one of the five
 * constructors below; what flag means differs per kind.
 */
class DeferredAction private constructor(
    private val kind: Int,
    private val generation: Int,
    private val flag: Boolean,
    private val target: Any?,
    private val payload: Any?,
    private val extra: Any?
) : Runnable {
    constructor(activity: LocalMusicActivity, task: ActivityTask, generation: Int, track: LocalMusicTrack, runtimeHint: Boolean) : this(0, generation, runtimeHint, activity, task, track)
    constructor(errorSink: ErrorSink, generation: Int, sourceKey: File, listener: ContentLayoutListener?, clearVisible: Boolean) : this(1, generation, clearVisible, errorSink, sourceKey, listener)
    /**
     * Kind 2 always stores flag as true, so its artwork is also applied to a matching track.
     */
    constructor(service: LocalMusicPlaybackService, trackKey: String, generation: Int, bitmap: Bitmap) : this(2, generation, true, service, trackKey, bitmap)
    /**
     * gen is a shared counter; if it is bumped after this task is scheduled, the pending toggle is
     * cancelled.
     */
    constructor(generation: Int, gen: Ref.IntRef, button: CompoundButton, pending: Boolean, listener: CompoundButton.OnCheckedChangeListener) : this(3, generation, pending, gen, button, listener)
    constructor(generation: Int, flag: Boolean, context: Context, trackKey: String, callback: () -> Unit) : this(4, generation, flag, context, trackKey, callback)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as LocalMusicActivity
                val slowHint = payload as Runnable
                val track = extra as LocalMusicTrack
                // The slow-load hint is removed even for a stale generation, since a response has
                // arrived either way.
                activity.handler.removeCallbacks(slowHint)
                // Only the newest request may clear the pending flag and open the menu; older ones
                // fall through silently.
                if (generation == activity.moreMenuGeneration) {
                    activity.moreMenuPending = false
                    // The dialog is not shown on a finishing, destroyed, not-ready or
                    // not-yet-started activity.
                    if (!activity.isFinishing && !activity.isDestroyed && activity.isUiReady() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        // flag picks the device-download label for the first entry.
                        val localRes = if (flag) R.string.localmusic_more_download_device else R.string.localmusic_more_download
                        val items = listOf(
                            activity.getString(localRes),
                            activity.getString(R.string.localmusic_more_share),
                            activity.getString(R.string.localmusic_more_cast),
                            activity.getString(R.string.localmusic_more_delete),
                            activity.getString(R.string.localmusic_more_track_info)
                        )
                        val rawRadius = EffectUtils.scaleDp(activity, 52.0f).toInt()
                        // 行高至少 1px
                        val rowHeight = if (rawRadius >= 1) rawRadius else 1
                        val itemPadding = EffectUtils.scaleDp(activity, 4.0f).toInt()
                        val listView = ListView(activity)
                        listView.setDividerHeight(0)
                        listView.setVerticalScrollBarEnabled(false)
                        listView.setAdapter(LocalMusicListAdapter(activity, items, itemPadding, rowHeight))
                        // The list is sized to fit every row without scrolling: if scaleDp yields
                        // 104, five items give a height of 520px.
                        listView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, items.size * rowHeight))
                        // Any earlier menu is dismissed, so moreDialog tracks at most one.
                        activity.moreDialog?.dismiss()
                        // The holder exists before the dialog, so the click and dismiss listeners
                        // can reach the dialog once it is stored below.
                        val dialogRef = Ref.ObjectRef<AppDialog?>()
                        listView.setOnItemClickListener(MultiItemClickListener(dialogRef, activity, track, 0))
                        // A blank track title falls back to the generic menu title.
                        val title = if (track.title.isBlank()) activity.getString(R.string.localmusic_more_title) else track.title
                        val hint = activity.getString(R.string.localmusic_more_dialog_hint)
                        val dialog = DialogHelper.showListDialog(activity, title, listView, hint)
                        dialogRef.element = dialog
                        activity.moreDialog = dialog
                        dialog?.onDismissListener = DismissListener(activity, 4, dialogRef)
                    }
                }
            }
            1 -> {
                val sink = target as ErrorSink
                val sourceKey = payload as File
                val activity = sink.activity
                // The result is applied only while the activity is alive, the sink is showing, and
                // both the load generation and the directory still match the request.
                if (!activity.isFinishing && !activity.isDestroyed && sink.isShowing() && generation == sink.loadGeneration && sink.dirHolder.value == sourceKey) {
                    val listing = extra as ContentLayoutListener?
                    if (listing == null) {
                        sink.onLoadFailed(flag)
                    } else {
                        val folders = listing.folders
                        val size = folders.size
                        val tracks = listing.tracks
                        val size2 = tracks.size + size
                        val hiddenCount = listing.hiddenCount
                        // One extra slot is reserved when entries were hidden: 3 folders, 10
                        // tracks and hiddenCount 5 give capacity 14, with the limit hint as the
                        // last row.
                        val hintSlot = if (hiddenCount > 0) 1 else 0
                        val arrayList = ArrayList<FileRow>(size2 + hintSlot)
                        // Folders come first, then tracks, then the optional hint; folder and hint
                        // rows carry duration -1.
                        for (file in folders) {
                            arrayList.add(
                                FileRow(
                                    MediaControlGate.FOLDER,
                                    file,
                                    file.getName(),
                                    false,
                                    BadgeType.NONE, -1L
                                )
                            )
                        }
                        for (track in tracks) {
                            arrayList.add(
                                FileRow(
                                    MediaControlGate.TRACK,
                                    track.file,
                                    track.file.getName(),
                                    false,
                                    BadgeType.NONE,
                                    track.durationMs
                                )
                            )
                        }
                        if (hiddenCount > 0) {
                            arrayList.add(
                                FileRow(
                                    MediaControlGate.MORE_HINT,
                                    null,
                                    activity.getString(R.string.localmusic_more_track_limit, hiddenCount),
                                    false,
                                    BadgeType.NONE, -1L
                                )
                            )
                        }
                        val result = ArrayList<String>()
                        // Only folder rows yield an absolute path; track rows and the fileless
                        // hint row give null and are skipped.
                        for (rowToProcess in arrayList) {
                            val folderFile = rowToProcess.file
                            val path: String? =
                                if (folderFile != null) {
                                    val folderPath: String? = folderFile.getAbsolutePath()
                                    if (folderPath != null) {
                                        if (rowToProcess.type != MediaControlGate.FOLDER) null else folderPath
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            if (path != null) {
                                result.add(path)
                            }
                        }
                        val currentFolders = result.toSet()
                        // Selections of folders no longer listed in this directory are dropped, so
                        // the selection only holds paths shown now.
                        sink.selectedPaths.retainAll(currentFolders)
                        // The empty text is set only when nothing was listed, not even a hint row.
                        if (arrayList.isEmpty()) {
                            sink.tvEmpty.setText(R.string.localmusic_more_empty)
                        }
                        DialogHelper.setEmptyVisible(sink.recycler, sink.tvEmpty, arrayList.isEmpty())
                        val adapter = sink.adapter
                        // The adapter gets the full row list before it is told to redraw, and the
                        // empty view is synced after that.
                        adapter.selectedPath = arrayList
                        adapter.notifyDataSetChanged()
                        DialogHelper.syncEmptyView(sink.recycler, sink.tvEmpty)
                        // This runs last, so it sees the updated rows and selection.
                        sink.onRowsUpdated()
                    }
                }
            }
            2 -> {
                val service = target as LocalMusicPlaybackService
                val trackKey = payload as String
                val gen = generation
                val bitmap = extra as Bitmap
                val applyNow = flag
                // The artwork is dropped if the service instance was replaced, the track changed,
                // or a newer artwork load began.
                if (LocalMusicPlaybackService.instance == service && service.artworkTrackKey == trackKey && gen == service.artworkGeneration) {
                    // The bitmap is stored even when no matching track is found below.
                    service.artwork = bitmap
                    if (applyNow) {
                        // The queue's track is checked first, then the current track; if neither
                        // has this key, the method returns without applying.
                        val track2 = PlayQueue.trackFor(service.queueState)?.takeIf { it.key == trackKey } ?:
                        service.currentTrack?.takeIf { it.key == trackKey } ?: return
                        service.applyArtwork(track2, trackKey, bitmap)
                    }
                }
            }
            3 -> {
                val gen = target as Ref.IntRef
                // Skipped if the counter has moved on since scheduling.
                if (generation == gen.element) {
                    val button = payload as CompoundButton
                    // A detached button is left untouched, including its pending tag.
                    if (button.isAttachedToWindow()) {
                        button.setTag(R.id.tag_time_async_pending, null)
                        // The listener below is called even when the checked state was already
                        // right, so it always receives the final value.
                        if (button.isChecked() != flag) {
                            button.setChecked(flag)
                        }
                        (extra as CompoundButton.OnCheckedChangeListener).onCheckedChanged(button, flag)
                    }
                }
            }
            else -> {
                val packageName = payload as String
                @Suppress("UNCHECKED_CAST")
                val callback = extra as () -> Unit
                // Kind 4 makes no generation check here; generation and flag go straight to
                // killAppJob.
                InstrumentCastController.killAppJob(generation, flag, target as Context, packageName, callback)
            }
        }
    }
}
