/*
 * ArtworkLoader.generation is checked before and after the read, so a request overtaken by a newer
 * one delivers nothing. A failed read still produces a result that permits the online lookup. The
 * backdrop and online fetch are handed to ArtworkLoader and only started here.
 */
package app.localmusic

import android.content.Context
import app.log.Logger

/**
 * Reads a track's cover off the main thread, caches and delivers it, then asks for a backdrop or,
 * when nothing local was found, for the online cover.
 */
class DecodeTask(
    private val generation: Long,
    private val stateKey: String,
    private val onResult: (CoverResult) -> Unit,
    private val track: LocalMusicTrack,
    private val context: Context,
    private val needsBlur: Boolean,
) : Runnable {
    override fun run() {
        // A newer request has raised the generation, so this one stops before any reading.
        if (ArtworkLoader.generation.get() != generation) return
        val loaded = try {
            ArtworkLoader.resolveArtwork(context, track)
        } catch (e: Throwable) {
            Logger.log(e)
            // A read failure becomes an empty result with the track's format label, and the online
            // upgrade is allowed.
            LoadedCover(CoverResult(stateKey, null, null, ArtworkLoader.resolveFormat(track)), true)
        }
        if (ArtworkLoader.generation.get() != generation) return
        val result = loaded.result
        val bitmap = result.bitmap
        if (bitmap != null) {
            // Only a result with a bitmap is cached; an empty one never enters the cache.
            synchronized(ArtworkLoader.cache) { ArtworkLoader.cache[stateKey] = result }
        }
        ArtworkLoader.deliver(onResult, result)
        if (bitmap != null) {
            // A backdrop is only asked for when wanted, not already built, and the key is neither
            // failed nor pending.
            if (needsBlur && result.backdrop == null && !ArtworkLoader.isFailed(stateKey) && !ArtworkLoader.isPending(stateKey)) {
                ArtworkLoader.scheduleBlur(generation, bitmap, onResult, stateKey, result.formatLabel)
            }
            return
        }
        // The online fetch follows only when no local bitmap was found and the loader allowed the
        // upgrade.
        if (loaded.allowOnlineUpgrade) {
            ArtworkLoader.queueRemoteFetch(context, track, stateKey, needsBlur, result.formatLabel, generation, onResult)
        }
    }
}
