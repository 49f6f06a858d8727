/*
 * Dispatches a dialog button click to one of six actions chosen by kind, casting owner and payload
 * to the types that branch expects. Kind 0 deletes a custom equalizer preset, then refreshes the
 * panel and any open preset list. Kind 1 starts a local music track launch on a new thread. Kinds
 * 2 and 4 hand work to an executor, and kind 3 hides the receive panel and runs a callback. Any
 * other kind closes the import dialog and deletes a file on a named thread.
 */
package app.dock.pip

import android.content.DialogInterface
import android.view.View
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DispatchTask
import app.launcher.ui.FileListAdapter
import app.launcher.ui.ImportDialogController
import app.launcher.ui.PanelLoadTask
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.ToastHelper
import app.launcher.ui.TrunkPanelController
import app.localmusic.LauncherTask2
import app.localmusic.LocalMusicTrack
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File

/**
 * kind selects the branch, and owner and payload must match the types that branch casts to. A
 * wrong pair is only caught at click time, as a ClassCastException.
 */
class ActionClickListener(val owner: Any, val kind: Int, val payload: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val panel = owner as EqualizerPanel
                val name = payload as String
                val ctx = panel.activity
                val store = ctx.applicationContext.getSharedPreferences("equalizer_trial", 0)
                val names = EqualizerEngine.getCustomPresetNames(ctx).toMutableList()
                // remove returns false when the name is not stored, so nothing is written for an
                // unknown name, but the toast and refresh below still run.
                if (names.remove(name)) {
                    // Names are saved as one string joined by the unit separator character. For
                    // example, deleting c from [a, c, b] saves a, separator, b. The same edit
                    // removes the preset's band and bass entries.
                    val ed = store.edit().putString("custom_preset_names", names.joinToString("\u001f")).remove("custom_bands_$name").remove("custom_bass_$name")
                    // A blank active preset counts as none
                    if (store.getString("active_custom", null)?.takeIf { it.isNotBlank() } == name) {
                        ed.remove("active_custom")
                    }
                    ed.apply()
                }
                ToastHelper.show(ctx, ctx.getString(R.string.equalizer_preset_deleted_toast, name), false)
                panel.updatePresetLabel()
                panel.updatePresetButtons()
                val d = panel.stateHolder
                // Only a dialog that is still showing is updated. When no presets are left it is
                // dismissed with a notice; otherwise its adapter gets the freshly read name list.
                if (d?.isShowing() == true) {
                    d.let {
                        val updated = EqualizerEngine.getCustomPresetNames(ctx)
                        if (updated.isEmpty()) {
                            ToastHelper.showResource(ctx, false, R.string.equalizer_no_custom_presets)
                            it.dismiss()
                        } else {
                            panel.listener?.let { adapter ->
                                adapter.items = updated.toMutableList()
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
            1 -> {
                val activity = owner as LocalMusicActivity
                val track = payload as LocalMusicTrack
                // launching is a guard, so a second click while a launch is pending returns
                // without starting another thread. This branch clears it only when the thread
                // fails to start.
                if (activity.launching) return
                activity.launching = true
                ToastHelper.showResource(activity, false, R.string.local_music_launching)
                val appCtx = activity.applicationContext
                try {
                    Thread(LauncherTask2(appCtx, track, activity)).start()
                } catch (e: Throwable) {
                    activity.launching = false
                    ToastHelper.showResource(activity, false, R.string.local_music_launch_failed)
                }
            }
            2 -> {
                val c = owner as TrunkPanelController
                val v = payload as View
                // Runs PanelLoadTask with the clicked view on the shared primary executor instead
                // of the dialog's thread.
                BackgroundExecutors.primaryExecutor.execute(PanelLoadTask(c, v, 1))
            }
            3 -> {
                val c = owner as ReceivePanelController
                val onTurnOn = payload as () -> Unit
                // The panel is marked hidden and redrawn before the callback runs, so the callback
                // sees the closed state.
                c.receivePanelVisible = false
                c.updateReceiveState()
                onTurnOn()
            }
            4 -> {
                val adapter = owner as FileListAdapter
                val f = payload as File
                val host = adapter.activity
                // runCatching turns a rejected submission into a failure toast instead of an
                // exception thrown from the click.
                val result = runCatching {
                    host.backgroundExecutor.execute(DispatchTask(adapter, 2, f))
                }
                result.onFailure {
                    ToastHelper.showResource(host, false, R.string.receive_file_rescan_resume_failed)
                }
            }
            else -> {
                val ctrl = owner as ImportDialogController
                val file = payload as File
                val dlg = ctrl.dialog
                // The dialog reference is cleared even when the delete is then skipped.
                dlg?.dismiss()
                ctrl.dialog = null
                // deleting stops a second confirm from starting a parallel delete. It is reset
                // here only if the thread cannot be started.
                if (ctrl.deleting) return
                ctrl.deleting = true
                val host = ctrl.host
                ToastHelper.showResource(host, false, R.string.wallpaper_manage_deleting)
                try {
                    Thread(DispatchTask(ctrl, 7, file), "wallpaper-manage-delete").start()
                } catch (e: Throwable) {
                    ctrl.deleting = false
                    ToastHelper.showResource(host, false, R.string.receive_file_rescan_resume_failed)
                }
            }
        }
    }
}
