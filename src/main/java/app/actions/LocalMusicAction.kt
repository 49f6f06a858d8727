package app.actions

import android.content.ContentUris
import android.content.DialogInterface
import app.launcher.ui.ToastHelper
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicTrack
import app.localmusic.LocalMusicUtils
import app.log.Logger
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/**
 * The positive button of the local-music track dialog. Kind 1 deletes [track]: the file (or its
 * MediaStore entry), then drops it from the queue, the liked and recent lists and the library.
 */
class LocalMusicAction(
    private val activity: LocalMusicActivity,
    private val kind: Int,
    private val track: LocalMusicTrack,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        when (kind) {
            1 -> {
                val app = activity.applicationContext
                Thread {
                    val deleted = try {
                        val file = track.file
                        val fileGone = if (file.isFile) file.delete() else !file.exists()
                        val storeGone = if (track.mediaId > 0L) {
                            val uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.mediaId)
                            runCatching { app.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
                        } else false
                        fileGone || storeGone
                    } catch (e: Throwable) {
                        Logger.log(e)
                        false
                    }
                    if (deleted) {
                        // Removes it from the playing queue (and the liked/recent lists when no
                        // service runs), then rescans so the library drops it.
                        LocalMusicUtils.playTrack(app, track, 0)
                        LocalMusicState.rescan(app)
                    }
                    activity.runOnUiThread {
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        if (deleted) activity.refreshList()
                        else ToastHelper.showResource(activity, false, R.string.local_music_delete_failed)
                    }
                }.start()
            }
        }
    }
}
