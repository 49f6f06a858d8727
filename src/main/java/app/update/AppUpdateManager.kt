/*
 * Runs the launcher's self-update, from a manual or once-a-day silent check through download,
 * verification and a deferred install. Each check, download and gear read runs on its own worker
 * thread. Results come back as small Runnables posted to mainHandler, so dialogs and overlay views
 * change only on the main thread. AtomicBoolean flags allow at most one check and one
 * gear/download chain at a time. Preferences under launcher_prefs hold the stopped state, the
 * ignored version, the hint version and the day of the last silent check. A file that cannot be
 * installed at once waits in pendingFile and pendingInfo until hubListener sees a screen-on event.
 */
package app.update

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.boot.LauncherHelper
import app.launcher.ui.AlertLevel
import app.launcher.ui.PromptDialogUtil
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreNotificationHub
import com.fenvevia.qiangu.launcher.gearbox.GearboxRepository
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object AppUpdateManager {
  /**
   * Every Runnable sent back from the worker threads runs on this main-thread handler, including
   * the delayed network retry.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * True while a requested check is queued or running. checkAsync claims it with compareAndSet and
   * CheckTask clears it in finally, so a second request only gets the hint.
   */
  val checking = AtomicBoolean(false)
  /**
   * Set while DeferredTask shows the overlay and downloads, and cleared on failure and in
   * onDownloadComplete.
   */
  val downloading = AtomicBoolean(false)
  /**
   * Makes registerHubListener idempotent, so hubListener is added to the hub at most once for this
   * object.
   */
  private val listenerRegistered = AtomicBoolean(false)
  /**
   * Held from startDownload until OnDeferredFile, a failure path, RetryOverlay's failure or the
   * no-activity exit clears it. While it is held, further startDownload calls return at once.
   */
  private val gearRunning = AtomicBoolean(false)
  /**
   * Set when a silent check was deferred for lack of network. The screen-on listener reads it to
   * retry early, and a finished BackgroundTask or an already-stamped day clears it.
   */
  val silentChecking = AtomicBoolean(false)
  /**
   * Keeps at most one delayed retry queued. The retry itself and the screen-on path reset it.
   */
  private val retryScheduled = AtomicBoolean(false)

  @Volatile
  private var retryRunnable: Runnable? = null

  @Volatile
  private var appContext: Context? = null

  @Volatile
  var pendingInfo: UpdateInfo? = null

  @Volatile
  var pendingFile: File? = null

  /**
   * Starts a check on an AppUpdate thread unless one is already running. A manual call with an
   * activity shows the checking hint in both cases, and the result reaches handleResult on the
   * main thread through OnCheckComplete.
   */
  fun checkAsync(context: Context, activity: HostActivity?, manual: Boolean) {
    if (!checking.compareAndSet(false, true)) {
      if (manual && activity != null) {
        UpdateDialogs.showMessage(activity, activity.getString(R.string.update_hint_link_checking))
      }
      return
    }
    if (manual && activity != null) {
      UpdateDialogs.showMessage(activity, activity.getString(R.string.update_hint_link_checking))
    }
    // The worker gets the application context; the activity travels separately and may be null.
    val appContext = context.applicationContext
    try {
      Thread(
        CheckTask(appContext = appContext, activity = activity, manual = manual),
        "AppUpdate"
      ).start()
    } catch (t: Throwable) {
      // The thread never ran, so CheckTask's finally cannot release the flag; it is released here
      // instead.
      checking.set(false)
      Log.w("AppUpdateManager", "checkAsync enqueue failed", t)
      if (manual && activity != null) {
        UpdateDialogs.showMessage(
          activity,
          activity.getString(R.string.update_hint_link_error)
        )
      }
    }
  }

  /**
   * The main activity started cold: the app context is kept for installs on screen-on, and the
   * day's silent check runs.
   */
  fun onMainColdStart(context: Context) {
    appContext = context.applicationContext
    // The listener is registered before the check so that a deferred check can be retried on
    // screen-on.
    registerHubListener()
    checkSilently(context, "cold-start")
  }

  fun registerHubListener() {
    if (!listenerRegistered.compareAndSet(false, true)) return
    CoreNotificationHub.addListener(hubListener)
  }

  /**
   * Called on the main thread through OnDeferredFile. It removes the overlay, clears downloading,
   * and then keeps the file, reports an error or hands the file to the gear step.
   */
  fun onDownloadComplete(
    activity: HostActivity,
    info: UpdateInfo?,
    file: File?
  ) {
    // The overlay must be removed on the main thread, so from a worker thread the removal is
    // posted to OverlayManager's handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      OverlayManager.removeOverlay()
    } else {
      OverlayManager.mainHandler.post { OverlayManager.removeOverlay() }
    }
    downloading.set(false)
    if (activity.isFinishing || activity.isDestroyed) {
      // Keep the finished download so it can be installed once the launcher is back.
      if (file != null) {
        pendingFile = file
        pendingInfo = info
        registerHubListener()
      }
      return
    }
    // A null file means no verified download exists; the info is kept so a later startDownload can
    // try again.
    if (file == null) {
      pendingInfo = info
      UpdateDialogs.showMessage(activity, activity.getString(R.string.update_hint_link_error))
      return
    }
    // Installation waits for parking: the gear is read off the main thread and checked on it, and
    // UpdateTask then installs the kept file on its own thread.
    pendingFile = file
    Thread(
      app.apps.DeferredTask(activity, info, false, activity, 5),
      "AppUpdateGear"
    ).start()
  }

  /**
   * Applies a check result on the main thread by updating the stored preference state and
   * pendingInfo. Dialogs appear only for manual checks whose activity passes canShowDialog.
   */
  fun handleResult(
    context: Context,
    manual: Boolean,
    activity: HostActivity?,
    result: UpdateResult
  ) {
    when (result) {
      is ErrorResult -> {
        // An error marks the update service as stopped. The flag and message stay stored until a
        // Dismissed or Available result removes them, and startDownload refuses to run while the
        // flag is set.
        val errorMessage = result.message
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putBoolean(
          "update_service_stopped", true
        ).putString("update_stopped_message", errorMessage).apply()
        pendingInfo = null
        pendingFile = null
        if (manual && activity != null && canShowDialog(activity)) {
          PromptDialogUtil.showPromptDialog(
            activity = activity,
            title = activity.getString(R.string.update_dialog_stopped_title),
            message = result.message,
            level = AlertLevel.INFO,
            positiveText = activity.getString(R.string.update_dialog_button_known),
            positiveListener = null
          )
        }
      }

      // A cancelled result changes no state; only a manual check is told it is already up to date.
      CancelledResult -> {
        if (manual && activity != null && canShowDialog(activity)) {
          UpdateDialogs.showMessage(activity, activity.getString(R.string.update_hint_already_up))
        }
      }

      // Dismissed clears the stopped state, the hint version and both pending values.
      DismissedResult -> {
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().remove(
          "update_service_stopped"
        )
          .remove("update_stopped_message").apply()
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
          .remove("update_hint_version_code")
          .apply()
        pendingInfo = null
        pendingFile = null
        if (manual && activity != null && canShowDialog(activity)) {
          PromptDialogUtil.showPromptDialog(
            activity = activity,
            title = activity.getString(R.string.update_dialog_cancel_title),
            message = activity.getString(R.string.update_dialog_cancel_message),
            level = AlertLevel.INFO,
            positiveText = activity.getString(R.string.update_dialog_button_known),
            positiveListener = null
          )
        }
      }

      is AvailableResult -> {
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().remove(
          "update_service_stopped"
        )
          .remove("update_stopped_message").apply()
        // -1 is the default when no version has been ignored.
        val ignoredCode =
          context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt(
            "update_ignored_version_code",
            -1
          )
        // A silent check skips a non-mandatory version the user ignored, while a manual check
        // resets the mark to -1 and goes on. For example, with ignored and remote both 10203, a
        // silent check returns here and a manual one continues.
        if (!manual && !result.info.mandatory && ignoredCode == result.info.versionCode) {
          return
        }
        if (manual && !result.info.mandatory && ignoredCode == result.info.versionCode) {
          context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit().putInt(
            "update_ignored_version_code",
            -1
          ).apply()
        }
        pendingInfo = result.info
        val availableVersion = result.info.versionCode
        // The remote code is stored as the hint version; a Dismissed result removes it again.
        context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
          .putInt("update_hint_version_code", availableVersion).apply()
        registerHubListener()
        // The installed code comes from the package manager. It uses the flags overload from API
        // 33 and longVersionCode narrowed to Int from API 28, and a missing package counts as 0.
        val installedVersion = try {
          val packageManager = context.packageManager
          val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
              context.packageName,
              PackageManager.PackageInfoFlags.of(0)
            )
          } else {
            packageManager.getPackageInfo(context.packageName, 0)
          }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
        } catch (_: PackageManager.NameNotFoundException) {
          0
        }
        // Only silent, non-mandatory checks with a newer remote code can take the patch-only path.
        if (!manual && !result.info.mandatory && availableVersion > installedVersion) {
          // Version codes pack major/minor/patch as MMmmpp; a patch-only bump just refreshes the hint.
          val installed = installedVersion.coerceAtLeast(0)
          val available =
            availableVersion.coerceAtLeast(0)
          val installedMajor = installed / 10000
          val installedMinor = (installed % 10000) / 100
          val installedPatch = installed % 100
          val availableMajor = available / 10000
          val availableMinor = (available % 10000) / 100
          val availablePatch = available % 100
          // For example, installed 10203 splits into 1/2/3 and remote 10205 into 1/2/5, so the
          // bump is patch-only. A remote 10300 changes the minor part and goes on to download.
          val isPatchOnly =
            installedMajor == availableMajor && installedMinor == availableMinor && availablePatch > installedPatch
          if (isPatchOnly) {
            Log.i("AppUpdateManager", "patch-only silent hint remote=$availableVersion")
            // Returning here means no download starts for a patch-only bump.
            removeUpdateView(activity)
            return
          }
        }
        // A manual check with a live activity asks first: the update dialog's Upgrade starts the
        // download, Cancel ignores this version, Exit (mandatory) closes the activity.
        if (manual && activity != null && canShowDialog(activity)) {
          UpdateCallbacks(activity, result.info)
          return
        }
        // Silent checks, and manual ones whose dialog cannot show, go straight to the download.
        startDownload(context, activity, manual)
      }
    }
  }

  /**
   * Reports whether the active network has internet capability. It assumes yes when there is no
   * ConnectivityManager, and no when there is no active network or no capabilities.
   */
  private fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as?
        ConnectivityManager
      ?: return true
    val active = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(active) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  /**
   * Finishing or destroyed activities never get dialogs. The main activity gets them only while
   * its settings panel is visible, and any other activity always gets them.
   */
  private fun canShowDialog(activity: HostActivity): Boolean {
    if (activity.isFinishing || activity.isDestroyed) return false
    val main = activity as? MainActivity ?: LauncherHelper.peekMainActivity()
    if (main != null && activity === main) {
      return main.settingsPanel().isSettingsVisible()
    }
    return true
  }

  /**
   * Re-binds and reloads the about section of the main activity's settings panel when its root
   * view exists. Without a main activity it does nothing.
   */
  fun removeUpdateView(activity: HostActivity?) {
    val main = activity as? MainActivity
      ?: LauncherHelper.peekMainActivity()
      ?: return
    val panel = main.settingsPanel()
    panel.rootView?.let { root ->
      panel.bindAboutSection(root)
      panel.loadAboutNotice(root)
    }
  }

  /**
   * Queues one silent check 300000 ms (five minutes) later; a call while one is already queued
   * returns at once.
   */
  private fun scheduleRetry(context: Context) {
    if (!retryScheduled.compareAndSet(false, true)) return
    mainHandler.postDelayed(
      Runnable {
        // The flag is released before the check runs, so that check can queue the next retry.
        retryScheduled.set(false)
        checkSilently(context, "retry_network")
      }.also { retryRunnable = it },
      300000L
    )
  }

  /**
   * Starts the gear/download chain for pendingInfo on an AppUpdateGear thread. It returns early if
   * the service is stopped, nothing is pending, the version is ignored and not mandatory, or a
   * chain is already running.
   */
  fun startDownload(
    context: Context,
    activity: HostActivity?,
    manual: Boolean
  ) {
    val stopped = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getBoolean(
      "update_service_stopped",
      false
    )
    // A stopped service drops the pending update instead of keeping it for later.
    if (stopped) {
      pendingInfo = null
      return
    }
    val info = pendingInfo ?: return
    val ignoredCode =
      context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getInt(
        "update_ignored_version_code",
        -1
      )
    if (!info.mandatory && ignoredCode == info.versionCode) {
      pendingInfo = null
      return
    }
    // Checked after the preference tests, so those tests can clear pendingInfo even while a chain
    // is running.
    if (!gearRunning.compareAndSet(false, true)) return
    registerHubListener()
    Thread(
      DeferredTask(
        appContext = context,
        info = info,
        manual = manual,
        activity = activity
      ),
      "AppUpdateGear"
    ).start()
  }

  /**
   * Runs the silent check at most once per calendar day by comparing the stored stamp with today's
   * yyyy-MM-dd in the default time zone. Without a network it marks the check as deferred and
   * queues a retry.
   */
  fun checkSilently(context: Context, reason: String) {
    val appContext = context.applicationContext
    val todayStamp = appContext.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString(
      "update_silent_check_day",
      null
    )
    // Locale.US keeps the digits fixed, so the string matches the stamp that BackgroundTask
    // writes.
    val todaySystemStamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    if (todayStamp == todaySystemStamp) {
      silentChecking.set(false)
      Log.i("AppUpdateManager", "silent skip already-today reason=$reason")
      return
    }
    if (!isNetworkAvailable(appContext)) {
      silentChecking.set(true)
      Log.i("AppUpdateManager", "silent defer no-network reason=$reason")
      scheduleRetry(appContext)
      return
    }
    // Only BackgroundTask stamps the day, and only after a check returned, so a failed check can
    // run again the same day.
    Thread(
      BackgroundTask(
        appContext = appContext,
        reason = reason
      ),
      "AppUpdateSilent"
    ).start()
  }

  /**
   * Reacts only to screen-on events. It first tries to install a kept file; otherwise it retries a
   * deferred silent check early if the day is still unstamped and the network is back.
   */
  private val hubListener = object : CoreNotificationHub.Listener {
    override fun onHubEvent(event: String, params: Map<String, Any?>) {
      if (event != CoreNotificationHub.EVENT_SCREEN_ON) return
      val pendingApk = pendingFile
      // A kept file that no longer exists is ignored, and the deferred-check path runs instead.
      if (pendingApk != null && pendingApk.exists()) {
        val context = appContext ?: return
        val info = pendingInfo ?: return
        // It installs only in P: the gear is read again off the main thread; otherwise it stays
        // pending for a later screen-on.
        Thread({
          if (GearboxValues.canStartAppUpdate(GearboxRepository.readCurrentGear(context))) {
            PackageInstaller.install(context, pendingApk, info)
          }
        }, "AppUpdateGear").start()
        return
      }
      val context = appContext ?: return
      if (silentChecking.get()) {
        val stamp = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).getString(
          "update_silent_check_day",
          null
        )
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (stamp != today && isNetworkAvailable(context)) {
          // This removes only the scheduled retry from mainHandler.
          retryRunnable?.let { mainHandler.removeCallbacks(it) }
          retryScheduled.set(false)
          checkSilently(context, "retry")
        }
      }
    }
  }

  /** The once-a-day silent check: the result is handled without dialogs and the day is stamped. */
  private class BackgroundTask(
    private val appContext: Context,
    private val reason: String
  ) : Runnable {
    override fun run() {
      // A thrown check counts as no result; it queues a network retry and leaves the day
      // unstamped.
      val result = try {
        AppUpdateService.checkUpdate(appContext)
      } catch (t: Throwable) {
        Log.w("AppUpdateManager", "silent check failed reason=$reason", t)
        null
      }
      // Cleared before the result is handled, so a screen-on event does not start a second check.
      silentChecking.set(false)
      if (result == null) {
        scheduleRetry(appContext)
        return
      }
      appContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE).edit()
        .putString("update_silent_check_day", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        .apply()
      // With manual false and no activity, handleResult shows no dialog and sends an available
      // update straight to startDownload.
      mainHandler.post(OnCheckComplete(context = appContext, manual = false, activity = null, result = result))
    }
  }

  /**
   * Runs a requested check. Any exception becomes an ErrorResult with the link-error text, which
   * handleResult then stores as the stopped state.
   */
  private class CheckTask(
    private val appContext: Context,
    private val activity: HostActivity?,
    private val manual: Boolean
  ) : Runnable {
    override fun run() {
      try {
        val result = try {
          AppUpdateService.checkUpdate(appContext)
        } catch (t: Throwable) {
          Log.w("AppUpdateManager", "check failed", t)
          ErrorResult(appContext.getString(R.string.update_hint_link_error))
        }
        mainHandler.post(
          OnCheckComplete(
            context = appContext,
            manual = manual,
            activity = activity,
            result = result
          )
        )
      } finally {
        // Released in finally even if posting fails, which can happen before the main thread has
        // handled the result.
        checking.set(false)
      }
    }
  }

  /**
   * Carries a result onto the main thread and into handleResult.
   */
  private class OnCheckComplete(
    private val context: Context,
    private val manual: Boolean,
    private val activity: HostActivity?,
    private val result: UpdateResult
  ) : Runnable {
    override fun run() {
      handleResult(
        context = context,
        manual = manual,
        activity = activity,
        result = result
      )
    }
  }

  /**
   * Reuses a verified existing download if one is found; otherwise it shows the progress overlay
   * and downloads. Each exit posts OnDeferredFile, clears gearRunning, or hands over to
   * RetryOverlay, which then does one of these itself.
   */
  private class DeferredTask(
    private val appContext: Context,
    private val info: UpdateInfo,
    private val manual: Boolean,
    private val activity: HostActivity?
  ) : Runnable {
    override fun run() {
      var oldFile: File? = null
      try {
        // A failed lookup is only logged, and the task then downloads afresh.
        oldFile = AppUpdateService.downloadExistingAndVerify(appContext, info)
      } catch (t: Throwable) {
        Log.w("AppUpdateManager", "existing download failed", t)
      }
      if (oldFile != null) {
        mainHandler.post(
          OnDeferredFile(
            activity = activity,
            context = appContext,
            manual = manual,
            info = info,
            apkFile = oldFile
          )
        )
        return
      }
      // Without an activity no overlay or download starts, so a silent chain ends here unless a
      // verified file already existed.
      if (activity == null) {
        gearRunning.set(false)
        return
      }
      try {
        downloading.set(true)
        mainHandler.post(StartOverlay(context = appContext))
        val handle = OverlayManager.makeUi(appContext)
        if (handle == null) {
          // A null handle means the overlay views could not be built, so one more attempt runs 250
          // ms later on the main thread.
          mainHandler.postDelayed(
            RetryOverlay(
              context = appContext,
              activity = activity,
              info = info,
              out = this
            ),
            250L
          )
          return
        } else {
          mainHandler.post(ShowOverlay(context = appContext, handle = handle))
          // Blocks this thread while downloading and reports progress through reportProgress.
          oldFile =
            AppUpdateService.downloadAndVerify(appContext, info) { p -> reportProgress(handle, p) }
        }
      } catch (t: Throwable) {
        Log.w("AppUpdateManager", "apk download failed", t)
        mainHandler.post(StopOverlay(context = appContext))
        downloading.set(false)
        mainHandler.post(
          OnCheckComplete(
            context = appContext, manual = manual, activity = activity,
            result = ErrorResult(appContext.getString(R.string.update_hint_link_error))
          )
        )
        gearRunning.set(false)
        return
      }
      // oldFile may be null here; onDownloadComplete then reports the link error and keeps the
      // info.
      mainHandler.post(
        OnDeferredFile(
          activity = activity,
          context = appContext,
          manual = manual,
          info = info,
          apkFile = oldFile
        )
      )
    }

    /** The download reports progress on this worker thread; the views change on the main thread. */
    private fun reportProgress(handle: ProgressHandle, progress: Int) {
      mainHandler.post { applyProgress(handle, progress) }
    }

    /**
     * Moves the overlay view horizontally with the progress and sets the percent text. It returns
     * early whenever OverlayManager's overlay view is gone.
     */
    private fun applyProgress(handle: ProgressHandle, progress: Int) {
      val width = handle.progressBar.width
      val overlay = OverlayManager.overlayView
      if (overlay == null) return
      // coerceAtLeast(1) keeps the span positive when the padding is as wide as the bar.
      val offsetWidth = (width - (overlay.paddingLeft + overlay.paddingRight)).coerceAtLeast(1)
      // For example, a bar 400 wide with padding 20+20 gives a span of 360. At 50% x is 200 - 180
      // = 20, at 0% it is 200, and at 100% it is -160.
      val x = (width / 2f) - ((offsetWidth * progress) / 100f)
      var overlay2 = OverlayManager.overlayView
      if (overlay2 == null) return
      overlay2.translationX = x
      handle.percentText.text = "$progress%"
      overlay2 = OverlayManager.overlayView
      if (overlay2 == null) return
      overlay2.contentDescription = "$progress%"
    }
  }

  /**
   * On the main thread, passes the file to onDownloadComplete when there is an activity and then
   * releases gearRunning. Without an activity the file is not stored anywhere.
   */
  private class OnDeferredFile(
    private val activity: HostActivity?,
    private val context: Context,
    private val manual: Boolean,
    private val info: UpdateInfo?,
    private val apkFile: File?
  ) : Runnable {
    override fun run() {
      if (activity != null) {
        onDownloadComplete(
          activity = activity,
          info = info,
          file = apkFile
        )
      }
      gearRunning.set(false)
    }
  }

  private class StartOverlay(
    private val context: Context
  ) : Runnable {
    override fun run() {
      OverlayManager.startOverlay(context)
    }
  }

  /**
   * Second overlay attempt, run on the main thread. If makeUi still fails it reports the link
   * error as a manual check and releases both flags; otherwise it attaches the overlay and starts
   * a new DeferredTask marked manual.
   */
  private class RetryOverlay(
    private val context: Context,
    private val activity: HostActivity?,
    private val info: UpdateInfo,
    private val out: DeferredTask
  ) : Runnable {
    override fun run() {
      val handle = OverlayManager.makeUi(context)
      if (handle == null) {
        downloading.set(false)
        // Being an ErrorResult, this stores the stopped flag, so later startDownload calls return
        // early until a Dismissed or Available result clears it.
        handleResult(
          context = context,
          manual = true,
          activity = activity,
          result = ErrorResult(context.getString(R.string.update_hint_link_error))
        )
        gearRunning.set(false)
        return
      }
      mainHandler.post(ShowOverlay(context = context, handle = handle))
      // The new task looks for an existing verified file again before downloading.
      Thread(
        DeferredTask(
          appContext = context,
          info = info,
          manual = true,
          activity = activity
        ), "AppUpdateRetry"
      ).start()
    }
  }

  private class ShowOverlay(
    private val context: Context,
    private val handle: ProgressHandle
  ) : Runnable {
    override fun run() {
      OverlayManager.attachOverlay(context, handle)
    }
  }

  private class StopOverlay(
    private val context: Context
  ) : Runnable {
    override fun run() {
      OverlayManager.removeOverlay()
    }
  }

  /**
   * Runnable that installs the given file with its info through PackageInstaller when run.
   */
  class ApkInstallTask(
    private val appContext: Context,
    private val apkFile: File,
    private val info: UpdateInfo?
  ) : Runnable {
    override fun run() {
      PackageInstaller.install(appContext, apkFile, info)
    }
  }
}
