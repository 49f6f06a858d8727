/*
 * Runnable that either delivers local-music state to every registered listener or runs a video
 * transcode job, with kind picking the branch and the input read from the shared state holder when
 * it runs, not when it is built. Each listener or callback call is wrapped, so one that throws
 * does not stop the rest.
 */
package app.localmusic

import android.util.Log
import app.launcher.ui.ImageLoadJob
import app.launcher.ui.VideoWallOptimizer
import kotlin.jvm.internal.Ref

class ListenerNotifier2(private val state: Ref.ObjectRef<Any?>, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val next = state.element
                for (listener in LocalMusicState.listeners) {
                    try {
                        listener.invoke(next as LibrarySnapshot)
                    } catch (t: Throwable) {
                    }
                }
            }
            // Listeners get currentState first, then each done callback in state.element gets the
            // same value.
            1 -> {
                val current = LocalMusicState.currentState
                for (listener in LocalMusicState.listeners) {
                    try {
                        listener.invoke(current)
                    } catch (t: Throwable) {
                    }
                }
                @Suppress("UNCHECKED_CAST")
                val doneCbs = state.element as Iterable<(Any?) -> Unit>
                for (callback in doneCbs) {
                    try {
                        callback.invoke(current)
                    } catch (t2: Throwable) {
                    }
                }
            }
            else -> {
                // A failed transcode is logged and its cache key released.
                val next2 = state.element
                try {
                    VideoWallOptimizer.transcode(next2 as ImageLoadJob)
                } catch (e: Throwable) {
                    Log.w("DeskVideoOpt", "job execute failed key=" + (next2 as ImageLoadJob).cacheKey, e)
                    VideoWallOptimizer.release((next2 as ImageLoadJob).cacheKey)
                }
            }
        }
    }
}
