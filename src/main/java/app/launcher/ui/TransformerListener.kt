package app.launcher.ui

import android.util.Log
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ends one transcode job: on success the ".part" file becomes the job's output and is handed to
 * onReady; on failure it is deleted. done makes sure the slot is released once.
 */
class TransformerListener(
    private val done: AtomicBoolean,
    private val job: ImageLoadJob,
    private val tmp: File,
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        if (!done.compareAndSet(false, true)) return
        val current = job.epochAtEnqueue == VideoWallOptimizer.generation.get() &&
            job.identityKey !in VideoWallOptimizer.inProgressKeys
        val moved = current && tmp.isFile && tmp.length() > 0L && runCatching {
            if (job.outFile.exists()) job.outFile.delete()
            tmp.renameTo(job.outFile)
        }.getOrDefault(false)
        if (!moved) {
            runCatching { tmp.delete() }
        }
        VideoWallOptimizer.release(job.cacheKey)
        if (moved) {
            job.onReady(job.identityKey, job.outFile)
        }
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        if (!done.compareAndSet(false, true)) return
        Log.w("DeskVideoOpt", "transcode fail key=${job.cacheKey}", exportException)
        runCatching { tmp.delete() }
        VideoWallOptimizer.release(job.cacheKey)
    }
}
