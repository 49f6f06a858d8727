/*
 * Clears a host object's reference to its dialog when that dialog is dismissed, with the host
 * class and the cleanup chosen by kind. Most kinds first check by identity that the host still
 * points at this exact dialog, so dismissing an older dialog never clears a newer one. Some kinds
 * also bump a counter, stop sounds, reset a listener, empty a list or refresh a label.
 */
package app.fileimport

import android.content.DialogInterface
import app.savedstate.AlertDialogHost
import app.dock.pip.EqualizerPanel
import app.launcher.task.CyneTorSound
import app.launcher.task.FileBrowser
import app.launcher.ui.AppDialog
import app.launcher.ui.DeskPanelController
import app.localmusic.PlaylistState
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import kotlin.jvm.internal.Ref

/**
 * Dismiss listener whose action on [owner] and [handle] is chosen by [kind].
 */
class DismissListener(
    val owner: Any,
    val kind: Int,
    val handle: Any
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        // Each branch casts owner and handle to fixed types, so a kind paired with the wrong
        // objects throws ClassCastException on dismiss.
        when (kind) {
            0 -> {
                val d = owner as FileImportController
                val h = handle as AppDialog
                // The identity test skips cleanup when the controller has already opened a
                // replacement dialog.
                if (d.dialog === h) {
                    d.dialog = null
                    d.loadGeneration++
                }
            }

            1 -> {
                val d = owner as FileBrowser
                val h = handle as AppDialog
                if (d.dialog === h) {
                    d.dialog = null; d.requestId++; CyneTorSound.stopAll()
                }
            }

            2 -> {
                val a = owner as app.launcher.ui.AlertDialogController
                val dg = handle as AlertDialogHost
                // onAlertDismissed runs on every dismissal, before and regardless of the identity
                // check.
                a.onAlertDismissed()
                if (a.alert === dg) a.alert = null
            }

            3 -> {
                val b = owner as EqualizerPanel
                val d = handle as AppDialog
                // updatePresetLabel below runs even when the panel holds a different dialog.
                if (b.stateHolder === d) {
                    b.stateHolder = null; b.listener = null
                }
                (owner as EqualizerPanel).updatePresetLabel()
            }

            4 -> {
                val d = owner as LocalMusicActivity
                // The ref's element is read at dismiss time, so it compares whatever dialog was
                // stored into the ref after this listener was built.
                val p = handle as Ref.ObjectRef<*>
                if (d.activeDialog === p.element) d.activeDialog = null
            }

            5 -> {
                val t = owner as PlaylistState
                val h = handle as AppDialog
                if (t.dialog === h) {
                    t.dialog = null; t.items.clear(); t.generation++
                }
            }

            6 -> {
                val proceedingToQr = owner as Ref.BooleanRef
                val s = handle as DeskPanelController
                // While the flag is true, activeDialog is left set.
                if (!proceedingToQr.element) s.activeDialog = null
            }

            else -> {
                // Any kind not listed above gets the same cleanup as kind 0.
                val d = owner as FileImportController
                val h = handle as AppDialog
                if (d.dialog === h) {
                    d.dialog = null
                    d.loadGeneration++
                }
            }
        }
    }
}
