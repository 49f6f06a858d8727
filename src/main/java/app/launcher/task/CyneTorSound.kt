/*
 * Plays one sound at a time: a built-in preview of generated tones, with a default ringtone when
 * tones fail, or a file played by a MediaPlayer that is set up on one background thread. The
 * current path, player, completion callback and timeout live in this object, and stopAll clears
 * them before any new sound starts. playAsync reads the generation only after its own stop and
 * hands it to the background task, so stale work can be told apart. Asking for the sound already
 * playing stops it.
 */
package app.launcher.task

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.cynetor.TonePlayer
import app.cynetor.ToneTask
import app.fileimport.FileTask
import app.fileimport.TaskRunnable
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object CyneTorSound {

    /**
     * Marker stored in currentPath for the tone preview, which has no file or player behind it.
     */
    private const val BUILTIN_PATH = "door_builtin"

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so player setup and release run in the order they are submitted.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
    var player: MediaPlayer? = null
    var currentPath: String? = null

    // Bumped on every stop so that pending async work can tell it was superseded
    val generation = AtomicInteger(0)

    /**
     * Delayed preview runnable on mainHandler; stopAll removes it so it cannot fire after a stop.
     */
    var timeoutTask: Runnable? = null
    var onFinished: (() -> Unit)? = null

    fun isPlayingPath(path: String): Boolean {
        if (currentPath != path) return false
        // The preview counts as playing for as long as it is current, since it uses no
        // MediaPlayer.
        if (path == CyneTorSound.BUILTIN_PATH) return true
        return player?.isPlaying == true
    }

    fun startPreview(context: Context, onDone: () -> Unit) {
        // A second request while the preview is current acts as a toggle and only stops it.
        if (currentPath == CyneTorSound.BUILTIN_PATH) {
            stopAll()
            onDone()
            return
        }
        stopAll()
        currentPath = CyneTorSound.BUILTIN_PATH
        onFinished = onDone
        onDone()
        // Posted 1.6 s ahead; stopAll cancels it if the preview is stopped first.
        timeoutTask = PreviewTimeoutTask(0).also {
            mainHandler.postDelayed(it, 1_600L)
        }
        val toneHandler = TonePlayer.handler
        val scheduled = TonePlayer.scheduledCallbacks
        TonePlayer.appContext = context.applicationContext
        TonePlayer.prepare()
        // Drops tone callbacks and tones left from an earlier preview before new ones are
        // scheduled.
        TonePlayer.clearPending()
        TonePlayer.releaseTones()
        val appContext = context.applicationContext
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Use the alarm stream if it is usable, else notification, else music
        val stream = when {
            // A max volume of 0 means the stream cannot be heard; for example, alarm max 0 and
            // notification max 7 selects STREAM_NOTIFICATION.
            audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) > 0 -> AudioManager.STREAM_ALARM
            audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) > 0 -> AudioManager.STREAM_NOTIFICATION
            else -> AudioManager.STREAM_MUSIC
        }
        try {
            val generator = ToneGenerator(stream, 100)
            TonePlayer.toneGenerator = generator
            // The first tone lasts 420 ms, so it has ended 60 ms before the first task runs at 480
            // ms.
            generator.startTone(93, 420)
            val firstTask = ToneTask(generator, 0)
            val secondTask = ToneTask(generator, 1)
            scheduled.add(firstTask)
            scheduled.add(secondTask)
            toneHandler.postDelayed(firstTask, 480L)
            toneHandler.postDelayed(secondTask, 980L)
        } catch (e: Throwable) {
            Log.w("CyneTorSound", "preview tone failed: ${e.message}")
            TonePlayer.releaseTones()
            // Fall back to the system ringtone when no tone generator is available
            val uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // With neither default URI, the preview is silent but stays current until stopped.
            if (uri != null) {
                try {
                    TonePlayer.playRingtone(appContext, uri)
                    val ringtoneTask = TaskRunnable(TonePlayer.generation, appContext, uri, 2)
                    scheduled.add(ringtoneTask)
                    toneHandler.postDelayed(ringtoneTask, 480L)
                } catch (e1: Throwable) {
                    Log.w("CyneTorSound", "preview ringtone failed: ${e1.message}")
                }
            }
        }
    }

    fun playFile(context: Context, file: File, onDone: () -> Unit) {
        val path = file.absolutePath
        // If the same file is already playing, stop it and report done instead of restarting.
        if (isPlayingPath(path)) {
            stopAll()
            onDone()
            return
        }
        // An unreadable path reports done at once and leaves any current sound playing.
        if (!file.isFile || !file.canRead()) {
            onDone()
            return
        }
        playAsync(
            path = file.absolutePath,
            onFailed = onDone,
            action = { player -> FileTask(file, 1).invoke(player) }
        )
    }

    fun playAsync(path: String, onFailed: () -> Unit, action: (MediaPlayer) -> Unit) {
        stopAll()
        val g = generation.get()
        try {
            executor.execute(LauncherTask(action, g, path, onFailed))
        } catch (e: Throwable) {
            // The executor refused the task; state is cleared only if no other stop has bumped the
            // generation since, so a newer sound is not wiped.
            if (g == generation.get()) {
                player = null
                currentPath = null
                onFailed()
            }
        }
    }

    fun stopAll() {
        generation.incrementAndGet()
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
        TonePlayer.releaseTones()
        // Cleared before it runs, so a stopAll made from inside the callback cannot run it twice.
        val finished = onFinished
        onFinished = null
        val p = player
        player = null
        currentPath = null
        if (p != null) {
            // Released on the worker thread behind any queued setup; if the executor refuses, it
            // is released here instead.
            val releaseTask = MediaPlayerReleaseTask(p, 0)
            try {
                executor.execute(releaseTask)
            } catch (e: Throwable) {
                CyneTorSound.releasePlayer(p)
            }
        }
        // Runs last, once all state is reset, so the callback sees nothing playing.
        finished?.invoke()
    }

    fun releasePlayer(p: MediaPlayer?) {
        if (p == null) return
        // Each step has its own try, so a failing stop still reaches reset and release; errors are
        // ignored.
        try {
            if (p.isPlaying) {
                p.stop()
            }
        } catch (e: Throwable) {
        }
        try {
            p.reset()
            p.release()
        } catch (e: Throwable) {
        }
    }
}
