/*
 * Plays the car's door sounds from door-state changes and settings, choosing between a custom
 * sound file, a built-in tone beep and a system ringtone, in that order. applySettings() and
 * onDoorChanged() update the five open flags, play an OPEN or CLOSE sound on a real transition and
 * then schedule or cancel the repeating STILL warning. playAt() requests transient alarm focus,
 * may raise the stream volume for a moment and posts delayed cleanup tasks tagged with the current
 * generation. stopAll() increments that generation, and all state is shared through this single
 * object on the main looper.
 */
package app.cynetor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.audio.DynamicsHelper
import app.fileimport.TaskRunnable
import app.launcher.task.CyneTorSound as AlertSoundPlayer
import app.launcher.task.CustomSounds
import app.launcher.task.DeferredActionTask
import app.launcher.task.GearState
import app.launcher.task.MediaPlayerReleaseTask
import app.launcher.task.NamedThreadFactory
import app.launcher.task.PlaybackCompletionListener
import app.launcher.task.PlaybackErrorListener
import app.tasks.ui.LyricsLineBinder
import app.tasks.ui.AppListAdapter
import java.util.concurrent.Executors

internal object CyneTorSound {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single background thread, used by releaseTones() to stop and release short beeps off the
     * main thread.
     */
    val soundExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
    @JvmField var player: MediaPlayer? = null
    var ringtone: Ringtone? = null
    var fallbackRingtone: Ringtone? = null
    var releaseTone: ToneGenerator? = null
    var beepTone: ToneGenerator? = null
    /**
     * Holds only the stop tasks posted by playRingtone(), so that clearPending() and
     * releaseTones() can remove them from mainHandler.
     */
    val scheduledCallbacks = ArrayList<Runnable>(3)
    var volumeRestorer: (() -> Unit)? = null
    /**
     * Incremented by each stopAll(); playAt() passes the value read after its own stopAll() to its
     * delayed tasks, and onDoorChanged() compares it to see whether a sound started during the
     * call.
     */
    var generation = 0
    var audioManager: AudioManager? = null
    var focusRequest: AudioFocusRequest? = null
    var appContext: Context? = null
    var driverOpen = false
    var passengerOpen = false
    var leftRearOpen = false
    var rightRearOpen = false
    var trunkOpen = false
    var lastPosition = DoorPosition.DRIVER
    var pendingTask: Runnable? = null
    /**
     * uptimeMillis of the last playAt() that got past the settings and custom-file checks, for any
     * motion, so an OPEN sound also suppresses a STILL warning within the next 1.2 s.
     */
    var lastWarnTime = 0L
    /** Tone of the settings preview (see app.launcher.task.CyneTorSound); ToneTask checks it. */
    var toneGenerator: ToneGenerator? = null
    /**
     * Another name for mainHandler.
     */
    val handler: Handler get() = mainHandler

    /** Preview start: any running warning sound stops first. */
    fun prepare() { stopAll() }
    /**
     * Removes only the ringtone stop tasks; the periodic warning in pendingTask is left for
     * cancelPending().
     */
    fun clearPending() { for (task in scheduledCallbacks) mainHandler.removeCallbacks(task); scheduledCallbacks.clear() }
    /** Preview tone done: it moves to the release slot and is released after the last beep. */
    fun onToneFinished() { val local = toneGenerator ?: return; toneGenerator = null; releaseTone = local; mainHandler.postDelayed(ToneTask(local, 2), 480L) }

    fun applySettings(context: Context) {
        appContext = context.applicationContext
        // Each flag is true only when the monitor returns exactly true, so a null state counts as
        // closed.
        this.driverOpen = CyneTorMonitor.getDriveSideLeftOpen() == true
        this.passengerOpen = CyneTorMonitor.getDriveSideRightOpen() == true
        this.leftRearOpen = CyneTorMonitor.getFrontLeftLastState() == true
        this.rightRearOpen = CyneTorMonitor.getFrontRightLastState() == true
        // The trunk counts as open only when trunk warnings are enabled in settings.
        this.trunkOpen = DoorWarningController.isTrunkWarningEnabled(context) && CyneTorMonitor.getRearLeftLastState() == true
        // Scans the doors in a fixed order (driver, passenger, left rear, right rear, trunk) and
        // falls back to DRIVER when none is open.
        lastPosition = firstOpenDoor() ?: DoorPosition.DRIVER
        // Plays no OPEN or CLOSE sound here. Sounds and focus are torn down only when every door
        // is closed, and a disabled setting with a door still open just cancels the repeat.
        if (anyOpen() && DoorWarningController.isSoundWarningEnabled(context) && DoorWarningController.isStillSoundEnabled(context)) scheduleWarning() else { cancelPending(); if (!anyOpen()) { CyneTorSound.stopAll(); abandonFocus() } }
    }

    fun onDoorChanged(context: Context, open: Boolean, position: DoorPosition, notify: Boolean) {
        appContext = context.applicationContext
        // Read before the flag is written, so that the transition check below can compare the old
        // state with the new one.
        val old = isOpen(position)
        when (position) {
            DoorPosition.DRIVER -> this.driverOpen = open
            DoorPosition.PASSENGER -> this.passengerOpen = open
            DoorPosition.LEFT_REAR -> this.leftRearOpen = open
            DoorPosition.RIGHT_REAR -> this.rightRearOpen = open
            DoorPosition.TRUNK -> this.trunkOpen = open
            DoorPosition.DEFAULT -> Unit
        }; val now = anyOpen()
        // A sound plays only on a real transition, closed to open or open to closed, and never
        // when notify is false. Repeating the same state, or passing DEFAULT (which changes no
        // flag), plays nothing.
        val before = generation; if (notify) { if (open && !old) { lastPosition = position; playAt(position, DoorMotion.OPEN) } else if (!open && old) playAt(position, DoorMotion.CLOSE) }
        // When the last door closes, stopAll() is skipped if playAt() just advanced the generation
        // and left a MediaPlayer running. A custom close sound then plays to its end, although
        // focus is still abandoned.
        if (now && DoorWarningController.isSoundWarningEnabled(context) && DoorWarningController.isStillSoundEnabled(context)) scheduleWarning() else { cancelPending(); if (!now) { if (generation == before || player == null) CyneTorSound.stopAll(); abandonFocus() } }
    }
    /**
     * DEFAULT stands for the whole car and is open when any door is.
     */
    fun isOpen(position: DoorPosition): Boolean = when (position) { DoorPosition.DRIVER -> driverOpen; DoorPosition.PASSENGER -> passengerOpen; DoorPosition.LEFT_REAR -> leftRearOpen; DoorPosition.RIGHT_REAR -> rightRearOpen; DoorPosition.TRUNK -> trunkOpen; DoorPosition.DEFAULT -> anyOpen() }
    fun anyOpen(): Boolean = driverOpen || passengerOpen || leftRearOpen || rightRearOpen || trunkOpen
    fun firstOpenDoor(): DoorPosition? = if (driverOpen) DoorPosition.DRIVER else if (passengerOpen) DoorPosition.PASSENGER else if (leftRearOpen) DoorPosition.LEFT_REAR else if (rightRearOpen) DoorPosition.RIGHT_REAR else if (trunkOpen) DoorPosition.TRUNK else null
    fun playAt(position: DoorPosition, motion: DoorMotion) {
        // Nothing plays until applySettings() or onDoorChanged() has stored a context.
        val context = appContext ?: return
        if (!DoorWarningController.isSoundWarningEnabled(context)) return
        if (motion == DoorMotion.STILL && !DoorWarningController.isStillSoundEnabled(context)) return
        // Lookup order: the file for this position and motion, then the DEFAULT position's file
        // for the same motion (skipped when position is already DEFAULT), then, for OPEN only, the
        // GearState.DOOR_WARN file.
        var custom = CustomSounds.findCustomSoundFile(context, DoorWarning.soundCode(position, motion))
        if (custom == null && (position == DoorPosition.DEFAULT || run { custom = CustomSounds.findCustomSoundFile(context, DoorWarning.soundCode(DoorPosition.DEFAULT, motion)); custom == null })) { if (motion == DoorMotion.CLOSE || (motion == DoorMotion.OPEN && run { custom = CustomSounds.findCustomSoundFile(context, GearState.DOOR_WARN); custom == null })) custom = null }
        // A close with no custom file stays silent, before any focus or volume change happens.
        if (motion == DoorMotion.CLOSE && custom == null) return
        val now = SystemClock.uptimeMillis()
        // STILL 提示在 1.2 秒内只响一次。
        if (motion == DoorMotion.STILL && now - lastWarnTime < 1200L) return
        lastWarnTime = now
        // Stops the sounds of the settings preview player as well as this object's own sounds, so
        // only one sound plays at a time.
        AlertSoundPlayer.stopAll()
        stopAll()
        // Read after stopAll() has incremented the generation, so it is the generation of this
        // playback and is handed to every delayed task posted below.
        val localGeneration = generation
        abandonFocus()
        val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager = it }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
        focusRequest = request
        // A denied request is only logged, and playback goes on anyway.
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) Log.w("CyneTorSound", "audio focus denied, still trying beep")
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Uses the first stream with a nonzero maximum volume: alarm, then notification, then
        // music.
        val stream = when {
            audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) > 0 -> AudioManager.STREAM_ALARM
            audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) > 0 -> AudioManager.STREAM_NOTIFICATION
            else -> AudioManager.STREAM_MUSIC
        }
        if (custom != null) {
            stopPlayer()
            try {
                // player is set before prepare(), so when setDataSource or prepare throws, the
                // catch below can stop and release this instance through stopPlayer().
                val local = MediaPlayer().also { player = it }
                local.setAudioAttributes(AudioAttributes.Builder().setUsage(if (stream == AudioManager.STREAM_ALARM) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(stream).build())
                local.setDataSource(custom.absolutePath)
                local.setOnCompletionListener(PlaybackCompletionListener(1))
                local.setOnErrorListener(PlaybackErrorListener(1))
                local.prepare()
                local.setVolume(1f, 1f)
                player = local
                local.start()
                // An 8 s release task is posted for this player, and the method returns without
                // playing a built-in beep.
                mainHandler.postDelayed(MediaPlayerReleaseTask(local, 1), 8_000L)
                return
            } catch (t: Throwable) { stopPlayer() }
        }
        // CLOSE 不提供内置兜底音效。
        if (motion == DoorMotion.CLOSE) return
        val max = audio.getStreamMaxVolume(stream)
        // Worked example with max 15: the target is 9 and raised is 13, so a current volume of 5
        // is set to 13, while a current of 10 is left as it is. With max 1 and current 0, the
        // volume is raised to 1.
        val old = if (max <= 0) null else {
            val current = audio.getStreamVolume(stream)
            val target = maxOf(1, (max * 0.65f).toInt())
            if (current >= target) null else {
                // 不把用户原本较高音量再降低；越界也不会抛异常。
                val raised = (max * 0.92f).toInt().coerceIn(1, max)
                // The action is built with the previous volume and the flag value 0, and is
                // wrapped as the lambda kept in volumeRestorer.
                if (raised <= current) null else { audio.setStreamVolume(stream, raised, 0); StreamVolumeAction(audio, stream, current, 0).let { action -> { action(); Unit } } }
            }
        }
        // stopAll() invokes and clears volumeRestorer. The same lambda is also handed to a task
        // posted 1.1 s later along with this playback's generation.
        if (old != null) { volumeRestorer = old; mainHandler.postDelayed(DeferredActionTask(localGeneration, 1, old), 1_100L) }
        try {
            // The ToneGenerator constructor throws when the tone engine can't be set up, which
            // sends playback to the ringtone path.
            val tone = ToneGenerator(stream, ToneGenerator.MAX_VOLUME)
            beepTone = tone; tone.startTone(93, 420)
            // Two delayed tasks follow the 420 ms tone: one at 480 ms that gets the generation and
            // the tone, and one at 980 ms that gets the tone.
            mainHandler.postDelayed(AppListAdapter(localGeneration, tone, 3), 480L)
            mainHandler.postDelayed(ToneTask(tone, 2), 980L)
            Log.i("CyneTorSound", "tone beep x2 stream=$stream vol=${ToneGenerator.MAX_VOLUME}")
        } catch (t: Throwable) {
            Log.w("CyneTorSound", "tone beep failed: ${t.message}")
            // Uses the default alarm sound, or the default notification sound when there is none.
            // If neither exists, nothing plays.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (uri != null) try { playFallbackRingtone(context, uri); mainHandler.postDelayed(TaskRunnable(localGeneration, context, uri, 2), 480L); Log.i("CyneTorSound", "ringtone beep x2") } catch (inner: Throwable) { Log.w("CyneTorSound", "ringtone beep failed: ${inner.message}") }
        }
    }

    fun playRingtone(context: Context, uri: Uri) {
        val candidate = RingtoneManager.getRingtone(context, uri) ?: return; ringtone = candidate
        // The stop task is kept in scheduledCallbacks, and the Ringtone in the ringtone field, so
        // that releaseTones() can cancel the task and release the ringtone later.
        candidate.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) DynamicsHelper.configureRingtone(candidate); candidate.play(); val stop = RingtoneStopTask(candidate, 1); scheduledCallbacks.add(stop); mainHandler.postDelayed(stop, 420L)
    }
    fun playFallbackRingtone(context: Context, uri: Uri) {
        // The previous fallback ringtone is stopped first; an error while stopping it is ignored.
        val old = fallbackRingtone; fallbackRingtone = null
        try { old?.stop() } catch (t: Throwable) { }
        val candidate = RingtoneManager.getRingtone(context, uri) ?: return
        candidate.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) DynamicsHelper.configureRingtone(candidate)
        // Unlike playRingtone(), this stop task isn't kept in scheduledCallbacks, so
        // clearPending() won't remove it.
        fallbackRingtone = candidate; candidate.play(); mainHandler.postDelayed(RingtoneStopTask(candidate, 0), 420L)
    }
    /**
     * Clears the field before stopping, so any call made while stopping sees no player. Each step
     * has its own catch, so a failed stop still leads to reset and release.
     */
    @JvmStatic fun stopPlayer() { val local = player ?: return; player = null; try { if (local.isPlaying) local.stop() } catch (t: Throwable) { }; try { local.reset(); local.release() } catch (t: Throwable) { } }
    /**
     * Does nothing until playAt() has cached an AudioManager.
     */
    fun abandonFocus() { val manager = audioManager ?: return; focusRequest?.let(manager::abandonAudioFocusRequest); focusRequest = null }
    /**
     * Runs the volume restorer at most once, because the field is cleared before it is invoked.
     * The preview tone, releaseTone, ringtone and the pending warning are left alone.
     */
    fun stopAll() { generation++; val restorer = volumeRestorer; volumeRestorer = null; restorer?.invoke(); beepTone?.let { runCatching { it.stopTone() } }; beepTone?.let { runCatching { it.release() } }; beepTone = null; fallbackRingtone?.let { runCatching { it.stop() } }; fallbackRingtone = null; stopPlayer() }
    /**
     * The delay is the interval in seconds times 1000, for example 3 → 3000 ms. Nothing is
     * scheduled without a stored context or with either sound setting off.
     */
    fun scheduleWarning() { cancelPending(); val context = appContext ?: return; if (!DoorWarningController.isSoundWarningEnabled(context) || !DoorWarningController.isStillSoundEnabled(context)) return; pendingTask = PeriodicTask(0).also { mainHandler.postDelayed(it, DoorWarningController.getSoundIntervalSec(context) * 1000L) } }
    fun cancelPending() { pendingTask?.let(mainHandler::removeCallbacks); pendingTask = null }
    // 短暂 beep 的 release 移到后台 ExecutorService。
    fun releaseTones() { for (task in scheduledCallbacks) mainHandler.removeCallbacks(task); scheduledCallbacks.clear(); val localTone = releaseTone; releaseTone = null; val localRingtone = ringtone; ringtone = null; if (localTone == null && localRingtone == null) return; try { soundExecutor.execute(LyricsLineBinder(localTone, 1, localRingtone)) } catch (t: Throwable) { localTone?.let { runCatching { it.stopTone() } }; localTone?.let { runCatching { it.release() } }; localRingtone?.let { runCatching { it.stop() } } } }
}
