/*
 * Handles a MediaPlayer error by releasing the shared player and surface refs through DialogHelper
 * and, unless the closed flag is set, showing a toast.
 */
package app.launcher.ui

import android.media.MediaPlayer
import android.view.Surface
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import kotlin.jvm.internal.Ref

class PlayerErrorListener(
    private val closed: Ref.BooleanRef,
    private val host: MainActivity,
    private val player: Ref.ObjectRef<MediaPlayer?>,
    private val surface: Ref.ObjectRef<Surface?>,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        DialogHelper.releasePlayer(player, surface)
        if (!closed.element) ToastHelper.showResource(host, false, R.string.reopen_default_launcher_toast)
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }
}
