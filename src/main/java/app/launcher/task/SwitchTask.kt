/*
 * Runs one of many small launcher actions, chosen by an integer kind, as a zero-argument function
 * that callers can post to a handler or executor. The actions cover dock and sound labels,
 * equalizer presets, music resume and picking, battery and trunk panels, wallpaper counts and the
 * membership trial request. Each instance stores a target, a kind and an argument. invoke casts
 * the target and argument to the types that kind expects, so a mismatched pair fails with
 * ClassCastException only when the task runs. Several kinds only forward work by posting another
 * SwitchTask, LyricsLineBinder or PanelLoadTask to the main thread or the primary background
 * executor.
 */
package app.launcher.task

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.apps.DeviceIdentity
import app.apps.LicenseManager
import app.apps.MembershipStore
import app.boot.ClientConfig
import app.callback.ValueProvider
import app.dock.pip.EqualizerEngine
import app.dock.pip.EqualizerPanel
import app.dock.pip.MorePreset
import app.boot.AppListOverlay
import app.boot.BootPhase
import app.boot.LauncherHelper
import app.fileimport.LauncherBiFunction
import app.cynetor.CyneTorPanel
import app.launcher.ui.AppListAdapter2
import app.launcher.ui.AppUtils
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DeskPanelController
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.HubSettingsPanel
import app.launcher.ui.JourneyStatsPanel
import app.launcher.ui.MusicCoverController
import app.launcher.ui.NavBarStyler
import app.launcher.ui.PanelLoadTask
import app.launcher.ui.SocPanel
import app.launcher.ui.ToastHelper
import app.launcher.ui.TrunkPanelController
import app.launcher.ui.ViewToggleController
import app.launcher.ui.WallpaperUploadTask
import app.localmusic.AppDatabase
import app.localmusic.LocalMusicState
import app.localmusic.LocalMusicTrack
import app.localmusic.MusicLibraryStore
import app.music.AppListAdapter
import app.music.DismissCallback
import app.music.DisplayTarget
import app.music.ListenerNotifyTask
import app.music.MusicListener
import app.music.MusicLoadTask
import app.music.MusicPickerLauncher
import app.music.MusicPlaybackHub
import app.tasks.ui.LyricsLineBinder
import app.widget.ToggleSwitch
import app.weather.DesktopWeatherSnapshot

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.journey.JourneyStatsSnapshot
import com.fenvevia.qiangu.launcher.setting.SocSettings
import com.fenvevia.qiangu.launcher.setting.SocValues

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Multi-purpose callback: [kind] selects the action that runs on [target] with [argument].
 */
class SwitchTask(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?
) : () -> Any? {

    /**
     * The view is discarded; the panel becomes the target and the caller's kind picks the action.
     */
    constructor(panel: SocPanel?, view: View?, argument: Any?, kind: Int) : this(panel, kind, argument)

    /**
     * Always builds kind 26, with the ActivityInfo as target and the PackageManager as argument;
     * the first parameter is ignored.
     */
    constructor(iconLoader: Any?, info: ActivityInfo?, manager: PackageManager?) : this(info, 26, manager)

    /**
     * The flag becomes the argument and the view is dropped, matching kinds such as 17 and 19 that
     * read a nullable Boolean.
     */
    constructor(target: Any?, flag: Boolean?, view: View?, kind: Int) : this(target, kind, flag)

    /**
     * Returns the value produced by kinds 8, 10 and 26, and Unit for every other kind.
     */
    override fun invoke(): Any? {
        // Any kind without its own branch, including 21, 24 and anything above 28, falls to the
        // else branch, which casts the target to DisplayTarget.
        when (kind) {
            0 -> (target as DockCardController).updateTitle(argument as View)
            1 -> {
                val card = target as DockCardController
                bindStorageLabels(argument as LinearLayout, card.host, card.activeSlot)
            }
            // The target function may be null and is skipped, but the argument must be a non-null
            // function; the target runs first.
            2 -> {
                (target as Function0<*>?)?.invoke()
                (argument as Function0<*>).invoke()
            }
            3 -> {
                val panel = target as CyneTorPanel
                refreshDoorFoldLabel(argument as View, panel.host, panel.currentFile)
            }
            4 -> {
                val panel = target as CyneTorPanel
                bindStorageLabels(argument as LinearLayout, panel.host, panel.currentFile)
            }
            // The switch and the engine are enabled before the band, knob and preset views
            // refresh, so those views read the enabled state.
            5 -> {
                val p = target as EqualizerPanel
                p.setSwitchChecked(argument as ToggleSwitch, true)
                EqualizerEngine.setEnabled(p.activity, true)
                p.refreshBands()
                p.refreshKnob()
                p.updatePresetButtons()
                p.updatePresetLabel()
            }
            // The levels are saved before refreshKnob so the knob reflects the new preset.
            6 -> {
                val p = target as EqualizerPanel
                val preset = argument as MorePreset
                EqualizerEngine.saveUserLevels(p.activity, preset.levels)
                p.saveRowPreset(preset.key)
                p.refreshKnob()
                p.updatePresetButtons()
                p.updatePresetLabel()
            }
            // Loads a named custom curve, rewrites the active band settings from it and then
            // refreshes the preset views even when no curve was found.
            7 -> {
                val p = target as EqualizerPanel
                val context: Context = p.activity
                val name = argument as String
                val saved = context.applicationContext.getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
                    .getString("custom_bands_$name", null)
                if (saved != null) {
                    // The band count alone picks the conversion; for example, a string with 12
                    // entries gives null and leaves the settings untouched.
                    val parts = saved.split(',')
                    // stored custom curves may have 10, 15 or 31 bands
                    val levels: IntArray? = when (parts.size) {
                        10 -> EqualizerEngine.mapLevelsToBands(parts, EqualizerEngine.presetStyle1)
                        15 -> EqualizerEngine.mapLevelsToBands(parts, EqualizerEngine.presetStyle2)
                        // Entries that do not parse as integers become 0.
                        31 -> IntArray(31) { parts[it].toIntOrNull() ?: 0 }
                        else -> null
                    }
                    if (levels != null) {
                        // Each band is clamped to the engine's range; if that range were
                        // -1500..1500, a stored 2000 would be written as 1500.
                        val mr = EqualizerEngine.getBandLevelRange()
                        val minLevel = (mr.first as Number).toShort()
                        val maxLevel = (mr.second as Number).toShort()
                        val sp = context.applicationContext.getSharedPreferences("equalizer_trial", Context.MODE_PRIVATE)
                        // Writing sound_style 0 together with active_custom marks the custom curve
                        // as the current selection.
                        val e = sp.edit().putInt("sound_style", 0).putString("active_custom", name)
                        // The loop reads 31 entries, so the mapped array must hold at least 31
                        // levels.
                        for (i in 0 until 31) e.putInt("band_$i", levels[i].toShort().coerceIn(minLevel, maxLevel).toInt())
                        // The curve is stored back in its mapped 31-band form, so a 10- or 15-band
                        // entry is converted for later loads.
                        e.putString("custom_bands_$name", levels.joinToString(","))
                        // A per-curve bass value is copied only if one was saved, limited to
                        // 0..1000.
                        if (sp.contains("custom_bass_$name")) e.putInt("bass_strength", sp.getInt("custom_bass_$name", 0).coerceIn(0, 1000))
                        e.apply()
                        // A disabled engine is turned on; an enabled one only has the new levels
                        // pushed.
                        if (!EqualizerEngine.isEnabled(context)) EqualizerEngine.setEnabled(context, true) else EqualizerEngine.applyLevels(context)
                    }
                }
                // Clearing the row preset runs on every path, so no fixed preset row stays
                // selected after a custom curve is picked.
                p.saveRowPreset(null)
                p.updatePresetButtons()
                p.updatePresetLabel()
            }
            8 -> return requestTrial(target as Context)
            // Clears the saved resume point and its queue only when that point belongs to the
            // track passed as argument.
            9 -> {
                val context = target as Context
                MusicLibraryStore.ensureReady(context)
                val db = AppDatabase.open(context)
                val resume = MusicLibraryStore.loadResume(db)
                if (resume != null && LocalMusicState.matches(argument as LocalMusicTrack, resume.trackKey)) {
                    // Row id 1 holds the single resume record; the queue table is emptied
                    // completely.
                    db.delete("resume", "id=1", null)
                    db.delete("resume_queue", null, null)
                }
            }
            10 -> {
                val loader = target as AppListAdapter2
                return AppUtils.loadResolveInfo(loader.uiContext, argument as ResolveInfo)
            }
            11 -> AppListOverlay.onKeySelected(argument as String)
            // Does nothing unless the host is ready, then checks each sub-panel separately, so a
            // detached panel is skipped without blocking the rest.
            12 -> {
                val h = target as SwitchTaskHost
                if (h.isReady()) {
                    val socPanel = h.socPanel
                    val panelRoot = argument as View
                    // Posts kind 15 to the main thread, which in turn hands a binder to the
                    // background executor.
                    if (socPanel.attached) MainThread.post(SwitchTask(socPanel, 15, panelRoot))
                    val journeyPanel = h.journeyPanel
                    if (journeyPanel.visible && journeyPanel.active) MainThread.post { journeyPanel.renderStats(journeyPanel.stats) }
                    // The four cards refresh directly on the calling thread, unlike the panels
                    // around them.
                    h.primaryCard.refreshPanel(panelRoot)
                    h.secondaryCard.refreshPanel(panelRoot)
                    h.tertiaryCard.refreshPanel(panelRoot)
                    h.extraCard.refreshPanel(panelRoot)
                    val loaded = h.loadPanel
                    if (loaded.enabled && loaded.attached) MainThread.post(SwitchTask(loaded, 20, panelRoot))
                    val lyrics = h.lyricsPanel
                    if (lyrics.enabled && lyrics.attached) BackgroundExecutors.primaryExecutor.execute(LyricsLineBinder(lyrics, 21, panelRoot))
                    val queue = h.queuePanel
                    if (queue.enabled && queue.attached) BackgroundExecutors.primaryExecutor.execute(LyricsLineBinder(queue, 20, panelRoot))
                }
            }
            // Snapshots arriving after the panel is inactive are ignored.
            13 -> {
                val p = target as JourneyStatsPanel
                if (p.active) p.onSnapshot(argument as JourneyStatsSnapshot)
            }
            // Applies the given settings, which may be null, and shows the content only if the
            // panel ends up with current settings.
            14 -> {
                val m = target as SocPanel
                if (m.attached) {
                    SocPanel.applyMode(m, argument as SocSettings?)
                    m.showContent(m.current != null)
                }
            }
            15 -> BackgroundExecutors.primaryExecutor.execute(LyricsLineBinder(target as SocPanel, 23, argument as View))
            // Builds settings from a partial JSON update, falling back to the panel's current
            // values for absent fields.
            16 -> {
                val m = target as SocPanel
                if (m.attached) {
                    val j = argument as JSONObject
                    val settings: SocSettings? = run {
                        // For example, {"mode":2} with a current target of 70 gives
                        // SocSettings(normalizeMode(2), 70), while {} with no current settings
                        // gives null.
                        val mode = if (j.has("mode")) {
                            SocValues.normalizeMode(j.optInt("mode", 1))
                        } else {
                            m.current?.mode ?: return@run null
                        }
                        val socTarget = if (j.has("target")) {
                            val raw = j.optInt("target", Int.MIN_VALUE)
                            if (!SocValues.isValidTarget(raw)) {
                                // an invalid target is reported only once and leaves the display unchanged
                                if (!SocPanel.warnedInvalidTarget) SocPanel.warnedInvalidTarget = true
                                return@run null
                            }
                            raw
                        } else {
                            // A target absent from the JSON and from the current settings defaults
                            // to 50.
                            m.current?.target ?: 50
                        }
                        SocSettings(mode, socTarget)
                    }
                    // A null result from the block is still passed to applyMode, so an invalid or
                    // incomplete update reaches the panel as null.
                    SocPanel.applyMode(m, settings)
                    m.showContent(m.current != null)
                }
            }
            // Runs only while the controller is listening.
            17 -> {
                val t = target as ViewToggleController
                if (t.listening) {
                    // A null argument leaves the stored state untouched, but updateViews still runs
                    // with null.
                    val open = argument as Boolean?
                    if (open != null) t.lastState = open
                    t.updateViews(open)
                    // The control is enabled only once some state is known and no operation is
                    // busy.
                    t.setEnabledState(t.lastState != null && !t.busy)
                }
            }
            18 -> BackgroundExecutors.primaryExecutor.execute(LyricsLineBinder(target as ViewToggleController, 24, argument as View))
            // Same pattern as kind 17: a null argument keeps the stored state but is still
            // applied, and content is shown once any state is known.
            19 -> {
                val pt = target as TrunkPanelController
                if (pt.attached) {
                    val open = argument as Boolean?
                    if (open != null) pt.state = open
                    pt.applyState(open)
                    pt.showContent(pt.state != null)
                }
            }
            20 -> BackgroundExecutors.primaryExecutor.execute(PanelLoadTask(target as TrunkPanelController, argument as View, 2))
            // Kind 21 is left out: nothing constructs it and WallpaperController.finishImport and the
            // app.launcher.ui.ImportResult it reads are built nowhere.
            22 -> {
                val ctrl = target as DynamicWallpaperController
                // The view provider may return null, in which case the count labels are not
                // touched.
                val adp = ctrl.viewProvider.invoke() as View?
                if (adp != null) ctrl.updateCountLabels(adp, argument as Pair<Int, Int>?)
            }
            23 -> (target as NavBarStyler).bindWeather(argument as DesktopWeatherSnapshot)
            // Kind 24 is left out: nothing constructs it and MainActivity.hubController exists nowhere.
            25 -> {
                // Sets a status label from the boot phase, and does nothing if the root view or
                // the label is missing.
                val ctrl = target as DeskPanelController
                val root = ctrl.rootView
                if (root != null) {
                    // The label and the texts below are looked up by raw resource ids.
                    val label = ctrl.findText(root, 2131297587)
                    if (label != null) {
                        // Maps each BootPhase by ordinal. Adding or reordering entries changes
                        // this mapping, and an unmapped ordinal throws.
                        val text = when ((argument as BootPhase).ordinal) {
                            0 -> 2131821437
                            1 -> 2131821436
                            2 -> 2131821435
                            3 -> 2131821438
                            else -> throw NoWhenBranchMatchedException()
                        }
                        label.setText(text)
                    }
                }
            }
            // Loads the activity icon; any exception from loadIcon yields null instead of
            // propagating.
            26 -> {
                val info = target as ActivityInfo
                val manager = argument as PackageManager
                return runCatching { info.loadIcon(manager) }.getOrNull()
            }
            // Clears the timeout task only if the stored one is still the same instance the caller
            // captured, so a newer task scheduled meanwhile is kept.
            27 -> {
                val s = target as CyneTorSound
                if (s.timeoutTask === (argument as kotlin.jvm.internal.Ref.ObjectRef<*>).element) s.timeoutTask = null
            }
            // Replaces any open music picker with a new dialog, falling back to another picker
            // route if the dialog cannot be shown.
            28 -> {
                val activity = target as androidx.appcompat.app.AppCompatActivity
                val provider = argument as MusicCoverController
                // The previous dialog and adapter are released first, so only one picker is
                // tracked at a time.
                MusicPickerLauncher.currentHost?.dismiss()
                MusicPickerLauncher.currentHost = null
                MusicPickerLauncher.currentAdapter = null
                try {
                    // The list height comes from the helper with 420, 0.55 and 240 as inputs.
                    val height = AppUtils.dialogHeight(activity, 420, 0.55f, 240)
                    val list = RecyclerView(activity, null)
                    list.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    list.layoutManager = LinearLayoutManager(activity)
                    list.setHasFixedSize(true)
                    // Item animation is turned off.
                    list.itemAnimator = null
                    list.overScrollMode = View.OVER_SCROLL_NEVER
                    // The adapter starts empty; MusicLoadTask fills it after the dialog is shown.
                    val adapter = AppListAdapter(provider, emptyList(), LauncherHelper.getThemeTextColor(provider.host), LauncherBiFunction(6, provider))
                    MusicPickerLauncher.currentAdapter = adapter
                    list.adapter = adapter
                    val title = MusicPickerLauncher.titleFor(provider)
                    val button = activity.getString(2131822689)
                    val dialog = AppUtils.showDialog(activity, title, list, button)
                    // A null dialog is handled like an exception: shared picker state is cleared
                    // and the fallback opens with the application context.
                    if (dialog == null) {
                        MusicPickerLauncher.currentAdapter = null
                        MusicPickerLauncher.activityRef = WeakReference(null)
                        MusicPickerLauncher.openFallback(activity.applicationContext)
                    } else {
                        MusicPickerLauncher.currentHost = dialog
                        dialog.onDismiss = DismissCallback(dialog, 0)
                        // Each opened dialog increments the shared generation, and the new number
                        // is passed to its load task.
                        val generation = ++MusicPickerLauncher.currentGeneration
                        // The cast to MainActivity sits inside the try, so a different activity
                        // type also ends in the fallback.
                        MusicPickerLauncher.mainHandler.post(MusicLoadTask(generation, dialog, activity as MainActivity, provider, adapter))
                    }
                } catch (e: Throwable) {
                    MusicPickerLauncher.currentAdapter = null
                    MusicPickerLauncher.activityRef = WeakReference(null)
                    MusicPickerLauncher.openFallback(activity.applicationContext)
                }
            }
            else -> {
                // Notifies the listener with the current playback state only if a state exists and
                // the target is the hub's current display.
                val st = MusicPlaybackHub.currentState
                if (st != null && MusicPlaybackHub.isCurrent(target as DisplayTarget)) {
                    MusicPlaybackHub.mainHandler.post(ListenerNotifyTask(argument as MusicListener, st, 1))
                }
            }
        }
        return Unit
    }

    /**
     * Children without a File tag or without the label view are skipped; other labels get one text
     * when the file is the slot's imported file and another text otherwise, including when the
     * slot is null.
     */
    private fun bindStorageLabels(container: LinearLayout, context: Context, slot: GearState?) {
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            val file = child.tag as? File ?: continue
            val label = child.findViewById<TextView>(2131296412) ?: continue
            label.setText(if (slot != null && CustomSounds.isImportedFrom(context, slot, file)) 2131821681 else 2131821679)
        }
    }

    /**
     * Only the view with that id changes; if it is absent nothing happens.
     */
    private fun refreshDoorFoldLabel(view: View, context: Context, slot: GearState?) {
        // The built-in sound is in use while the slot holds no imported file.
        view.findViewById<TextView>(2131296430)?.setText(if (slot == null || !CustomSounds.hasCustomSound(context, slot)) 2131821681 else 2131821680)
    }

    /**
     * Returns a flag with a message; the flag is true only for a successful response with
     * membership data whose trial is now expired.
     */
    private fun requestTrial(c: Context): Pair<Boolean, String> {
        // If no signed request can be built, the method returns the failure text without any
        // network call.
        val request = DeviceIdentity.buildSignedRequest(c) ?: return Pair(false, c.getString(2131822085))
        // The task's argument must be a ClientConfig for this kind.
        DeviceIdentity.putVehicleInfo(request, true, null, argument as ClientConfig)
        // the endpoint is stored XOR-masked; the 8-byte mask is itself split into two halves
        val headMask = ByteArray(8) { (LicenseManager.keyRight[it].toInt() xor LicenseManager.keyLeft[it].toInt()).toByte() }
        // Each encoded byte is XORed with the mask byte at its index mod 8; 27 head bytes and 14
        // tail bytes are decoded this way.
        val head = ByteArray(27) { (LicenseManager.encodedUrlHead[it].toInt() xor headMask[it % 8].toInt()).toByte() }
        val tailMask = ByteArray(8) { (LicenseManager.keyLeft[it].toInt() xor LicenseManager.keyRight[it].toInt()).toByte() }
        val tail = ByteArray(14) { (LicenseManager.encodedUrlTail[it].toInt() xor tailMask[it % 8].toInt()).toByte() }
        // Both halves are decoded as UTF-8 and joined into the request address.
        val url = String(head, Charsets.UTF_8) + String(tail, Charsets.UTF_8)
        val response = DeviceIdentity.postJson(url, request)
        // A missing or blank response counts as a failure with the same text as a missing request.
        if (response == null || response.isBlank()) return Pair(false, c.getString(2131822085))
        return runCatching {
            val json = JSONObject(response)
            val ok = json.optBoolean("ok", false)
            if (!ok) {
                val error = json.optString("error").trim()
                val errorKey = LicenseManager.errorKey
                val encoded = LicenseManager.encodedErrorCode
                // The expected error code is decoded the same way, 19 bytes against an 8-byte key.
                val code = ByteArray(19) { (encoded[it].toInt() xor errorKey[it % 8].toInt()).toByte() }
                if (error.equals(String(code, Charsets.UTF_8), ignoreCase = true)) {
                    // On a match the app goes through exitOnTamper, and an empty message is
                    // returned if that call returns.
                    LicenseManager.exitOnTamper()
                    return@runCatching Pair(false, "")
                }
            }
            var message = json.optString("message").trim()
            // A blank server message is replaced by a default chosen by the ok flag.
            if (message.isBlank()) message = if (ok) c.getString(2131821252) else c.getString(2131821247)
            val membershipObj = json.optJSONObject("membership")
            val trialDays = json.optInt("trialDays", 0)
            // The trial length is stored only for values from 1 to 30; 0 or 45 leave the stored
            // value unchanged.
            if (trialDays in 1..30) MembershipStore.setTrialDays(c, trialDays)
            if (ok && membershipObj != null) {
                // Both snake_case and camelCase keys are accepted, and either one being true
                // counts.
                val used = membershipObj.optBoolean("trial_used", false) || membershipObj.optBoolean("trialUsed", false)
                val active = membershipObj.optBoolean("trial_active", false) || membershipObj.optBoolean("trialActive", false)
                var expire = membershipObj.optString("trial_expires_at")
                if (expire.isBlank()) expire = membershipObj.optString("trialExpiresAt")
                val expireAt = expire.trim()
                // An empty expiry or the literal text "null" is saved as no expiry.
                MembershipStore.saveMembershipResult(c, used, active, if (expireAt.isNotEmpty() && expireAt != "null") expireAt else null, true)
                EqualizerEngine.resetIfDisabled(c)
                // Expiry is checked after the new result is saved, so it reflects the server's
                // answer.
                val expired = ok && MembershipStore.isTrialExpired(c)
                // A pending trial flag is cleared once the trial has expired or can no longer be
                // started.
                if (expired || !MembershipStore.canStartTrial(c)) MembershipStore.clearTrialPending(c)
                if (expired) {
                    if (message.isBlank()) message = c.getString(2131821252)
                } else if (message.isBlank()) {
                    message = c.getString(2131821247)
                }
                Pair(expired, message)
            } else if (!ok && membershipObj != null) {
                val consumed = membershipObj.optBoolean("trial_used", false) || membershipObj.optBoolean("trialUsed", false)
                if (consumed) MembershipStore.saveMembershipResult(c, true, false, null, true)
                Pair(false, message)
            } else if (ok) {
                Pair(false, c.getString(2131821248))
            } else {
                Pair(false, message)
            }
        }.getOrElse { e ->
            Log.w("MemberTrial", "trial parse fail", e)
            // Any parse error is logged and reported with the generic failure text.
            Pair(false, c.getString(2131821247))
        }
    }
}
