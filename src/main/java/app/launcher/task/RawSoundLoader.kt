package app.launcher.task

import android.content.Context
import android.media.MediaPlayer

/** Gives a preview player a bundled raw sound as its data source. */
class RawSoundLoader(private val context: Context, private val rawResId: Int, private val kind: Int) : (MediaPlayer) -> Unit {
    override fun invoke(player: MediaPlayer) {
        context.resources.openRawResourceFd(rawResId).use { fd ->
            player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        }
    }
}
