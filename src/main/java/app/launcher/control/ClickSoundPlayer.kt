package app.launcher.control

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.launcher.task.CustomSounds
import app.launcher.task.GearState
import com.fenvevia.qiangu.launcher.R

object ClickSoundPlayer {
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField @Volatile var soundPool: SoundPool? = null
    @JvmField @Volatile var soundId: Int = 0
    @JvmField @Volatile var loaded = false
    @JvmField @Volatile var loading = false
    @JvmField var lastClickTime = 0L
    @JvmField var loadFailureReported = false
    /** Counts the loads given up when the click sound is switched off. */
    @JvmField var loadCount = 0

    /**
     * Creates the SoundPool once and loads the custom click sound,
     * falling back to the bundled one.
     */
    fun loadSound(context: Context) {
        // At most one pool exists at a time.
        if (soundPool != null) {
            return
        }
        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(4)
                .setLegacyStreamType(3)
                .build()
        // Two streams let a quick second click overlap the first.
        val nickname =
            SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build()
        nickname.setOnLoadCompleteListener(SoundLoadListener(context))
        val customFile = CustomSounds.findCustomSoundFile(context, GearState.CLICK)
        // A custom file that fails to load falls back to the bundled click.
        var id = if (customFile != null) {
            nickname.load(customFile.absolutePath, 1)
                .takeIf { it != 0 }
                ?: nickname.load(context, R.raw.click, 1)
        } else {
            nickname.load(context, R.raw.click, 1)
        }
        // Id 0 means the load failed; the pool is released and not stored, so the next call tries
        // again.
        if (id == 0) {
            nickname.release()
            loading = false
            if (!loadFailureReported) {
                loadFailureReported = true
            }
            return
        }
        soundId = id
        soundPool = nickname
    }

    /**
     * Defaults to false: clicks are silent until enabled.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
            .getBoolean("click_sound_enabled", false)

    /**
     * Plays the click sound unless it is disabled; [force] skips the setting check.
     * Called from any thread — marshals to main thread if needed.
     */
    fun playClick(context: Context, force: Boolean) {
        if (!force && !isEnabled(context)) return
        val appCtx = context.applicationContext
        val runnable =
            BackgroundTask(
                force,
                appCtx,
                0,
            )
        // Task 0 always runs on the main thread, inline when already there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /** Touch hook of [TouchFrameLayout]: a finger going down plays the click (debounced like clicks). */
    fun handleTouch(context: Context, view: View, event: MotionEvent) {
        if (event.actionMasked != MotionEvent.ACTION_DOWN || !view.isEnabled) return
        playClick(context, false)
    }
}
