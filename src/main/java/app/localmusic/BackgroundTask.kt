package app.localmusic

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.apps.DeviceIdentity
import app.apps.HeartbeatManager
import app.apps.LicenseManager
import app.boot.ConfigLoader
import app.boot.LauncherHelper
import app.boot.LanguageManager
import app.launcher.ui.AppDialog
import app.launcher.ui.AppGridDecorator
import app.launcher.ui.BitmapLoader
import app.launcher.ui.CacheCleaner
import app.launcher.ui.CoverArtLoadedTask
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.MusicCoverController
import app.launcher.ui.SubmitRunnable
import app.launcher.ui.ToastHelper
import app.music.AppListAdapter
import app.music.MusicPickerLauncher
import app.savedstate.HostActivity
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeModule
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * One Runnable type serves several jobs, chosen by taskKind. Each constructor fixes the kind and
 * decides which slot holds which argument, and the slots carry different types per kind, so run()
 * must read each slot back with the same type the matching constructor stored.
 */
class BackgroundTask : Runnable {
    val taskKind: Int
    val taskArg: Int
    val firstArg: Any?
    val secondArg: Any?
    val thirdArg: Any?
    val fourthArg: Any?
    val fifthArg: Any?

    constructor(activity: LocalMusicActivity, gen: Int, tab: AppListSnapshot, repaintResult: DelayedUpdate?, cacheKey: String, all: List<*>) {
        // Kind 0 applies a finished library load to LocalMusicActivity. gen and tab let run() drop
        // it if a newer load or tab switch has happened since.
        this.taskKind = 0
        this.firstArg = activity
        this.taskArg = gen
        this.secondArg = tab
        this.thirdArg = repaintResult
        this.fourthArg = cacheKey
        this.fifthArg = all
    }

    constructor(host: GridLayout, context: Context, repo: CacheCleaner, dragHandler: Int, onBeforeLeave: Function0<*>, uninstallExecutor: ExecutorService) {
        this.taskKind = 1
        this.firstArg = host
        this.secondArg = context
        this.thirdArg = repo
        this.taskArg = dragHandler
        this.fourthArg = onBeforeLeave
        this.fifthArg = uninstallExecutor
    }

    constructor(gifFilePath: String, number: Int, controller: DynamicWallpaperController, root: View, wrapper: FrameLayout, backgroundView: ImageView) {
        this.taskKind = 2
        this.fourthArg = gifFilePath
        this.taskArg = number
        this.firstArg = controller
        this.secondArg = root
        this.thirdArg = wrapper
        this.fifthArg = backgroundView
    }

    constructor(panel: HubSettingsPanel, code: String, submitting: AtomicBoolean, railView: View, lp: Int, dialog: DialogInterface) {
        this.taskKind = 3
        this.firstArg = panel
        this.fourthArg = code
        this.secondArg = submitting
        this.thirdArg = railView
        this.taskArg = lp
        this.fifthArg = dialog
    }

    constructor(generation: Int, dialog: AppDialog?, activity: MainActivity, apps: List<*>, adapter: AppListAdapter, host: MusicCoverController) {
        this.taskKind = 4
        this.taskArg = generation
        this.firstArg = dialog
        this.secondArg = activity
        this.thirdArg = adapter
        this.fourthArg = host
        this.fifthArg = apps
    }

    constructor(context: Context, key: String, timeoutMs: Int, isDone: AtomicBoolean, accessToken: (Boolean, String?) -> Unit, onDone: (org.json.JSONObject) -> Unit) {
        // Kind 6 has no branch of its own in run(). It reaches runFetch through the else branch,
        // as would any other unlisted kind.
        this.taskKind = 6
        this.firstArg = context
        this.fourthArg = key
        this.taskArg = timeoutMs
        this.secondArg = isDone
        this.thirdArg = accessToken
        this.fifthArg = onDone
    }

    constructor(probeIndex: Int, permissionKey: AtomicBoolean, completed: (Boolean, String?) -> Unit, tag: kotlin.jvm.internal.Ref.BooleanRef, status: kotlin.jvm.internal.Ref.ObjectRef<String?>, context: Context) {
        this.taskKind = 5
        this.taskArg = probeIndex
        this.firstArg = permissionKey
        this.secondArg = completed
        this.thirdArg = tag
        this.fourthArg = status
        this.fifthArg = context
    }

    override fun run() {
        when (this.taskKind) {
            0 -> {
                val activity = this.firstArg as LocalMusicActivity
                val gen = this.taskArg
                val tab = this.secondArg as AppListSnapshot
                val repaintResult = this.thirdArg as DelayedUpdate?
                val cacheKey = this.fourthArg as String
                val all = this.fifthArg as List<*>
                // Drop stale results: activity gone, not started, or a newer load/tab took over.
                if (activity.isFinishing || activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || gen != activity.loadGeneration || activity.currentTab != tab) return
                if (repaintResult != null) {
                    activity.artists = repaintResult.artists
                    activity.albums = repaintResult.albums
                    activity.folders = repaintResult.folders
                    activity.folderTitles = repaintResult.folderTitles
                    activity.shownCacheKey = cacheKey
                    // With a group open, the loaded data and cache key are still stored, but the
                    // visible rows and label are left untouched.
                    if (activity.openedGroup != null) return
                    activity.listAdapter?.setRows(repaintResult.rows)
                    // The label is chosen in this order: scanning in progress, then nothing at all
                    // with no permission, then nothing at all, then an empty filtered view, and
                    // otherwise the row count.
                    activity.findViewById<TextView>(2131297960)?.text = when {
                        ConnectionHub.scanning.get() -> activity.getString(2131821124)
                        repaintResult.rows.isEmpty() && all.isEmpty() && !ConnectionHub.hasPermission(activity) -> activity.getString(2131821104)
                        repaintResult.rows.isEmpty() && all.isEmpty() -> activity.getString(2131821074)
                        repaintResult.rows.isEmpty() -> activity.getString(2131821052)
                        else -> activity.countLabel(tab, repaintResult.rows.size)
                    }
                    activity.refreshViews()
                } else {
                    // Unlike the non-null path, an open group here means nothing is cleared at
                    // all.
                    if (activity.openedGroup != null) return
                    activity.shownCacheKey = ""
                    // One shared empty list is assigned to all four fields and to the adapter.
                    val emptyRows = emptyList<Nothing>()
                    activity.artists = emptyRows
                    activity.albums = emptyRows
                    activity.folders = emptyRows
                    activity.folderTitles = emptyRows
                    activity.listAdapter?.setRows(emptyRows)
                    activity.findViewById<TextView>(2131297960)?.text = activity.getString(2131821052)
                    activity.selectionLabel = ""
                    activity.refreshViews()
                }
            }
            1 -> {
                val host = this.firstArg as GridLayout
                val context = this.secondArg as Context
                val repo = this.thirdArg as CacheCleaner
                val gen = this.taskArg
                val onBeforeLeave = this.fourthArg as Function0<*>
                // A grid already detached from its window is not repopulated.
                if (host.isAttachedToWindow) {
                    AppGridDecorator.populate(host, context, repo, gen, onBeforeLeave, this.fifthArg as ExecutorService, false)
                }
            }
            2 -> {
                val controller = this.firstArg as DynamicWallpaperController
                val root = this.secondArg as View
                val wrapper = this.thirdArg as FrameLayout
                val backgroundView = this.fifthArg as ImageView
                val number = this.taskArg
                val gifFilePath = this.fourthArg as String
                // The bitmap is loaded inside run(). Only the view update is posted to the UI
                // thread, through CoverArtLoadedTask.
                controller.activity.runOnUi(CoverArtLoadedTask(controller, root, wrapper, backgroundView, BitmapLoader.load(number, gifFilePath)))
            }
            3 -> {
                val panel = this.firstArg as HubSettingsPanel
                val code = this.fourthArg as String
                val submitting = this.secondArg as AtomicBoolean
                val railView = this.thirdArg as View
                val mainActivity = panel.activity
                val appContext = mainActivity.applicationContext
                val normalizedCode = HeartbeatManager.normalizeActivationCode(code)
                // Cheap checks come first: an empty code, being offline, a missing device id or a
                // request that cannot be built each end with (false, message) before any network
                // call.
                val result = if (normalizedCode.isEmpty()) {
                    Pair(false, appContext.getString(2131822051))
                } else if (!HeartbeatManager.isOnline(appContext)) {
                    Pair(false, appContext.getString(2131822055))
                } else {
                    val identity = ConfigLoader.load(appContext)
                    if (DeviceIdentity.deviceId(appContext).isNullOrBlank()) {
                        Pair(false, appContext.getString(2131821251))
                    } else {
                        val body: JSONObject? = DeviceIdentity.buildSignedRequest(appContext)
                        if (body == null) {
                            Pair(false, appContext.getString(2131822085))
                        } else {
                            DeviceIdentity.putVehicleInfo(body, true, null, identity)
                            body.put("code", normalizedCode)
                            // The counter goes up just before the post. endRequest runs in
                            // finally, so every increment is matched even when post throws.
                            HeartbeatManager.inFlightRequests.incrementAndGet()
                            var success = false
                            try {
                                val response = DeviceIdentity.postJson(LicenseManager.serverUrl(), body)
                                if (response == null || response.isBlank()) {
                                    Pair(false, appContext.getString(2131822085))
                                } else {
                                    // Any exception while parsing or handling the response, such
                                    // as malformed JSON, becomes the generic failure message
                                    // instead of escaping.
                                    val outcome = runCatching {
                                        val json = JSONObject(response)
                                        val ok = json.optBoolean("ok", false)
                                        var message = json.optString("message").trim()
                                        // The message falls back from "message" to "error"
                                        // (failures only) to a built-in string.
                                        if (message.isBlank()) {
                                            if (ok) {
                                                message = appContext.getString(2131822059)
                                            } else {
                                                message = json.optString("error")
                                                if (message.isBlank()) {
                                                    message = appContext.getString(2131822052)
                                                }
                                            }
                                        }
                                        if (!ok) {
                                            val error = json.optString("error").trim()
                                            // The error value that resets the license is stored XOR-encoded.
                                            val encoded = LicenseManager.encodedError
                                            val key = LicenseManager.encodingKey
                                            // Nineteen bytes are decoded with an eight-byte key
                                            // that repeats. Byte i uses key[i % 8], so byte 10
                                            // uses key[2].
                                            val decoded = ByteArray(19)
                                            for (i in 0 until 19) {
                                                decoded[i] = (encoded[i].toInt() xor key[i % 8].toInt()).toByte()
                                            }
                                            if (error == String(decoded, Charsets.UTF_8)) {
                                                LicenseManager.resetLicense()
                                                // After a reset the message is empty rather than the
                                                // server's text.
                                                Pair(false, "")
                                            } else {
                                                Pair(false, message)
                                            }
                                        } else {
                                            success = true
                                            HeartbeatManager.markActivated(appContext)
                                            val membership = json.optJSONObject("membership")
                                            // The member number is the first value that survives
                                            // normalizeMemberNo, checked in this order: top-level
                                            // "memberNo", then membership "member_no", then
                                            // membership "memberNo". It may end up null.
                                            val memberNo = HeartbeatManager.normalizeMemberNo(json.optString("memberNo"))
                                                ?: HeartbeatManager.normalizeMemberNo(membership?.optString("member_no"))
                                                ?: HeartbeatManager.normalizeMemberNo(membership?.optString("memberNo"))
                                            val prefs = LanguageManager.defaultInstance.getPrefs(appContext)
                                            // Prefs are migrated before the toggles are read, so
                                            // the reads see migrated keys.
                                            DeviceIdentity.migrate(prefs)
                                            val primaryKey = DeviceIdentity.membershipEnabledKey()
                                            // The two toggles default to on and the two opt-ins
                                            // default to off when unset.
                                            val primary = prefs.getBoolean(primaryKey, true)
                                            val secondary = prefs.getBoolean(DeviceIdentity.activationCodeEnabledKey(), true)
                                            val firstOptIn = prefs.getBoolean(DeviceIdentity.scanPayEnabledKey(), false)
                                            val secondOptIn = prefs.getBoolean(DeviceIdentity.autoTrialEnabledKey(), false)
                                            // A valid membership object is applied directly.
                                            // Otherwise only the member number is saved and status
                                            // is refreshed.
                                            if (membership != null && HeartbeatManager.isMembershipValid(membership)) {
                                                HeartbeatManager.applyMembership(appContext, membership, memberNo, primary, secondary, firstOptIn, secondOptIn)
                                            } else {
                                                HeartbeatManager.saveTrialStart(appContext, memberNo)
                                                // A failed status refresh does not fail the submission.
                                                runCatching { HeartbeatManager.sendHeartbeat(appContext, true, null) }
                                            }
                                            // A successful response always reports success, but
                                            // shows a different message when the license is still
                                            // not activated afterwards.
                                            if (LicenseManager.isActivated(appContext)) {
                                                Pair(true, if (message.isBlank()) appContext.getString(2131822059) else message)
                                            } else {
                                                Pair(true, appContext.getString(2131822058))
                                            }
                                        }
                                    }
                                    if (outcome.exceptionOrNull() != null) {
                                        Pair(false, appContext.getString(2131822052))
                                    } else {
                                        outcome.getOrThrow()
                                    }
                                }
                            } finally {
                                HeartbeatManager.endRequest(!success)
                            }
                        }
                    }
                }
                val lp = this.taskArg
                val dialog = this.fifthArg as DialogInterface
                // Every path that returns normally hands its (ok, message) pair, the submitting
                // flag and the dialog to SubmitRunnable on the UI thread.
                mainActivity.runOnUiThread(SubmitRunnable(submitting, panel, result.second, result.first, railView, lp, dialog))
            }
            4 -> {
                val activity = this.secondArg as HostActivity
                val host = this.fourthArg as MusicCoverController
                @Suppress("UNCHECKED_CAST")
                val apps = this.fifthArg as List<android.content.pm.ResolveInfo>
                val adapter = this.thirdArg as AppListAdapter
                // The result is dropped if a newer picker generation started, if a different
                // dialog instance is current (compared by reference) or if the activity is going
                // away.
                if (this.taskArg != MusicPickerLauncher.currentGeneration || MusicPickerLauncher.currentHost !== this.firstArg as AppDialog? || activity.isFinishing || activity.isDestroyed) return
                // An empty app list shows a toast and closes the dialog instead of showing an
                // empty list.
                if (apps.isEmpty()) {
                    ToastHelper.show(activity, false, 2131821316)
                    (this.firstArg as AppDialog?)?.dismiss()
                } else {
                    // The text color is set before notifyDataSetChanged, so rows rebound by it use
                    // the current theme color.
                    adapter.textColor = LauncherHelper.getThemeTextColor(host.host)
                    adapter.apps = apps
                    adapter.notifyDataSetChanged()
                    MusicPickerLauncher.currentHost?.setSubtitle(MusicPickerLauncher.buildSubtitle(host))
                }
            }
            // Kind 5 forwards its stored values unchanged to reportFetchResult.
            5 -> BatteryProbeModule.reportFetchResult(this.taskArg, this.firstArg as AtomicBoolean, this.secondArg as (Boolean, String?) -> Unit, (this.thirdArg as kotlin.jvm.internal.Ref.BooleanRef).element, (this.fourthArg as kotlin.jvm.internal.Ref.ObjectRef<String?>).element, this.fifthArg as Context)
            else -> BatteryProbeModule.runFetch(this.firstArg as Context, this.fourthArg as String, this.taskArg, this.secondArg as AtomicBoolean, this.thirdArg as (Boolean, String?) -> Unit, this.fifthArg as (org.json.JSONObject) -> Unit)
        }
    }
}
