/*
 * Runs small deferred launcher jobs, each picked by an integer kind and fed two untyped arguments
 * plus one int. In most branches the int is a request token: it is compared with a generation,
 * request id or counter held by the target, and the job does nothing once a newer request has
 * replaced it. The directory branches list, sort and filter a folder inside this runnable, then
 * hand the result to the host's postAction wrapped in a LauncherTask. Other branches resume
 * scrolling, clock layout, thumbnail loading, theme, update and status work.
 */
package app.fileimport

import android.content.Context
import android.net.Uri
import android.util.Pair
import android.view.TextureView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.dock.pip.ActionLambda
import app.cynetor.CyneTorSound
import app.boot.AdbCheckResult
import app.boot.DesktopWarmer
import app.boot.ThemeState
import app.launcher.ui.AppUtils
import app.launcher.ui.ClockLayoutTask
import app.launcher.ui.DesktopClock
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.LauncherHandlers
import app.launcher.ui.BrowseEntry as MediaFileEntry
import app.launcher.ui.MediaFileUtils
import app.launcher.ui.ReceivePanelController
import app.launcher.ui.RunningFill
import app.pip.PipSurfaceController
import app.savedstate.HostActivity
import app.pip.PipWindowController
import app.launcher.task.CustomSounds
import app.launcher.task.BrowseEntry as SoundEntry
import app.launcher.task.FileBrowser
import app.trafficlight.DeviceInfo
import app.trafficlight.TrafficLightManager
import app.update.AppUpdateManager
import app.update.SizeCallback
import app.update.UpdateDialogs
import app.update.UpdateInfo
import app.update.UpdateTask
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.OutlinedTextClock
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.gearbox.GearboxValues
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.io.File
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref

// Runs one of several deferred tasks, selected by [kind].
class TaskRunnable : Runnable {
    /**
     * Selects the branch in run; any value without its own branch, including the one set by the
     * Boolean constructor, falls to the else branch.
     */
    val kind: Int
    /**
     * Usually a request token that must still match the target's current counter when run
     * executes; kind 15 reads it as a version code, and kind 14 passes it on plus one.
     */
    val intArg: Int
    /**
     * Each branch casts this and secondArg to the types it expects, so a mismatched pairing throws
     * ClassCastException when the task runs.
     */
    val firstArg: Any?
    val secondArg: Any?

    constructor(intArg: Int, firstArg: Any?, secondArg: Any?, kind: Int) {
        this.kind = kind
        this.intArg = intArg
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * Same four fields as the other general constructors; only the parameter order differs, which
     * keeps the JVM signatures distinct.
     */
    constructor(firstArg: Any?, intArg: Int, secondArg: Any?, kind: Int) {
        this.kind = kind
        this.firstArg = firstArg
        this.intArg = intArg
        this.secondArg = secondArg
    }

    constructor(firstArg: Any?, secondArg: Any?, intArg: Int, kind: Int) {
        this.kind = kind
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.intArg = intArg
    }

    /**
     * Always builds a kind 20 task, which reaches the else branch and applies ThemeState if intArg
     * is still its requestId.
     */
    constructor(intArg: Int, firstArg: Context?, secondArg: Boolean?) {
        this.kind = 20
        // touched only to make sure ThemeState is initialized
        ThemeState.mainHandler
        this.intArg = intArg
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    override fun run() {
        when (kind) {
            // Lists a font folder for FileImportController; the LauncherTask tag 0 tells the
            // receiver which kind of listing arrived.
            0 -> {
                val dir: File = secondArg as File
                val adapter: FileImportController = firstArg as FileImportController
                // Any exception while listing or filtering yields null entries rather than a
                // partial list; a null listFiles result (not a directory, or unreadable) yields an
                // empty list instead.
                val entries: List<BrowseEntry>? = runCatching {
                    // Directories sort first because false orders before true, then names compare
                    // lowercased; for example b.ttf, Fonts, a.otf becomes Fonts, a.otf, b.ttf.
                    val files: List<File> = dir.listFiles()
                        ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                        ?: emptyList()
                    buildList<BrowseEntry> {
                        for (file in files) {
                            if (file.isDirectory) {
                                val name: String = file.name
                                // A directory with a blank name is not listed as a folder and is
                                // instead tested by the file check below.
                                if (!name.isBlank()) {
                                    add(BrowseEntry(file, false))
                                    continue
                                }
                            }
                            if (CustomFontManager.isValidFontFile(file)) {
                                add(BrowseEntry(file, true))
                            }
                        }
                    }
                }.getOrNull()
                // Carries intArg and dir back so the receiver can match the result to the request
                // that started it.
                adapter.host.postAction(LauncherTask(adapter, intArg, dir, entries, 0))
            }
            1 -> {
                val dir: File = secondArg as File
                val picker: FileBrowser = firstArg as FileBrowser
                val entries: List<SoundEntry>? = runCatching {
                    val files: List<File> = dir.listFiles()
                        ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                        ?: emptyList()
                    buildList<SoundEntry> {
                        for (file: File in files) {
                            if (file.isDirectory) {
                                val name: String = file.name
                                if (!name.isBlank()) {
                                    add(SoundEntry(file, false))
                                    continue
                                }
                            }
                            // Same listing as kind 0, but keeping only files CustomSounds accepts,
                            // and posted with tag 1 through the FileBrowser host.
                            if (CustomSounds.isSupportedAudio(file)) {
                                add(SoundEntry(file, true))
                            }
                        }
                    }
                }.getOrNull()
                picker.host.postAction(LauncherTask(picker, intArg, dir, entries, 1))
            }
            2 -> {
                val context: Context = firstArg as Context
                val uri: Uri = secondArg as Uri
                // Plays the fallback only if no newer sound request has bumped
                // CyneTorSound.generation since this task was queued.
                if (intArg == CyneTorSound.generation) {
                    CyneTorSound.playFallbackRingtone(context, uri)
                }
            }
            3 -> {
                val activity: LocalMusicActivity = (firstArg as LocalMusicActivity)
                val view: RecyclerView = (secondArg as RecyclerView)
                // Skips the scroll when the activity is going away, a newer scroll request exists,
                // or the user has scrolled by hand since the request.
                if (!activity.isFinishing) {
                    if (!activity.isDestroyed) {
                        if (intArg == activity.scrollRequest) {
                            if (!activity.userScrolled) {
                                activity.scrollToCurrent(view, intArg, true)
                            }
                        }
                    }
                }
            }
            4 -> {
                // Delegates directly with the view, the int and the callback stored in secondArg.
                AppUtils.observeWidth(firstArg as RecyclerView, intArg, secondArg as (Int) -> Unit)
            }
            5 -> {
                val expected: List<*> = firstArg as List<*>
                val entry: RunningFill = (secondArg as RunningFill)
                if (intArg == LauncherHandlers.requestId) {
                    // Identity comparison: the task proceeds only if its own list is still the
                    // pending one, not merely an equal list.
                    if (LauncherHandlers.pendingDeferred === expected) {
                        // Cleared before populating so a repeated run with the same list finds a
                        // mismatch and does nothing.
                        LauncherHandlers.pendingDeferred = null
                        // A detached host is not populated, but the pending list stays cleared
                        // either way.
                        if (entry.host.isAttachedToWindow()) {
                            LauncherHandlers.populate(
                                entry.host,
                                entry.context,
                                entry.repo,
                                entry.labelColor,
                                entry.onBeforeLeave,
                                entry.iconExecutor,
                                expected
                            )
                        }
                    }
                }
            }
            6 -> {
                val clock: DesktopClock = (firstArg as DesktopClock)
                val textClock: OutlinedTextClock = (secondArg as OutlinedTextClock)
                // A stale clock generation drops the whole step, including the follow-up layout
                // task below.
                if (intArg == clock.generation) {
                    if (intArg == clock.generation) {
                        val host: MainActivity = clock.host
                        if (host.isDesktopShown() && host.isActivityResumed()) {
                            clock.fitDateText()
                        }
                    }
                    // Queues the next layout step on the text clock's own message queue with the
                    // same generation.
                    textClock.post(ClockLayoutTask(intArg, clock, 0))
                }
            }
            7 -> {
                val url: String = (firstArg as String)
                val panel: ReceivePanelController = (secondArg as ReceivePanelController)
                // loadThumbnail runs here, inside this runnable; only the finished result is
                // posted to MainActivity as ActionLambda tag 11 with the url.
                val action: ActionLambda =
                    ActionLambda(
                        panel,
                        AppUtils.loadThumbnail(intArg, url),
                        url,
                        11
                    )
                (panel.host as MainActivity).postAction(action as Runnable)
            }
            8 -> {
                val panel: HubSettingsPanel = firstArg as HubSettingsPanel
                val apply: Ref.ObjectRef<*> = secondArg as Ref.ObjectRef<*>
                // Identity check on the reference's element, so only the most recently registered
                // callback may apply.
                if (panel.pendingCallback === apply.element) {
                    panel.pendingCallback = null
                    // Mode 0 is Context.MODE_PRIVATE; the stored theme_mode defaults to -1, so it
                    // matches no requested mode when unset. Example: intArg 2 with stored 2
                    // applies, with stored 1 nothing applies though pendingCallback is already
                    // cleared.
                    if (panel.activity.getSharedPreferences(
                            "launcher_prefs",
                            0
                        ).getInt("theme_mode", -1) ==
                        intArg
                    ) {
                        panel.applyThemeMode(
                            intArg,
                            true
                        )
                    }
                }
            }
            9 -> {
                val dir: File = secondArg as File
                val adapter: FileImportController = firstArg as FileImportController
                val entries: List<MediaFileEntry>? = runCatching {
                    val files: List<File> = dir.listFiles()
                        ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                        ?: emptyList()
                    buildList<MediaFileEntry> {
                        for (file in files) {
                            if (file.isDirectory) {
                                val name: String = file.name
                                if (!name.isBlank()) {
                                    add(MediaFileEntry(file, false))
                                    continue
                                }
                            }
                            // Media listing also drops empty files, so a zero-byte clip never
                            // reaches the list; results post with tag 6.
                            if (MediaFileUtils.isMediaFile(file) && file.length() > 0L) {
                                add(MediaFileEntry(file, true))
                            }
                        }
                    }
                }.getOrNull()
                adapter.host.postAction(LauncherTask(adapter, intArg, dir, entries, 6))
            }
            10 -> {
                val controller: PipWindowController = firstArg as PipWindowController
                val start: () -> Unit = secondArg as () -> Unit
                // The start lambda runs only while the controller's requestId still equals the one
                // captured when this task was made.
                if (intArg == controller.requestId) {
                    start.invoke()
                }
            }
            11 -> {
                val controller: PipSurfaceController = (firstArg as PipSurfaceController)
                val view: TextureView = (secondArg as TextureView)
                // Refresh needs all three: controller not destroyed, revision unchanged, and the
                // TextureView's surface available.
                if (!controller.destroyed.get()) {
                    if (intArg == controller.revision) {
                        if (view.isAvailable) {
                            controller.refresh()
                        }
                    }
                }
            }
            // Kind 12 re-created a library listener set's flush (shrunk i0.*); nothing constructs it and
            // it stays out of the build (see README).
            13 -> {
                val listener: TrafficLightManager.DisplayListener = firstArg as TrafficLightManager.DisplayListener
                val cached: DeviceInfo = secondArg as DeviceInfo
                // Delivers the cached DeviceInfo only if TrafficLightManager.generation has not
                // moved since it was captured.
                if (intArg == TrafficLightManager.generation) {
                    listener.onInfo(cached)
                }
            }
            14 -> {
                val webView: WebView = firstArg as WebView
                // The script resets min-height and height on body and html, returns the lowest
                // child bottom rounded up plus 2, or the larger of scrollHeight and offsetHeight
                // (at least 1) when body has no children, and 0 when there is no body.
                // SizeCallback receives secondArg and intArg plus one.
                webView.evaluateJavascript(
                    "(function(){\n  var b=document.body, h=document.documentElement;\n  if(!b) return 0;\n  b.style.minHeight='0';\n  b.style.height='auto';\n  h.style.minHeight='0';\n  h.style.height='auto';\n  var bottom=0;\n  var nodes=b.children;\n  if(nodes && nodes.length){\n    for(var i=0;i<nodes.length;i++){\n      var r=nodes[i].getBoundingClientRect();\n      if(r.bottom>bottom) bottom=r.bottom;\n    }\n    return Math.ceil(bottom+2);\n  }\n  return Math.ceil(Math.max(b.scrollHeight||0, b.offsetHeight||0, 1));\n})();",
                    SizeCallback(webView, secondArg as ((Int) -> Unit)?, intArg + 1)
                )
            }
            15 -> {
                val activity: HostActivity = (firstArg as HostActivity)
                val versionCode: Int = intArg
                val info: UpdateInfo = secondArg as UpdateInfo
                // intArg is the version code being installed; if the activity is finishing or
                // destroyed, only the downloading flag is reset.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // When installing is not allowed now, the update is parked in pendingInfo, a
                    // hub listener is registered and the user sees a message; downloading is reset
                    // so a later attempt is not blocked by it.
                    if (!GearboxValues.canStartAppUpdate(versionCode)) {
                        AppUpdateManager.downloading.set(false)
                        AppUpdateManager.pendingInfo = info
                        AppUpdateManager.registerHubListener()
                        UpdateDialogs.showMessage(
                            activity,
                            activity.getString(
                                R.string.update_install_parking_required
                            )
                        )
                    } else {
                        AppUpdateManager.pendingInfo = null
                        // pendingInfo is cleared first so the parked path does not also start this
                        // update, then the install step is posted as UpdateTask tag 2.
                        AppUpdateManager.mainHandler.post(UpdateTask(activity, info, 2))
                    }
                } else {
                    AppUpdateManager.downloading.set(false)
                }
            }
            // Kinds 16-18 re-created library event dispatch (shrunk l1.*, A0/I2/o0/u0.*, q0.*); nothing
            // constructs them and they stay out of the build (see README).
            19 -> {
                val app: Context = firstArg as Context
                val result: AdbCheckResult = secondArg as AdbCheckResult
                // requestCounter is read atomically; an older check result is dropped once a newer
                // check has started.
                if (intArg == DesktopWarmer.requestCounter.get()) {
                    // Locale.ROOT keeps the lowercase ASCII in every locale; for example a result
                    // named OK reports adb-ok.
                    DesktopWarmer.reportStatus(
                        intArg,
                        app,
                        "adb-" + result.name.lowercase(Locale.ROOT)
                    )
                }
            }
            else -> {
                // The else branch serves kind 20 from the Boolean constructor; secondArg may be
                // null and is passed on unchanged.
                val app: Context = firstArg as Context
                if (intArg == ThemeState.requestId) {
                    ThemeState.applyState(
                        app,
                        secondArg as Boolean?
                    )
                }
            }
        }
    }
}
