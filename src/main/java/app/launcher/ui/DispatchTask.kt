/*
 * Runs one of many small jobs picked by an integer opcode, so callers can post work to background
 * executors or UI handlers without a class per job. Each branch casts secondary and primary to the
 * types its opcode expects, and a mismatched pair throws ClassCastException when run. Several
 * opcodes form two-step chains: the background step posts a new DispatchTask with the follow-up
 * opcode (3 to 5, 7 to 8, 12 to 13, 28 to 29) on a main-thread handler, carrying the computed
 * result as primary. Most UI-side branches first recheck a liveness flag such as isFinishing,
 * isUiActive, pending or running, because that state can change between posting and running.
 */
package app.launcher.ui

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import app.callback.ValueProvider
import android.widget.ScrollView
import app.boot.AppContextHolder
import app.boot.BackgroundExecutor
import app.boot.DeskMediaController
import app.boot.LanguageManager
import app.boot.UsageSnapshot
import app.boot.getLocalIpAddress
import app.boot.isNightMode
import app.boot.listCacheFiles
import app.dock.pip.ReceivedFilesResult
import app.fileimport.CustomFontManager
import app.fileimport.ViewTask
import app.launcher.nav.SystemStatusPanel
import app.localmusic.DispatchLambda
import app.music.AlbumArtLoader
import app.music.IntCallbackTask
import app.music.MusicPlaybackHub
import app.music.MusicPlaybackSnapshot
import app.pip.DockVisibility
import app.pip.NavBarController
import app.settings.PermissionUtils
import app.settings.SettingsTheme
import app.statusbar.DisplayItemVisibility
import app.statusbar.SensorType
import app.statusbar.StatusBarCover
import app.statusbar.StatusInfoController
import app.trafficlight.DeviceInfo
import com.fenvevia.qiangu.launcher.LauncherNavBarAccessibilityService
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import com.fenvevia.qiangu.launcher.setting.SocCoreHandler
import com.fenvevia.qiangu.launcher.setting.SocCoreNotifications
import java.io.File
import org.json.JSONObject

/** Runnable whose work is selected by [opcode]; [secondary] and [primary] carry its arguments. */
class DispatchTask(
    val secondary: Any?,
    val opcode: Int,
    val primary: Any?,
) : Runnable {

    /**
     * Swaps the argument order for opcode 24: the context becomes secondary and the service
     * primary, which matches the casts in that branch.
     */
    constructor(service: AccessibilityService, context: Context) : this(context, 24, service)

    override fun run() {
        // Any opcode not listed here, including 29, falls through to the else branch, which treats
        // secondary as a notice callback.
        when (opcode) {
            0 -> {
                val panel = primary as ReceivePanelController
                val context = secondary as Context
                // The address is read on the calling thread and then handed to DispatchLambda,
                // posted through the panel's host, which must be a MainActivity or the cast fails.
                val address = context.getLocalIpAddress()
                (panel.host as MainActivity).postToUi(DispatchLambda(panel, address) as Runnable)
            }

            1 -> {
                val activity = secondary as AppCompatActivity
                val dialog = primary as AlertDialog
                // Showing a dialog on a finishing or destroyed activity is skipped entirely, and
                // the shell styling is applied only after a successful show.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    try {
                        dialog.show()
                        DialogHelper.applyStandardShell(dialog, activity)
                    } catch (e: RuntimeException) {
                        // Exceptions that DialogHelper classifies as ignorable are swallowed; any
                        // other RuntimeException propagates to whoever runs this task.
                        if (!DialogHelper.isIgnorableShowError(e)) throw e
                    }
                }
            }

            2 -> {
                val adapter = secondary as FileListAdapter
                val file = primary as File
                val activity = adapter.host
                val deleted = DialogHelper.deleteReceivedFile(activity, file)
                // The cache listing is re-read only after a successful delete; on failure an empty
                // list is posted, and the deleted flag tells the receiver which case applies.
                val receivedFiles = if (deleted) listCacheFiles(activity) else emptyList()
                activity.postToUi(ReceivedFilesResult(deleted, adapter, receivedFiles))
            }

            3 -> {
                val panel = secondary as HubSettingsPanel
                val activity = panel.activity
                val file = primary as File
                try {
                    // A failure returned inside the Result reaches opcode 5, which shows its
                    // message; only a thrown Throwable takes the DesktopStatusTask(4) path
                    // instead.
                    val result = CustomFontManager.importFontFile(activity, file)
                    activity.uiHandler.post(DispatchTask(panel, 5, result))
                } catch (e: Throwable) {
                    activity.uiHandler.post(DesktopStatusTask(4, panel))
                }
            }

            4 -> {
                val context = secondary as Context
                val panel = primary as HubSettingsPanel
                val activity = panel.activity
                try {
                    val isDarkTheme = context.isNightMode()
                    // Failures in building the themed context or inflating give a null settingItem
                    // and are not errors; the outer catch covers only isNightMode and the post
                    // itself.
                    val settingItem = runCatching {
                        LayoutInflater.from(ContextThemeWrapper(SettingsTheme.createThemedContext(context), 2131886644))
                            .inflate(2131492950, null, false)
                    }.getOrNull()
                    activity.uiHandler.post(DeferredActionRunnable2(panel, settingItem, isDarkTheme))
                } catch (e: Throwable) {
                    activity.uiHandler.post(DesktopStatusTask(3, panel))
                }
            }

            5 -> {
                val panel = secondary as HubSettingsPanel
                val host = panel.activity
                // If the hub's activity is no longer active, the import result is dropped without
                // a toast.
                if (!host.isUiActive()) return
                @Suppress("UNCHECKED_CAST")
                val result = primary as Result<String>
                val error = result.exceptionOrNull()
                if (error == null) {
                    // On success the returned string is formatted into the success message, after
                    // which the certificate row is rebound and ViewTask is run on the root view.
                    val message = host.getString(2131821877, result.getOrThrow())
                    ToastHelper.show(host, message, false)
                    panel.bindCertificateRow(panel.rootView)
                    // The imported font reaches the hub and every window of the desktop.
                    panel.rootView?.let { ViewTask(it, 0).run() }
                } else {
                    // A null or blank error message falls back to a fixed string; for example, a
                    // failure carrying IOException("") shows the fallback text instead of an empty
                    // toast.
                    val message = error.message
                        ?.takeIf { !it.isBlank() }
                        ?: host.getString(2131821871)
                    ToastHelper.show(host, message, false)
                }
            }

            6 -> {
                // Scrolls a little further to hint that more chips are available, then scrolls back.
                val scrollView = secondary as ScrollView
                val job = primary as ScrollJob
                // The tag identity check drops this job if a newer ScrollJob replaced it.
                // canScrollVertically(1) requires content below the current position.
                if (scrollView.getTag(2131297559) === job && scrollView.isAttachedToWindow && scrollView.isAttachedToWindow &&
                    scrollView.visibility == View.VISIBLE && scrollView.canScrollVertically(1)
                ) {
                    // Worked example: maxNudgePx 48, child bottom 1200, paddingBottom 0, height
                    // 1000, scrollY 180 gives remaining 20, so the nudge is 20px; at scrollY 190
                    // the remaining 10 is below 16 and the branch returns without scrolling.
                    val initialScrollY = scrollView.scrollY
                    val maxNudgePx = scrollView.resources.getDimensionPixelSize(2131166331)
                    // With no child view the remaining distance cannot be measured, so the full
                    // maxNudgePx is used.
                    val remainingScrollY = scrollView.getChildAt(0)?.let {
                        (it.bottom - scrollView.paddingBottom - scrollView.height - initialScrollY)
                            .coerceAtLeast(0)
                    } ?: maxNudgePx
                    val nudgePx = minOf(maxNudgePx, remainingScrollY)
                    if (nudgePx < 16) return
                    // The flag is written only once a nudge will actually happen, so a view too
                    // close to its end does not mark the hint as shown.
                    LanguageManager.defaultInstance.getPrefs(scrollView.context)
                        .edit()
                        .putBoolean("nav_bar_chips_more_nudged", true)
                        .apply()
                    val targetScrollY = initialScrollY + nudgePx
                    scrollView.smoothScrollTo(0, targetScrollY)
                    // The scroll-back target is the original scrollY, and the runnable gets the
                    // job so it can apply the same tag check when it fires.
                    val scrollBackRunnable = ScrollRunnable(scrollView, job, targetScrollY, nudgePx, initialScrollY)
                    // The job keeps a reference to its pending scroll-back runnable.
                    job.scrollBack = scrollBackRunnable
                    // The 650 ms delay leaves time for the smooth scroll to the nudged position
                    // before scrolling back.
                    scrollView.postDelayed(scrollBackRunnable, 650)
                }
            }

            7 -> {
                val controller = secondary as ImportDialogController
                val file = primary as File
                // If reading the file fails, the controller's current items are reused, so opcode
                // 8 still runs and clears the loading flag.
                val updated = runCatching { controller.importer.readItems(file) }
                    .getOrElse { controller.items }
                controller.activity.uiHandler.post(DispatchTask(controller, 8, updated))
            }

            8 -> {
                val controller = secondary as ImportDialogController
                val updated = primary as List<*>
                // loading is cleared before the isUiActive check, so the flag resets even when the
                // UI is gone and the update is dropped.
                controller.loading = false
                if (!controller.activity.isUiActive()) return
                controller.onUpdated.invoke(updated)
            }

            9 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = secondary as (Bitmap?) -> Unit
                // The bitmap may be null and is passed on unchanged, on whatever thread runs this
                // task.
                callback.invoke(primary as Bitmap?)
            }

            10 -> {
                val gateway = primary as DeskMediaController
                // A failed read is replaced by the fixed default value; with a null callback
                // nothing is posted, and otherwise the value is delivered on
                // MusicPlaybackHub.mainHandler.
                val openUi = runCatching { gateway.readInt("multimediaOpenUi") }
                    .getOrDefault(-2147482648)
                @Suppress("UNCHECKED_CAST")
                val callback = secondary as ((Int) -> Unit)?
                if (callback != null) {
                    MusicPlaybackHub.mainHandler.post(IntCallbackTask(callback, openUi, 0))
                }
            }

            11 -> {
                val panel = secondary as SystemStatusPanel
                val model = primary as String
                // pending is checked first so a toast is not shown once the panel no longer waits
                // for it; a blank model selects the message without a placeholder.
                if (!panel.pending.get()) return
                val localized = AppContextHolder.languageManager.wrapContext(panel.context)
                val message = if (model.isBlank()) {
                    localized.getString(2131820749)
                } else {
                    localized.getString(2131820748, model)
                }
                // The text comes from the language-wrapped context, while the toast itself is
                // shown on the application context.
                ToastHelper.show(panel.context.applicationContext, message, true)
            }

            12 -> {
                val panel = secondary as SystemStatusPanel
                if (!panel.pending.get()) return
                // A failed or null usage read ends the chain here, and opcode 13 is never posted.
                val usage = runCatching {
                    BackgroundExecutor.readUsage(panel.context.applicationContext, true)
                }.getOrNull() ?: return
                panel.handler.post(DispatchTask(panel, 13, usage))
            }

            13 -> {
                val panel = secondary as SystemStatusPanel
                val usageSnapshot = primary as UsageSnapshot
                // pending is rechecked on the handler thread because it may have been cleared
                // after opcode 12 posted this task.
                if (!panel.pending.get()) return
                val cpuStr = BackgroundExecutor.formatUsage(panel.context, usageSnapshot.cpu)
                val memoryStr = BackgroundExecutor.formatUsage(panel.context, usageSnapshot.memory)
                // Each label is rewritten only when its formatted text changed, and the cached
                // text is kept in step; refreshTextColors runs either way.
                if (cpuStr != panel.cpuText) {
                    panel.cpuText = cpuStr
                    panel.cpuValue.text = cpuStr
                }
                if (memoryStr != panel.memText) {
                    panel.memText = memoryStr
                    panel.memValue.text = memoryStr
                }
                panel.refreshTextColors()
            }

            14 -> {
                val activity = secondary as MainActivity
                val dockVisibility = primary as DockVisibility
                // The pending-restore markers are cleared before any early return, so a later
                // restore can be scheduled even when this one does nothing.
                NavBarController.restorePending = false
                NavBarController.restoreTask = null
                if (activity.isFinishing || activity.isDestroyed) return
                val previewMode = NavBarController.state.mode
                // A restore is applied only while the current mode is OFF; any other active mode
                // is left as is.
                if (previewMode != DockVisibility.OFF) return
                val savedMode = LanguageManager.defaultInstance.getPrefs(activity)
                    .getString("pip_saved_mode", null)
                    ?.trim()
                // Example: a saved value of " dual " trims to "dual" and maps to DUAL, applied
                // only if the task was posted for DUAL; a null or unknown value maps to OFF.
                val restoredMode = when (savedMode) {
                    "single" -> DockVisibility.SINGLE
                    "dual" -> DockVisibility.DUAL
                    else -> DockVisibility.OFF
                }
                if (restoredMode == dockVisibility) {
                    NavBarController.applyMode(activity, dockVisibility, false)
                }
            }

            15 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = secondary as ArrayList<(String?) -> Unit>
                // Every listener receives the same string, in list order.
                for (listener in listeners) {
                    listener.invoke(primary as String?)
                }
            }

            16 -> {
                val handler = secondary as SocCoreHandler
                val broadcaster = primary as SocCoreNotifications.Broadcaster
                // Pushes the SoC settings from the handler through the given broadcaster.
                SocCoreNotifications.pushSocSettings(handler, broadcaster)
            }

            17 -> {
                val body = primary as Runnable
                val scheduleNext = secondary as Runnable
                try {
                    body.run()
                } finally {
                    // scheduleNext runs whether or not body throws, and any exception still
                    // propagates.
                    scheduleNext.run()
                }
            }

            18 -> {
                val controller = secondary as StatusInfoController
                val usage = primary as UsageSnapshot
                if (!controller.running) return
                // CPU and memory are gated separately by their enabled setting, and a null display
                // skips both.
                if (PermissionUtils.isItemEnabled(controller.appContext, SensorType.CPU)) {
                    controller.display?.run {
                        // The value is stored on the display even when its view is null, so it can
                        // be shown once the view exists.
                        cpuLabel = usage.cpu
                        cpuText?.let { showCpu(it, usage.cpu) }
                    }
                }
                if (PermissionUtils.isItemEnabled(controller.appContext, SensorType.MEMORY)) {
                    controller.display?.run {
                        memoryText = usage.memory
                        memoryLabel?.let { showMemory(it, usage.memory) }
                    }
                }
            }

            19 -> {
                val controller = secondary as StatusInfoController
                val playback = primary as MusicPlaybackSnapshot
                if (!controller.running || !controller.musicActive) return
                // A title that is blank after trimming becomes null.
                val musicText = playback.navBarTitleLine.trim()
                    .takeIf { it.isNotEmpty() }
                controller.display?.run {
                    musicLabel = musicText
                    this.musicText?.let { showMusic(it, musicText) }
                }
            }

            20 -> {
                val controller = secondary as StatusInfoController
                // voltageRunning is cleared before the checks, so the next sample can be started
                // even when this one is discarded.
                controller.voltageRunning.set(false)
                if (!controller.running || !controller.voltageActive || !DisplayItemVisibility.isVisible(controller.appContext, SensorType.VOLTAGE_12V)) return
                // A null sample is dropped after the running flag is already reset.
                val sample = primary as Double? ?: return
                controller.display?.run {
                    voltageValue = sample
                    voltageText?.let { showVoltage(it, sample) }
                }
            }

            21 -> {
                val controller = secondary as StatusInfoController
                if (!controller.running || !controller.notificationListening || !controller.running || !controller.notificationListening || !DisplayItemVisibility.isOutdoorTempVisible(controller.appContext)) {
                    return
                }
                val sync = primary as JSONObject? ?: return
                // Example: {"value":-1,"outdoorTemp":23} rejects -1, then falls back to
                // outdoorTemp and shows 23; a missing key yields Integer.MIN_VALUE, which fails
                // the range check.
                val temperature = sync.optInt("value", Integer.MIN_VALUE)
                if (temperature > -100 && temperature < 100 && temperature != -1) {
                    controller.display?.setOutdoorTempValue(temperature)
                } else {
                    val outdoorTemperature = sync.optInt("outdoorTemp", Integer.MIN_VALUE)
                    // The fallback key uses the same rule as the first: strictly between -100 and
                    // 100 and not -1, otherwise nothing is shown.
                    if (outdoorTemperature <= -100 || outdoorTemperature >= 100 || outdoorTemperature == -1) {
                        return
                    }
                    controller.display?.setOutdoorTempValue(outdoorTemperature)
                }
            }

            22 -> {
                val controller = secondary as StatusInfoController
                val snapshot = primary as JourneyStatsSnapshot
                controller.applyJourneySnapshot(snapshot)
            }

            23 -> {
                val controller = secondary as StatusInfoController
                val info = primary as DeviceInfo
                controller.applyDisplayInfo(info)
            }

            24 -> {
                val service = primary as AccessibilityService
                val context = secondary as Context
                // Both identity checks drop the task if a different service instance has since
                // taken over.
                if (LauncherNavBarAccessibilityService.instance !== service) return
                if (StatusBarCover.service !== service) return
                val cover = StatusBarCover.cover
                // Listeners start and the policy is applied only for an attached cover that
                // isCoverAllowed accepts, with listeners started before the policy.
                if (cover != null && cover.attached) {
                    if (StatusBarCover.isCoverAllowed(context)) {
                        StatusBarCover.startListeners(context)
                        StatusBarCover.applyPolicy(context)
                    }
                }
            }

            25 -> {
                val value = secondary as Int?
                val grade = primary as Int?
                if (StatusBarCover.pm25Listening) {
                    // Value and grade are cached on the cover even when the text view is null, but
                    // nothing is stored while pm25Listening is false.
                    StatusBarCover.cover?.run {
                        pm25Value = value
                        pm25Grade = grade
                        pm25Text?.let { setPm25Text(it, value, grade) }
                    }
                }
            }

            26 -> {
                // The value read from the supplier is handed to the consumer.
                @Suppress("UNCHECKED_CAST")
                val value = (secondary as () -> Any?).invoke()
                @Suppress("UNCHECKED_CAST")
                val target = primary as (Any?) -> Unit
                target.invoke(value)
            }

            27 -> {
                val webView = secondary as WebView
                // The script clears height styles, then takes the lowest child bottom plus 2 and
                // rounds up, for example bottoms 120.3 and 340.6 give 343; with no children it
                // uses scrollHeight or offsetHeight, at least 1, and without a body it returns 0.
                webView.evaluateJavascript(
                    """
                (function(){
                  var b=document.body, h=document.documentElement;
                  if(!b) return 0;
                  b.style.minHeight='0';
                  b.style.height='auto';
                  h.style.minHeight='0';
                  h.style.height='auto';
                  var bottom=0;
                  var nodes=b.children;
                  if(nodes && nodes.length){
                    for(var i=0;i<nodes.length;i++){
                      var r=nodes[i].getBoundingClientRect();
                      if(r.bottom>bottom) bottom=r.bottom;
                    }
                    return Math.ceil(bottom+2);
                  }
                  return Math.ceil(Math.max(b.scrollHeight||0, b.offsetHeight||0, 1));
                })();
                """.trimIndent(),
                    ContentHeightCallback(webView, primary as ValueProvider, 0),
                )
            }

            28 -> {
                val context = secondary as Context
                @Suppress("UNCHECKED_CAST")
                val onResult = primary as (AppAboutNotice?) -> Unit
                // The notice text is fetched for the current language and loaded; any Throwable is
                // logged and replaced by the fallback notice.
                val notice = try {
                    AppAboutNoticeLoader.loadNotice(context, AlbumArtLoader.fetchText(PermissionUtils.currentLanguage()))
                } catch (t: Throwable) {
                    Log.w("AppAboutNoticeLoader", "refresh failed", t)
                    AppAboutNoticeLoader.fallback
                }
                // The result comes back as opcode 29 on AppAboutNoticeLoader.mainHandler, which the
                // else branch handles. A failed fetch or load still delivers
                // AppAboutNoticeLoader.fallback, so onResult is always called.
                AppAboutNoticeLoader.mainHandler.post(DispatchTask(onResult, 29, notice))
            }

            else -> {
                // Handles opcode 29, posted by opcode 28, by passing the notice, which may be
                // null, to the callback.
                @Suppress("UNCHECKED_CAST")
                val callback = secondary as (AppAboutNotice?) -> Unit
                callback.invoke(primary as AppAboutNotice?)
            }
        }
    }
}
