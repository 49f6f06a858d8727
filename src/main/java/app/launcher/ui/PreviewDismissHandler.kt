package app.launcher.ui

import android.content.DialogInterface
import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/**
 * Closing the wallpaper preview: the preview is marked [released], its video player and surface
 * are let go, and [dismissAction] forgets the dialog.
 */
class PreviewDismissHandler(
    val released: Ref.BooleanRef,
    val dismissAction: () -> Unit,
    val player: Ref.ObjectRef<Any?>,
    val surface: Ref.ObjectRef<Any?>,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        released.element = true
        (player.element as? ExoPlayer)?.let { runCatching { it.release() } }
        player.element = null
        (surface.element as? Surface)?.let { runCatching { it.release() } }
        surface.element = null
        dismissAction()
    }
}
