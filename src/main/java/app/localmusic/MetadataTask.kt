/*
 * Runs one of three jobs chosen by kind. Kinds 0 and 2 pass a stored result to a stored callback,
 * but only if a generation counter still equals the token. Kind 1 runs a background metadata scan.
 * Under LocalMusicState.lock the scan claims the shared running flag. It then probes each target
 * key with a MediaMetadataRetriever and merges what it finds into the known tracks. It hands the
 * merged tracks to macroCardDecoration in batches, and finally re-dispatches the current request
 * if the token is still current. The secondary constructors fill the kind, payload and extra
 * slots.
 */
package app.localmusic

import android.content.Context
import android.media.MediaMetadataRetriever
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicPlaybackService
import java.util.HashMap
import java.util.Locale

/**
 * What payload and extra hold depends on kind. For kinds 0 and 2 they are a callback and its
 * result. For kind 1 they are a Context and a list of target keys.
 */
internal class MetadataTask(
    private val kind: Int,
    private val token: Long,
    private val payload: Any?,
    private val extra: Any?,
) : Runnable {
    /**
     * Puts the callback in payload and the result in extra. run casts these back to a function
     * only for kinds 0 and 2.
     */
    constructor(
        token: Long,
        onResult: Function1<*, *>,
        payload: Any,
        kind: Int,
    ) : this(kind = kind, token = token, payload = onResult, extra = payload)

    /**
     * Always builds a kind 1 scan. run casts targets to List<String>, so each element must be a
     * String.
     */
    constructor(
        context: Context,
        token: Long,
        targets: ArrayList<*>,
    ) : this(kind = 1, token = token, payload = context, extra = targets)

    // Kind 3 re-created an ExoPlayer internal listener dispatch (its constructor took the
    // player's internal event dispatcher); it stays out of the build (see README).

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val onResult = payload as (CacheEntry2) -> Unit
                val result = extra as CacheEntry2
                // Drops stale results. A task made with token 5 does nothing if the generation has
                // since moved to 6.
                if (CacheUpgrader.generation.get() == token) {
                    onResult.invoke(result)
                }
            }
            1 -> {
                val context = payload as Context
                val targets = extra as List<String>
                var retriever = MediaMetadataRetriever()
                var claimed = false
                // Only one metadata scan may run at a time
                synchronized(LocalMusicState.lock) {
                    // The scan is claimed only if the token is current, nothing is cancelled and
                    // no other scan holds the running flag. Otherwise the scan is skipped, but the
                    // retriever release and the dispatch below still run.
                    if (LocalMusicState.generation == token && !LocalMusicState.cancelled.get()) {
                        val running = LocalMusicState.running
                        if (!running.get()) {
                            running.set(true)
                            claimed = true
                        }
                    }
                }
                if (claimed) {
                    try {
                        // Batches merged tracks by lowercased path. The capacity of 48 matches the
                        // flush threshold further down.
                        val collected = HashMap<String, LocalMusicTrack>(48)
                        run scan@{
                            for (key in targets) {
                                if (LocalMusicState.generation != token) return@scan
                                val cancelled = LocalMusicState.cancelled
                                if (cancelled.get()) return@scan
                                // When interrupted, the scan first flushes what it has collected
                                // so far and then stops.
                                if (Thread.currentThread().isInterrupted) {
                                    LocalMusicState.macroCardDecoration(collected, context, token)
                                    return@scan
                                }
                                // Back off longer while playback is active
                                val sleepMs = if (LocalMusicPlaybackService.instance?.playbackActive == true) 48L else 4L
                                try {
                                    // Each key is preceded by a sleep, 48 ms while playback is
                                    // active and 4 ms otherwise.
                                    Thread.sleep(sleepMs)
                                } catch (_: InterruptedException) {
                                    LocalMusicState.macroCardDecoration(collected, context, token)
                                    return@scan
                                }
                                // Checks the generation and cancellation again, because either can
                                // change during the sleep.
                                if (LocalMusicState.generation != token || cancelled.get()) return@scan
                                val probe = LocalMusicState.probe(retriever, key)
                                if (probe.retrieverFailed) {
                                    // The retriever is unusable after a failure, so replace it
                                    try {
                                        retriever.release()
                                    } catch (ignored: Throwable) {
                                    }
                                    retriever = MediaMetadataRetriever()
                                    continue
                                }
                                // Keys are skipped when they yield no metadata or no known track.
                                // The lookup is lowercased with Locale.ROOT, so the key
                                // "Music/A.mp3" finds the entry "music/a.mp3".
                                val enriched = probe.metadata ?: continue
                                val full = key.lowercase(Locale.ROOT)
                                val original = LocalMusicState.tracksByPath[full] ?: continue
                                collected[full] = LocalMusicState.mergeMetadata(original, enriched)
                                // Flushes once 48 entries have gathered. A false return from
                                // macroCardDecoration ends the scan.
                                if (collected.size >= 48 && !LocalMusicState.macroCardDecoration(collected, context, token)) {
                                    return@scan
                                }
                            }
                            // Flushes the leftover batch. If that flush returns false, the run is
                            // not finished here.
                            if (!LocalMusicState.macroCardDecoration(collected, context, token)) return@scan
                            // When finishRun returns true, the queued flush is cancelled. The
                            // pending request is then cleared, and it is reposted only if its id
                            // matches the current request.
                            if (LocalMusicState.finishRun(token)) {
                                val handler = LocalMusicState.handler
                                handler.removeCallbacks(LocalMusicState.flushRunnable)
                                val pending = LocalMusicState.pendingRequest
                                if (pending != null) {
                                    LocalMusicState.pendingRequest = null
                                    if (pending.id == LocalMusicState.currentRequest.id) {
                                        handler.post(RequestRunnable(pending, 0))
                                    }
                                }
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                    LocalMusicState.finishRun(token)
                }
                // The retriever is released whether or not this task claimed the scan.
                try {
                    retriever.release()
                } catch (ignored: Throwable) {
                }
                // Runs even when another scan held the flag, as long as this token is current and
                // nothing is cancelled.
                if (LocalMusicState.generation == token && !LocalMusicState.cancelled.get()) {
                    LocalMusicState.dispatchRequest(context, LocalMusicState.currentRequest)
                }
            }
            2 -> {
                val onResult = payload as (UnitValueResult) -> Unit
                val result = extra as UnitValueResult
                // Same stale check as kind 0, but against ValueHolder.generation.
                if (ValueHolder.generation.get() == token) {
                    onResult.invoke(result)
                }
            }
            else -> Unit
        }
    }
}
