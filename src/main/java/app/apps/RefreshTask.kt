package app.apps

import android.content.Context
import android.util.Log
import app.boot.AdbExecutor
import app.boot.AdbKeyProvider
import app.boot.BootLaunchAppTask
import app.boot.SystemBarPolicy
import app.lyrics.LyricWindowController

/**
 * A deferred job bound to the [generation] it was made in, selected by [kind]; it does nothing
 * once its owner has moved on to a newer generation.
 *   - 1: the lyric window is refreshed (calls within 120 ms replace one another).
 *   - 2: the boot auto-launch opens its app.
 *   - 3: the boot auto-launch's single fallback opens it again.
 *   - 9: the system-bar policy (`policy_control`) is written through local ADB.
 */
class RefreshTask(
    @JvmField val generation: Int,
    @JvmField val context: Context,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                if (generation != LyricWindowController.requestCounter) return
                LyricWindowController.pendingRefresh = null
                LyricWindowController.refreshLyricWindow(context)
            }
            2 -> {
                if (generation != BootLaunchAppTask.generation.get()) return
                BootLaunchAppTask.pendingLaunchTask = null
                BootLaunchAppTask.tryLaunchApp(context, false)
            }
            3 -> {
                if (generation != BootLaunchAppTask.generation.get()) return
                BootLaunchAppTask.fallbackTask = null
                // The fallback opens the app again even though the first round set launched.
                BootLaunchAppTask.launched.set(false)
                BootLaunchAppTask.launchInProgress.set(false)
                BootLaunchAppTask.tryLaunchApp(context, true)
            }
            else -> {
                try {
                    if (generation != SystemBarPolicy.generationCounter.get()) return
                    // Hidden bars: immersive for every app but this launcher; otherwise cleared.
                    val value = if (SystemBarPolicy.isPolicyEnabled(context)) {
                        "immersive.navigation=apps,-${context.packageName}"
                    } else {
                        "null"
                    }
                    if (value == SystemBarPolicy.pendingRequest.get()) return
                    val result = AdbExecutor.execute(
                        AdbKeyProvider.get(), 0L, 0L, context.filesDir,
                        listOf("settings put global policy_control $value"),
                    )
                    if (result.isSuccess) {
                        SystemBarPolicy.pendingRequest.set(value)
                        SystemBarPolicy.lastUpdateTime.set(android.os.SystemClock.elapsedRealtime())
                    } else {
                        Log.w("SystemBarPolicy", "policy_control failed", result.exceptionOrNull())
                    }
                } finally {
                    // The in-progress marker is cleared, so the next request can be enqueued.
                    SystemBarPolicy.launcherPackage.compareAndSet("null", null)
                }
            }
        }
    }
}
