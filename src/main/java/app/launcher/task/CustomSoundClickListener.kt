/*
 * Handles the remove, preview and receive buttons of a sound slot on the dock card. Preview
 * completion and the end of removal both flow back to the controller with the same root view.
 */
package app.launcher.task

import android.content.Context
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.R

/**
 * kind 0 restores the slot's built-in sound, 1 previews it, and any other value opens file receive.
 */
internal class CustomSoundClickListener internal constructor(
    private val owner: DockCardController,
    private val root: android.view.View,
    private val kind: Int
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (kind) {
            0 -> {
                val song = owner.activeSlot ?: return
                // Raising both counters before clearing means any code that captured their earlier
                // values sees them changed.
                owner.loadToken++
                owner.isLoading = false
                CustomSounds.importGeneration.incrementAndGet()
                val musicRoot = owner.host
                CustomSounds.clearCustomSound(musicRoot, song)
                ToastHelper.show(musicRoot, false, R.string.dock_music_removed_manual_cache)
                owner.showSlot(root, song)
                owner.onDismiss(song)
            }
            1 -> {
                val song = owner.activeSlot ?: return
                // SwitchTask is the single completion callback for every preview path below.
                val callback = SwitchTask(owner, 0, root)
                val isFileBased = CustomSounds.isDoorSlot(song)
                val context: Context = owner.host
                if (isFileBased) {
                    CyneTorSound.startPreview(context) { callback() }
                } else {
                    val rawResId = song.rawSoundId
                    // A slot with no raw resource plays nothing and only runs the callback.
                    if (rawResId == 0) {
                        callback.invoke()
                    } else if (CyneTorSound.isPlayingPath("raw:" + rawResId)) {
                        CyneTorSound.stopAll()
                        callback.invoke()
                    } else if (rawResId == 0) {
                        callback.invoke()
                    } else {
                        val applicationContext = context.applicationContext
                        // Playback is keyed as "raw:" plus the resource id, the same key
                        // isPlayingPath checks.
                        CyneTorSound.playAsync("raw:" + rawResId, { callback() }, RawSoundLoader(applicationContext, rawResId, 0))
                    }
                }
            }
            else -> {
                // The receive button opens the file-receive page.
                owner.openFileReceive(root)
            }
        }
    }
}
