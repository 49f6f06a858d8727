/*
 * Holds one image-load request: source and output files, target height, two keys, the enqueue
 * epoch and a completion callback.
 */
package app.launcher.ui

import android.content.Context
import app.callback.AcAction
import java.io.File

data class Job(
    val appContext: Context,
    val identityKey: String,
    val cacheKey: String,
    val source: File,
    val targetHeight: Int,
    val outFile: File,
    val epochAtEnqueue: Int,
    val onReady: AcAction
)

typealias ImageLoadJob = Job
