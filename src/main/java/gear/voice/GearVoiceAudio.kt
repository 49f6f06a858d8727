/*
 * Plays spoken gear and parking cues one at a time from a FIFO queue through a single MediaPlayer.
 * play and the playGear/playPark helpers queue a cue, either dropping queued duplicates of its
 * kind or interrupting a playing park cue. playNext starts the head of the queue only when no
 * player is active. startPlayer tries a custom sound file, falls back to the cue's raw resource,
 * and requests ducking focus, which stopCurrent abandons when it releases the player. play,
 * stopWhen, reset and onPlaybackDone hold playbackLock while they change the queue or the player.
 */
package gear.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.launcher.task.CustomSounds
import app.launcher.task.GearState
import app.launcher.task.PlaybackCompletionListener
import app.launcher.task.PlaybackErrorListener
import java.util.ArrayDeque

object GearVoiceAudio {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    private val playbackLock = Any()
    private val queue: ArrayDeque<GearCue> = ArrayDeque()
    @Volatile private var player: MediaPlayer? = null
    /**
     * Set and cleared together with player, so it names the cue being heard, or null when idle.
     */
    private var current: GearCue? = null
    /**
     * Kept so that playback can move on to the next queued cue after a stop or completion without
     * a caller-supplied context.
     */
    private var appContext: Context? = null
    /**
     * Remembers which AudioManager granted focus so stopCurrent abandons focus on that same
     * instance.
     */
    private var focusManager: AudioManager? = null
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    fun stopWhen(predicate: (GearCue?) -> Boolean) {
        synchronized(playbackLock) {
            queue.removeAll { predicate(it) }
            val cur = current
            if (predicate.invoke(cur)) {
                stopCurrent()
                // If no context was ever stored, or reset cleared it, the queue is pruned but
                // nothing new starts.
                playNext(appContext ?: return)
            }
        }
    }

    fun play(context: Context, cue: GearCue, stopCurrentForGear: Boolean): Boolean {
        val appCtx = context.applicationContext
        synchronized(playbackLock) {
            appContext = appCtx
            // Example: PARK_ON is playing, the queue is [AVH], and a GEAR_P cue arrives. The queue
            // becomes [GEAR_P, AVH, PARK_ON], and GEAR_P starts at once.
            if (stopCurrentForGear && player != null && isPark(current)) {
                // Interrupt the park cue, play this one first and requeue the park cue after it.
                val switch = current
                stopCurrent()
                // GearFilter.gearFilter matches park cues, so queued park cues are dropped before
                // the interrupted one is appended, which leaves a single copy.
                queue.removeAll(GearFilter.gearFilter)
                queue.addFirst(cue)
                if (switch != null) queue.addLast(switch)
                return playNext(appCtx)
            }

            // A newer park or AVH cue replaces a queued one of the same kind. Example: the queue
            // [PARK_ON, GEAR_R] plus PARK_OFF becomes [GEAR_R, PARK_OFF]. The cue already playing
            // is untouched.
            if (isPark(cue)) queue.removeAll(GearFilter.parkFilter)
            if (isAvh(cue)) queue.removeAll(GearFilter.avhFilter)
            queue.addLast(cue)
            // When a player is busy the cue only waits in the queue, and true means it was
            // accepted.
            return if (player == null) playNext(appCtx) else true
        }
    }

    fun playNext(context: Context): Boolean {
        // Does not poll while something plays, so the order in the queue is kept.
        if (player != null) return true
        val cue = queue.pollFirst() ?: return false
        stopCurrent()

        // Use stream 14 when the device reports a usable volume range for it, else music.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val streamType = runCatching {
            // A null AudioManager or a zero maximum volume gives 0, which selects STREAM_MUSIC.
            // Any exception also falls back to music.
            val max = am?.getStreamMaxVolume(14) ?: 0
            if (max > 0) 14 else AudioManager.STREAM_MUSIC
        }.getOrElse { AudioManager.STREAM_MUSIC }

        val f = CustomSounds.findCustomSoundFile(context, cue.state)
        if (f != null) {
            val customResult = runCatching {
                startPlayer(context, cue, streamType, f.absolutePath)
                true
            }
            val exCustom = customResult.exceptionOrNull()
            if (exCustom != null) {
                Log.w(
                    "GearVoiceAudio",
                    "custom play failed, fallback builtin",
                    exCustom
                )
            }
            val okCustom = customResult.getOrDefault(false)
            if (okCustom) return true
            // startPlayer may have set player and current before it failed, so those fields are
            // cleared before the built-in attempt.
            stopCurrent()
        }

        val ex = runCatching {
            startPlayer(context, cue, streamType, customPath = null)
            true
        }.exceptionOrNull()
        if (ex != null) Log.w("GearVoiceAudio", "startLocked failed", ex)
        return if (ex == null) {
            true
        } else {
            stopCurrent()
            // Skips the failed cue and tries the next one recursively, but still reports false for
            // this call.
            if (queue.isNotEmpty()) playNext(context)
            false
        }
    }

    fun startPlayer(
        context: Context,
        cue: GearCue,
        streamType: Int,
        customPath: String?
    ) {
        val mp = MediaPlayer()
        try {
            if (customPath != null) {
                mp.setDataSource(customPath)
            } else {
                val res = context.resources
                val fd = res.openRawResourceFd(cue.resId)
                    ?: error("raw missing res=" + cue.resId)
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                // The descriptor can be closed once setDataSource has taken it.
                fd.close()
            }

            val usage = if (streamType == 14) {
                AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
            } else {
                AudioAttributes.USAGE_MEDIA
            }
            val contentType = if (streamType == 14) {
                AudioAttributes.CONTENT_TYPE_SPEECH
            } else {
                AudioAttributes.CONTENT_TYPE_MUSIC
            }
            runCatching {
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(contentType)
                        .setLegacyStreamType(streamType)
                        .build()
                )
            }.onFailure { e ->
                Log.w("GearVoiceAudio", "audio attrs failed", e)
                // Falls back to the legacy stream type, and a failure here is ignored.
                runCatching { mp.setAudioStreamType(streamType) }
            }

            mp.setOnCompletionListener(PlaybackCompletionListener(3))
            mp.setOnErrorListener(PlaybackErrorListener(3))
            // prepare is synchronous, so the player is ready when start is called below.
            mp.prepare()
            player = mp
            current = cue

            // The focus result is not checked, and playback starts even when the request fails or
            // throws.
            runCatching {
                val focus = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                focus?.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                focusManager = focus
            }

            val vol = 1.0f
            mp.setVolume(vol, vol)
            mp.start()
        } catch (t: Throwable) {
            // Releases the player here and rethrows so playNext can log the failure and try the
            // fallback.
            releasePlayer(mp)
            throw t
        }
    }

    /** Empties the queue, stops the current cue and forgets the context, under the playback lock. */
    fun reset() {
        synchronized(playbackLock) {
            queue.clear()
            stopCurrent()
            appContext = null
        }
    }

    fun stopCurrent() {
        val old = player
        // Clears the fields before releasing, so other code that reads player sees idle rather
        // than a player that is being released.
        player = null
        current = null
        releasePlayer(old)
        val am = focusManager
        focusManager = null
        runCatching { am?.abandonAudioFocus(focusListener) }
    }

    fun releasePlayer(mp: MediaPlayer?) {
        val m = mp ?: return
        // Stops only a playing player. The stop and the reset/release run in separate runCatching
        // blocks, so a failing stop still lets the player be released.
        runCatching { if (m.isPlaying) m.stop() }
        runCatching {
            m.reset()
            m.release()
        }
    }

    fun isPark(cue: GearCue?): Boolean {
        return cue?.state == GearState.PARK_ON || cue?.state == GearState.PARK_OFF
    }

    fun isAvh(cue: GearCue?): Boolean {
        return cue?.state == GearState.AVH
    }

    fun onPlaybackDone(mp: MediaPlayer?) {
        synchronized(playbackLock) {
            // A null player or the active player advances the queue. A stale player from an
            // earlier cue is only released.
            if (mp == null || player === mp) {
                stopCurrent()
                val appCtx = appContext ?: return
                playNext(appCtx)
            } else {
                releasePlayer(mp)
            }
        }
    }

    fun playGear(context: Context, from: Int) {
        // Only values 1 to 6 produce a cue. Values 4, 5 and 6 all give GEAR_D, and any other value
        // returns without playing.
        val cue = when (from) {
            1 -> GearCue(
                state = GearState.GEAR_P,
                resId = 2131755014
            )
            2 -> GearCue(
                state = GearState.GEAR_R,
                resId = 2131755015
            )
            3 -> GearCue(
                state = GearState.GEAR_N,
                resId = 2131755013
            )
            4, 5, 6 -> GearCue(
                state = GearState.GEAR_D,
                resId = 2131755010
            )
            else -> return
        }
        play(
            context = context,
            cue = cue,
            stopCurrentForGear = from == 1
        )
    }

    fun playPark(context: Context, enable: Boolean) {
        play(
            context = context,
            cue = if (enable) {
                GearCue(state = GearState.PARK_ON, resId = 2131755012)
            } else {
                GearCue(state = GearState.PARK_OFF, resId = 2131755011)
            },
            stopCurrentForGear = false
        )
    }
}
