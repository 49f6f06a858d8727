package app.launcher.task

import android.content.Context
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * kind 0 removes the current song, 1 previews it, and any other value moves to the next.
 */
internal class ActionClickListener2 internal constructor(
    private val owner: DockCardController,
    private val root: android.view.View,
    private val kind: Int
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (kind) {
            0 -> {
                // Without a current song the click does nothing.
                val song = owner.current ?: return
                owner.removeCount++
                owner.pendingPlayback = false
                CustomSounds.removalCounter.incrementAndGet()
                val musicRoot = owner.activity
                CustomSounds.removeCached(musicRoot, song)
                ToastHelper.show(musicRoot, false, R.string.dock_music_removed_manual_cache)
                owner.onItemRemoved(root, song)
                owner.onRemoved(song)
            }
            1 -> {
                val song = owner.current ?: return
                val callback = CardCallback(owner, 0, root)
                // File-based songs are prepared from their file. Bundled ones are keyed
                // "raw:<id>", and id 0 skips loading and runs the callback at once.
                val isFileBased = CustomSounds.isFileBased(song)
                val context: Context = owner.activity
                if (isFileBased) {
                    SoundPreview.prepare(context, callback)
                } else {
                    val rawResId = song.rawResId
                    if (rawResId == 0) {
                        callback.invoke()
                    } else if (SoundPreview.isPrepared("raw:" + rawResId)) {
                        SoundPreview.stop()
                        callback.invoke()
                    } else if (rawResId == 0) {
                        callback.invoke()
                    } else {
                        val applicationContext = context.applicationContext
                        SoundPreview.load("raw:" + rawResId, callback, RawSoundLoader(applicationContext, rawResId, 0))
                    }
                }
            }
            else -> {
                // current is saved as previous before onNext is called.
                owner.previous = owner.current
                owner.nextCount++
                owner.onNext(root)
            }
        }
    }
}
