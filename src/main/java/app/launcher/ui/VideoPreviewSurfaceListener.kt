package app.launcher.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Plays a picked video muted and looping in the preview dialog once its TextureView has a
 * surface. The player and surface go into the shared holders, so the dialog's dismiss handler
 * releases them; released set means the dialog is already gone and nothing is started.
 */
class VideoPreviewSurfaceListener(
    private val released: Ref.BooleanRef,
    private val player: Ref.ObjectRef<Any?>,
    private val surface: Ref.ObjectRef<Any?>,
    private val path: String,
    private val width: Int,
    private val height: Int,
    private val textureView: TextureView,
    private val context: Context,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) {
        if (released.element || player.element != null) return
        texture.setDefaultBufferSize(width, height)
        try {
            val outSurface = Surface(texture)
            surface.element = outSurface
            val exoPlayer = ExoPlayer.Builder(context.applicationContext).build()
            player.element = exoPlayer
            exoPlayer.volume = 0f
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
            exoPlayer.setVideoSurface(outSurface)
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            exoPlayer.playWhenReady = true
            exoPlayer.prepare()
        } catch (e: Throwable) {
            Log.w("DeskVideoPreview", "preview start failed path=$path", e)
            release()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        release()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    private fun release() {
        (player.element as? ExoPlayer)?.let { runCatching { it.release() } }
        player.element = null
        (surface.element as? Surface)?.let { runCatching { it.release() } }
        surface.element = null
    }
}
