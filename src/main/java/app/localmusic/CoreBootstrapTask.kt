/*
 * Runs one of four jobs chosen by the mode passed at construction, and every path returns Unit.
 * Mode 0 writes the trigger string as a track key into the recent-plays table and refreshes the
 * in-memory recent list. Mode 1 tries up to three times to get the core service usable, scheduling
 * retries through CoreConnector and resetting its shared flags and counters on success or when it
 * gives up. Mode 2 finishes boot by posting launch and follow-up work to BootCoordinator's main
 * handler, and any other mode only posts a delayed BackgroundTask.
 */
package app.localmusic

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.boot.AdbStateNotifier
import app.boot.BootCoordinator
import app.boot.CoreConnector
import app.boot.LauncherHelper
import app.launcher.ui.ReadyToastHelper
import app.music.AppLaunchTask
import app.pip.BackgroundTask
import app.settings.SettingsWriter
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceClient
import com.fenvevia.qiangu.launcher.ac.AcCoreServiceLauncher
import com.fenvevia.qiangu.launcher.ac.CoreLifecycleCoordinator

/**
 * Background task selected by mode: records a recently played track, ensures the
 * AC core service is up (with retries), or finishes the boot sequence once it is.
 */
class CoreBootstrapTask(
    @JvmField val _appContext: Context,
    @JvmField val _trigger: String,
    @JvmField val _mode: Int,
) : () -> Any? {

    /**
     * The meaning of _trigger depends on the mode: it is a track key when recording, and otherwise
     * a reason string carried into log lines and follow-up tasks.
     */
    override fun invoke(): Any? {
        when (_mode) {
            RECORD_RECENT -> {
                LocalMusicStore.ensureLoaded(_appContext)
                val database = LocalMusicDatabase.getDatabase(_appContext)
                // The insert and the trim share one transaction; if either throws,
                // setTransactionSuccessful is skipped and endTransaction in the finally block
                // rolls both back.
                database.beginTransaction()
                try {
                    val values = ContentValues(2)
                    values.put("track_key", _trigger)
                    values.put("played_at", System.currentTimeMillis())
                    // When the new row conflicts on a unique constraint, CONFLICT_REPLACE replaces
                    // the old row instead of making the insert fail.
                    database.insertWithOnConflict("recent", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    LocalMusicStore.trimToLimit(database, "recent", "played_at", 80)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // The list is read back after the transaction has ended, so the cached list
                // reflects the committed, trimmed rows.
                LocalMusicStore.recentTracks = LocalMusicStore.queryRecent(database)
            }
            ENSURE_CORE -> {
                // The shared counter carries over between retries: it reads 1 on a first run and
                // is reset to 0 only on success or after the third attempt.
                val attempt = CoreConnector.attemptCounter.incrementAndGet()
                var err: Throwable? = null
                var core = false
                try {
                    Log.i(TAG, "ensureCore start attempt=$attempt/3 reason=$_trigger")
                    if (AcCoreServiceLauncher.isUsableCoreUp()) {
                        CoreConnector.waitForCore(_appContext, 800L)
                        CoreConnector.notifyCoreState(_appContext)
                        Log.i(TAG, "ensureCore: already up reason=$_trigger")
                    } else {
                        AcCoreServiceLauncher.ensureCoreAvailable(_appContext, true)
                        // After the launch request the wait is 800 ms when a binder is already
                        // reachable, otherwise 2000 ms.
                        CoreConnector.waitForCore(
                            _appContext,
                            if (AcCoreServiceLauncher.isCoreBinderAvailable()) 800L else 2000L,
                        )
                        CoreConnector.notifyCoreState(_appContext)
                        Log.i(TAG, "ensureCore done reason=$_trigger")
                    }
                    // Success needs both a usable core and a connected client; a throw anywhere
                    // above leaves this false, so an exception takes the same retry path as a cold
                    // core.
                    core = AcCoreServiceLauncher.isUsableCoreUp() &&
                        AcCoreServiceClient.getInstance().isConnected()
                    if (!core) {
                        Log.w(TAG, "ensureCore finished but Core not hot reason=$_trigger")
                    }
                } catch (t: Throwable) {
                    err = t
                }
                if (err != null) {
                    Log.w(TAG, "ensureCore failed reason=$_trigger", err)
                }
                // The flag is cleared under the CoreConnector lock on every outcome, before
                // success handling or the next retry is scheduled.
                synchronized(CoreConnector) { CoreConnector.ensureRunning = false }
                if (core) {
                    CoreConnector.bootDone.set(true)
                    CoreConnector.attemptCounter.set(0)
                    CoreConnector.failures = 0
                    AdbStateNotifier.notifyAdbReady(_appContext)
                    CoreConnector.onEnsureFinished(_appContext)
                    CoreConnector.releaseEnsure()
                } else if (attempt < 3) {
                    val idx = attempt - 1
                    // Attempt 1 waits retryDelaysMs[0] and attempt 2 waits retryDelaysMs[1]; any
                    // other index falls back to entry 1.
                    val delay = if (idx in 0..1) CoreConnector.retryDelaysMs[idx] else CoreConnector.retryDelaysMs[1]
                    CoreConnector.scheduleRetry(_appContext, delay, "retry-$attempt:$_trigger", null)
                } else {
                    // On the third failed attempt the counter is reset so a later ensure starts
                    // again at attempt 1, and the ensure is released as on success but without
                    // setting bootDone.
                    CoreConnector.attemptCounter.set(0)
                    Log.w(TAG, "ensureCore give up after 3 attempts reason=$_trigger")
                    CoreConnector.onEnsureFinished(_appContext)
                    CoreConnector.releaseEnsure()
                }
            }
            FINALIZE_CORE_BOOT -> {
                CoreLifecycleCoordinator.connectAsyncIfNeeded()
                val coreUp = AcCoreServiceLauncher.isUsableCoreUp()
                val mainHandler = BootCoordinator.mainHandler
                // The launch task gets the core state sampled just before and is posted whether or
                // not the core is up; it runs later on the main thread.
                mainHandler.post(AppLaunchTask(_appContext, coreUp, _trigger))
                SettingsWriter.applyDefaults(_appContext)
                if (!coreUp) {
                    // Core not up yet: the vehicle-state gate stays closed.
                    return Unit
                }
                // The following steps run only when the core is up: mark boot settled, sync
                // navigation, schedule the ready check, and queue BackgroundTask mode 3 after 800
                // ms.
                CoreLifecycleCoordinator.markBootCoreSettled(_appContext)
                LauncherHelper.requestNavSync()
                ReadyToastHelper.scheduleReadyCheck(_appContext.applicationContext)
                mainHandler.postDelayed(BackgroundTask(_appContext, _trigger, 3), 800L)
            }
            else -> {
                // Any mode other than 0, 1 or 2 falls back to posting BackgroundTask mode 4 after
                // 400 ms.
                BootCoordinator.mainHandler.postDelayed(
                    BackgroundTask(_appContext, _trigger, 4),
                    400L,
                )
            }
        }
        return Unit
    }

    /**
     * These are the mode numbers accepted by the constructor; TAG prefixes the log lines of the
     * core-ensure path.
     */
    private companion object {
        const val RECORD_RECENT = 0
        const val ENSURE_CORE = 1
        const val FINALIZE_CORE_BOOT = 2
        const val TAG = "AdbBootstrap"
    }
}
