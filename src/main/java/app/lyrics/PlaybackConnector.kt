/*
 * Binds to a tracked music app's service and pushes its current position and play state into
 * LyricSizeCalculator. bindPlayback returns true when there is nothing to do or the sync succeeds.
 * It returns false only when binding fails or no playback state comes back. The shared active flag
 * is checked again after each blocking step. stopPlayback clears that flag, interrupts the worker
 * thread and unbinds, so a stop that lands during a bind leaves no binding behind.
 */
package app.lyrics

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.music.AppLabelFormatter
import app.music.AutoSdkClient
import app.music.AutoSdkConnection
import app.music.DoorState
import app.music.MusicPlaybackState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class PlaybackConnector {
    companion object {
        @JvmField
        internal val active = AtomicBoolean(false)

        @Volatile
        @JvmField
        internal var worker: Thread? = null

        internal fun bindPlayback(appContext: Context): Boolean {
            // An inactive connector reports success without binding anything.
            if (!active.get()) return true

            // The package is read under stateLock right after expirePendingState; a null or blank
            // result drops any binding.
            val pkg = synchronized(MusicPlaybackState.stateLock) {
                MusicPlaybackState.expirePendingState()
                MusicPlaybackState.currentPackage
            }

            if (pkg.isNullOrBlank()) {
                AutoSdkClient.unbindServiceLocked()
                return true
            }

            // An untracked package stops the whole connector, not just the binding.
            if (!DoorState.isTrackedPackage(pkg)) {
                stopPlayback()
                return true
            }

            // If no service package can be resolved, the code unbinds and still reports success.
            val bindPkg = AppLabelFormatter.resolveAutoPackage(appContext, pkg) ?: run {
                AutoSdkClient.unbindServiceLocked()
                return true
            }
            
            // Fall back to the Kuwo package when the resolved package is blank
            val package0 = if (bindPkg.isBlank()) "cn.kuwo.kwmusiccar" else bindPkg

            val context = appContext.applicationContext
            val latch = CountDownLatch(1)
            val connection = AutoSdkConnection.BindConnection(latch, package0)
            // Reuse an existing binding, otherwise register this connection before binding
            val alreadyBound = synchronized(AutoSdkClient.lock) {
                if (AutoSdkClient.getBoundBinder(package0) != null) {
                    true
                } else {
                    AutoSdkClient.unbindService()
                    AutoSdkClient.appContext = context
                    AutoSdkClient.boundConnection = connection
                    false
                }
            }
            val bindOk = if (alreadyBound) {
                true
            } else {
                try {
                    // startService failures are ignored; the bindService call below decides the
                    // result.
                    context.startService(AutoSdkClient.buildServiceIntent(context, package0))
                } catch (_: Throwable) {
                }

                try {
                    val intent = AutoSdkClient.buildServiceIntent(context, package0)
                    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        // Waits at most 800 ms for the latch. On timeout it still checks whether a
                        // binder arrived before giving up.
                        if (!latch.await(800, TimeUnit.MILLISECONDS)) {
                            Log.w("KuwoAutoSdk", "playback bind timeout pkg=$package0")
                        }
                        val bound = synchronized(AutoSdkClient.lock) { AutoSdkClient.getBoundBinder(package0) != null }
                        // Unbinds only if this call's connection is still the registered one, so a
                        // newer binding made in the meantime is kept.
                        if (!bound) {
                            synchronized(AutoSdkClient.lock) {
                                if (AutoSdkClient.boundConnection === connection) {
                                    AutoSdkClient.unbindService()
                                }
                            }
                        }
                        bound
                    } else {
                        Log.w("KuwoAutoSdk", "playback bind failed pkg=$package0")
                        synchronized(AutoSdkClient.lock) {
                            if (AutoSdkClient.boundConnection === connection) {
                                AutoSdkClient.unbindService()
                            }
                        }
                        false
                    }
                } catch (t: Throwable) {
                    Log.w("KuwoAutoSdk", "playback bind failed pkg=$package0", t)
                    synchronized(AutoSdkClient.lock) {
                        if (AutoSdkClient.boundConnection === connection) {
                            AutoSdkClient.unbindService()
                        }
                    }
                    false
                }
            }
            if (!bindOk) {
                return false
            }
            // active is checked again after binding and after fetching state, because stopPlayback
            // may have run meanwhile. In that case the fresh binding is released and true is
            // returned.
            if (!active.get()) {
                AutoSdkClient.unbindServiceLocked()
                return true
            }

            val state = AutoSdkClient.getPlaybackState() ?: return false
            if (!active.get()) {
                AutoSdkClient.unbindServiceLocked()
                return true
            }

            val localPlaying = synchronized(MusicPlaybackState.stateLock) {
                MusicPlaybackState.expirePendingState()
                MusicPlaybackState.isPlaying
            }

            // Play state comes from the service value, then the local flag, then true. For
            // example, null from the service and null locally counts as playing.
            val isPlaying = state.playing ?: localPlaying ?: true
            val position = state.positionMs
            val duration = state.durationMs


            // A zero or negative duration keeps the previously cached duration.
            if (duration > 0L) {
                LyricSizeCalculator.cachedDuration = duration
            }
            // The position and the elapsed-realtime base are sent together. Playing sends state 3
            // at speed 1.0, paused sends state 2 at speed 0.0, and a negative position is clamped
            // to 0.
            LyricSizeCalculator.baseElapsedTime = SystemClock.elapsedRealtime()
            LyricSizeCalculator.updatePlayback(
                position.coerceAtLeast(0L),
                LyricSizeCalculator.baseElapsedTime,
                state = if (isPlaying) 3 else 2,
                speed = if (isPlaying) 1.0f else 0.0f
            )
            // If a stop happened during the update, the base time is reset to 0 and the binding
            // dropped, matching stopPlayback.
            if (!active.get()) {
                LyricSizeCalculator.baseElapsedTime = 0L
                AutoSdkClient.unbindServiceLocked()
            }

            return true
        }

        internal fun stopPlayback() {
            // getAndSet lets only the first call after activation interrupt the worker and unbind;
            // every call resets baseElapsedTime.
            if (active.getAndSet(false)) {
                val t = worker
                t?.interrupt()
                worker = null
                AutoSdkClient.unbindServiceLocked()
            }
            LyricSizeCalculator.baseElapsedTime = 0L
        }
    }
}
