/*
 * Runs one of several deferred UI or playback actions, chosen by kind, and can be called as a
 * Runnable, a zero-argument lambda or a ValueProvider. Target, payload and port supply each
 * action's inputs. In the player, dock-card and overlay branches, port is a generation token: the
 * action only takes effect while it still equals the target's current counter, so callbacks from
 * outdated requests do nothing. In the receive-panel branch, port is the network port used to
 * build the address and QR code. In the fallback branch, port is a theme mode.
 */
package app.localmusic

import app.launcher.ui.DockCardsController
import app.launcher.ui.ReceivePanelController
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.boot.AdbStateNotifier
import app.boot.CoreConnector
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.callback.ValueProvider
import app.dispatch.MathUtils
import app.fileimport.TaskRunnable
import app.savedstate.ThemeState
import com.fenvevia.qiangu.launcher.FileReceiveUploadService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderRowLayout
import overlay.OverlayShell

// Shared callback body; [kind] selects which action runs.
class DispatchLambda(
    @JvmField val port: Int,
    @JvmField val target: Any,
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
) : kotlin.jvm.internal.Lambda<Any?>(0), ValueProvider, Runnable {

    /**
     * The receive panel uses the file-receive service's port with kind 3.
     */
    constructor(target: ReceivePanelController, payload: String?) : this(FileReceiveUploadService.configuredPort(), target, payload, 3)

    /**
     * Takes the same arguments with target first and forwards them to the primary constructor.
     */
    constructor(target: Any, port: Int, payload: Any?, kind: Int) : this(port, target, payload, kind)

    /** Posted to a handler, it runs the same job. */
    override fun run() {
        // The Unit result is discarded.
        invoke()
    }

    /**
     * Every branch returns Unit. A payload or target of the wrong type throws ClassCastException.
     */
    override fun invoke(): Any {
        when (kind) {
        0 -> {
            val player = target as MusicPlayer
            // All four checks must pass: the player is not released, the generation matches, the
            // payload is the same MediaPlayer instance, and the type is MEDIA. For example, a
            // request made at generation 4 is ignored once the player has reached generation 5.
            if (!player.released && port == player.generation && player.player === payload as MediaPlayer? && player.playbackType == NavBarBootstrap.MEDIA) {
                player.seekToStart = true
                player.callback.onReady()
            }
            return Unit
        }
        1 -> {
            val player = target as MusicPlayer
            if (!player.released && port == player.generation) {
                // A Throwable with a null message is reported as an empty string.
                player.callback.onError((payload as Throwable).message ?: "")
            }
            return Unit
        }
        2 -> {
            val controller = target as DockCardsController
            if (port == controller.token) {
                // Pending is cleared whenever the token matches, even when the row is left
                // visible.
                controller.pending = false
                if (controller.host.isHostVisible() && !controller.locked) {
                    (payload as TopHubReorderRowLayout).visibility = View.GONE
                }
            }
            return Unit
        }
        3 -> {
            val controller2 = target as ReceivePanelController
            // A null root means there is no panel to update, so the whole branch is skipped.
            val root = controller2.rootProvider.invoke() as View?
            if (root != null) {
                var root2v = root
                // Falls back to the root itself when the QR container is missing.
                root2v = root.findViewById<View>(R.id.share_receive_qr) ?: root2v
                val activity = controller2.host as MainActivity
                if (!LauncherHelper.isFileReceiveActive(activity)) {
                    // While a result is awaited, the existing preview is kept even though
                    // receiving has stopped.
                    if (!controller2.awaitingResult) {
                        controller2.clearPreview(root2v)
                    }
                } else {
                    val baseView = root2v
                    val urlText = baseView.findViewById<TextView>(R.id.share_receive_url_text)
                    val copyButton = baseView.findViewById<ImageButton>(R.id.share_receive_copy_button)
                    val ip = payload as String?
                    if (ip == null) {
                        // With no IP there is no address to show, so the hint replaces the URL and
                        // the copy button hides.
                        controller2.pendingPath = null
                        urlText?.text = activity.getString(R.string.share_receive_qr_hint)
                        copyButton?.visibility = View.GONE
                        controller2.clearPreview(baseView)
                    } else {
                        val ipPort = "$ip:$port"
                        controller2.pendingPath = ipPort
                        urlText?.text = ipPort
                        copyButton?.visibility = View.VISIBLE
                        val url = "http://$ip:$port/"
                        val qrView = baseView.findViewById<ImageView>(R.id.share_receive_qr_image)
                        if (qrView != null) {
                            val loadingView = baseView.findViewById<View>(R.id.share_receive_qr_loading)
                            val loadingText = baseView.findViewById<TextView>(R.id.share_receive_qr_loading_text)
                            val thumbnail: Bitmap? = controller2.lastThumbnail
                            // The cached bitmap is reused only if it was made for this exact URL
                            // and has not been recycled.
                            if (url == controller2.lastPath && thumbnail != null && !thumbnail.isRecycled) {
                                loadingView?.visibility = View.GONE
                                loadingText?.visibility = View.VISIBLE
                                qrView.setImageBitmap(thumbnail)
                                qrView.visibility = View.VISIBLE
                            } else {
                                loadingView?.visibility = View.GONE
                                loadingText?.visibility = View.VISIBLE
                                qrView.visibility = View.VISIBLE
                                val rc2 = baseView.context
                                val padPx = MathUtils.roundToPx(LauncherHelper.scaleDp(rc2, 16.0f))
                                val maxDp = MathUtils.roundToPx(LauncherHelper.scaleDp(rc2, 320.0f))
                                // Orientation picks one of two dimension resources.
                                val qrSizeDimen = if (LanguageManager.isPortraitScreen(rc2)) 2131166336 else 2131166335
                                // Subtracts the padding and clamps the result to 1..max. For
                                // example, 600 − 48 gives 552 when max is 960, and 40 − 48 clamps
                                // up to 1.
                                val qrSize = MathUtils.clamp(baseView.resources.getDimensionPixelSize(qrSizeDimen) - padPx, 1, maxDp)
                                // The QR image is rendered on the background executor, which keeps
                                // the UI thread free.
                                activity.backgroundExecutor.execute(TaskRunnable(url, qrSize, controller2, 7))
                            }
                        }
                    }
                }
            }
            return Unit
        }
        4 -> {
            val shell = target as OverlayShell
            // A newer transition bumps the counter, so this stale hide is skipped.
            if (port == shell.transitionCounter) {
                shell.finishHide(payload as ValueProvider)
            }
            return Unit
        }
        // Kinds 5 (a SolviVia draft's pending ids) and 6 (an ADB retry through a
        // RetryRunnable(context, command)) name members that exist nowhere in the program, and
        // nothing constructs them; they stay out of the build (see README).
        5, 6 -> return Unit
        else -> {
            // The mode is reapplied only when it changed. Night-mode sync and the layout refresh
            // run either way.
            if (ThemeState.current != port) ThemeState.applyMode(port)
            LauncherHelper.syncDesktopNightMode(target as Context)
            (payload as MainActivity).refreshLayout()
            return Unit
        }
        }
    }
}
