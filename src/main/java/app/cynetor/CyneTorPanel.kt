package app.cynetor

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.callback.ResultCallback
import app.callback.ValueProvider
import app.fileimport.JourneyUiCallback
import app.launcher.task.BackgroundTask
import app.launcher.task.CustomSounds
import app.launcher.task.DispatchTask
import app.launcher.task.FileBrowser
import app.launcher.task.GearState
import app.launcher.task.CyneTorSound as SoundPreview
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import java.io.File
import app.widget.ToggleSwitch

/**
 * Door-open warning page inside the settings panel: a main page with the warning switches and
 * the per-door rows, an events page listing the states of one door, and a files page for one
 * door/state sound slot.
 *
 * File-list scan results are accepted only while [eventRequestId] still matches; it is bumped
 * whenever the events, files or main page is shown.
 */
class CyneTorPanel(
    val host: MainActivity,
    val wallpaper: () -> Any?,
    rootProvider: ValueProvider,
    onShow: ResultCallback,
    onUpdate: ResultCallback
) {
    val rootProvider: () -> Any? = rootProvider
    val onShow: (View) -> Unit = { view -> onShow(view) }
    val onUpdate: (View) -> Unit = { view -> onUpdate(view) }

    var currentFile: GearState? = null
    var door = DoorPosition.DEFAULT
    var state = DoorMotion.STILL
    var screen = CyneTorScreen.MAIN // 0 main, 1 events, 2 files
    var requestId = 0      // File operation request ID; accept only the current request and reject stale callbacks
    var eventRequestId = 0 // File-list scan request ID; results of older scans are dropped
    var loadingFiles = false
    var busy = false
    var lastDoor: DoorPosition? = null
    var lastFile: GearState? = null
    var loadTask: FileBrowser? = null
    var syncingCyneTor = false
    var syncingCyneTorSound = false
    var syncingStillSound = false
    var syncingTrunkWarn = false // guards the row-switch listeners while the switches are rewritten

    /** Page title: fixed on the main page, the door on the events page, the state on the files page. */
    fun updateTitle(view: View) {
        // Skip the update while the door-warning panel is hidden.
        if (!isPanelVisible(view)) {
            return
        }
        val title = view.findViewById<TextView>(R.id.cyneTorTitle) ?: return
        title.text = when (screen) {
            CyneTorScreen.MAIN -> host.getString(R.string.settings_door_warn_title)
            CyneTorScreen.EVENTS -> host.getString(door.labelRes)
            CyneTorScreen.FILES -> host.getString(state.labelRes)
        }
        view.findViewById<TextView>(R.id.cyneTorSubtitle)?.visibility = View.GONE
    }

    /**
     * Describes the sound used for [targetDoor] in [targetState]: the slot's own custom file,
     * the default door's file, the legacy door-warning file, or the built-in sound.
     */
    fun statusText(targetDoor: DoorPosition, targetState: DoorMotion): String {
        // A disabled still sound overrides any custom file for that state.
        if (targetState == DoorMotion.STILL && !DoorWarningController.isStillSoundEnabled(host)) {
            return host.getString(R.string.settings_door_warn_still_disabled)
        }
        val file = DoorWarning.soundCode(targetDoor, targetState)
        if (CustomSounds.hasCustomSound(host, file)) {
            return CustomSounds.describeCustomSound(host, file)
        }
        // Fallback order: the slot's own file, the default door's file for the same state, then
        // the legacy file.
        if (targetDoor != DoorPosition.DEFAULT &&
            CustomSounds.hasCustomSound(host, DoorWarning.soundCode(DoorPosition.DEFAULT, targetState))
        ) {
            return host.getString(R.string.settings_door_warn_using_default)
        }
        // The legacy door-warning file applies only to the open state. On the default door it
        // shows its own label; other doors report that they use the default.
        if (targetState == DoorMotion.OPEN) {
            val legacy = GearState.DOOR_WARN
            if (CustomSounds.hasCustomSound(host, legacy)) {
                return if (targetDoor == DoorPosition.DEFAULT) {
                    CustomSounds.describeCustomSound(host, legacy)
                } else {
                    host.getString(R.string.settings_door_warn_using_default)
                }
            }
        }
        // With no custom file, close reports that it has none, while open and still report the
        // built-in default.
        return when (targetState) {
            DoorMotion.CLOSE -> host.getString(R.string.settings_door_warn_close_none)
            DoorMotion.OPEN, DoorMotion.STILL -> host.getString(R.string.settings_door_warn_default_only)
        }
    }

    /**
     * Bumping requestId makes pending load results stale. Clearing loadingFiles lets loadFile
     * accept a new request.
     */
    fun reset() {
        busy = false
        requestId++
        loadingFiles = false
        CustomSounds.importGeneration.incrementAndGet()
        SoundPreview.stopAll()
        loadTask?.dismiss()
        loadTask = null
        host.importPending = false
        screen = CyneTorScreen.MAIN
        currentFile = null
    }

    /**
     * True only when both the warning sound and the still sound are on. The interval controls
     * depend on this.
     */
    fun isReady(): Boolean {
        return DoorWarningController.isSoundWarningEnabled(host) &&
            DoorWarningController.isStillSoundEnabled(host)
    }

    fun updateStateRows(view: View) {
        for ((id, s) in stateRows()) {
            val row = view.findViewById<View>(id) ?: continue
            row.findViewById<TextView>(R.id.listItemText)?.setText(s.labelRes)
            val status = row.findViewById<TextView>(R.id.listItemDescription) ?: continue
            status.text = statusText(door, s)
        }
    }

    fun updateHeader(view: View) {
        val soundInterval = DoorWarningController.getSoundIntervalSec(host)
        view.findViewById<TextView>(R.id.cyneTorIntervalValue)?.text = host.getString(R.string.settings_door_warn_interval_value, soundInterval)
        val ready = isReady()
        // Interval controls are dimmed and disabled unless both sound switches are on.
        view.findViewById<View>(R.id.cyneTorRowInterval)?.alpha = if (ready) 1f else 0.45f
        view.findViewById<View>(R.id.cyneTorRowHelp)?.alpha = if (ready) 1f else 0.45f
        view.findViewById<View>(R.id.cyneTorIntervalMinus)?.isEnabled = ready
        view.findViewById<View>(R.id.cyneTorIntervalPlus)?.isEnabled = ready
    }

    fun updateSoundSwitch(view: View) {
        val soundEnabled = DoorWarningController.isSoundWarningEnabled(host)
        // The flag brackets the isChecked write so the still-sound listener ignores it.
        syncingStillSound = true
        findSwitch(view, R.id.cyneTorRowStillSound)?.apply {
            isChecked = DoorWarningController.isStillSoundEnabled(host)
            isEnabled = soundEnabled
        }
        syncingStillSound = false
        // The still-sound row only applies while the warning sound is on.
        view.findViewById<View>(R.id.cyneTorRowStillSound)?.alpha = if (soundEnabled) 1f else 0.45f
        // Refreshes the header too, because its enabled state depends on the same two switches.
        updateHeader(view)
    }

    fun updateDoorRows(view: View) {
        for ((id, s) in doorRows()) {
            val row = view.findViewById<View>(id) ?: continue
            row.findViewById<TextView>(R.id.listItemText)?.setText(s.labelRes)
            val status = row.findViewById<TextView>(R.id.listItemDescription) ?: continue
            // The trunk row reads "off" while the trunk warning is disabled; other rows count the door's custom files.
            status.text = if (s == DoorPosition.TRUNK && !DoorWarningController.isTrunkWarningEnabled(host)) {
                host.getString(R.string.settings_door_warn_off)
            } else {
                // Counts the door states that have a custom file, from 0 to 3. Example: custom
                // open and still files give 2.
                val files = DoorMotion.entries.count {
                    CustomSounds.hasCustomSound(host, DoorWarning.soundCode(s, it))
                }
                when {
                    files > 0 -> host.getString(R.string.settings_door_warn_custom_count_fmt, files)
                    s == DoorPosition.DEFAULT -> host.getString(R.string.settings_door_warn_default_only)
                    else -> host.getString(R.string.settings_door_warn_follow_default)
                }
            }
        }
    }

    /** Shows the events page of [targetDoor]: one row per door state. */
    fun showEvents(view: View, targetDoor: DoorPosition) {
        SoundPreview.stopAll()
        // Bumping the counter drops any file-list scan still running for the files page.
        eventRequestId++
        screen = CyneTorScreen.EVENTS
        currentFile = null
        door = targetDoor
        view.findViewById<View>(R.id.cyneTorTop)?.visibility = View.GONE
        view.findViewById<View>(R.id.cyneTorEvents)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.cyneTorFiles)?.visibility = View.GONE
        updateTitle(view)
        updateStateRows(view)
    }

    /** Shows the files page for the [targetDoor]/[targetState] slot and scans its file list in the background. */
    fun showFiles(view: View, targetDoor: DoorPosition, targetState: DoorMotion) {
        SoundPreview.stopAll()
        screen = CyneTorScreen.FILES
        door = targetDoor
        state = targetState
        val selected = DoorWarning.soundCode(targetDoor, targetState)
        currentFile = selected
        view.findViewById<View>(R.id.cyneTorTop)?.visibility = View.GONE
        view.findViewById<View>(R.id.cyneTorEvents)?.visibility = View.GONE
        view.findViewById<View>(R.id.cyneTorFiles)?.visibility = View.VISIBLE
        updateTitle(view)
        view.findViewById<TextView>(R.id.cyneTorFileStatus)?.text = statusText(targetDoor, targetState)
        view.findViewById<View>(R.id.cyneTorReset)?.visibility =
            if (CustomSounds.hasCustomSound(host, selected)) View.VISIBLE else View.GONE
        // No preview for the close state.
        view.findViewById<View>(R.id.cyneTorPreview)?.visibility =
            if (targetState == DoorMotion.CLOSE) View.GONE else View.VISIBLE
        // The button shows the active text while the built-in door sound is the current preview.
        view.findViewById<TextView>(R.id.cyneTorPreview)?.setText(
            if (SoundPreview.currentPath == "door_builtin") R.string.settings_door_warn_builtin_active else R.string.settings_door_warn_import
        )
        // Without the list views there is nowhere to show results, so no scan is started.
        val slot = view.findViewById<LinearLayout>(R.id.listSlot) ?: return
        val emptyText = view.findViewById<TextView>(R.id.listEmpty) ?: return
        val importPill = view.findViewById<View>(R.id.listItemImport)
        // Old rows are cleared first so stale entries never show during the scan.
        slot.removeAllViews()
        emptyText.setText(R.string.settings_file_scanning)
        emptyText.visibility = View.VISIBLE
        importPill?.visibility = View.GONE
        val file = selected
        // The scan keeps this generation; results from earlier showFiles calls, or arrive after
        // the page is left, are dropped. Example: counter 4, this scan is 5, and a later
        // showEvents makes it 6.
        val scanGen = eventRequestId + 1
        eventRequestId = scanGen
        // If the executor rejects the task, the failure text is shown and the import pill returns.
        // This happens only when no newer scan has started.
        try {
            host.backgroundExecutor.execute(BackgroundTask(this, scanGen, file, view, emptyText, importPill, slot, 2))
        } catch (_: Throwable) {
            if (scanGen == eventRequestId) {
                emptyText.setText(R.string.settings_file_scan_failed)
                emptyText.visibility = View.VISIBLE
                importPill?.visibility = View.VISIBLE
            }
        }
    }

    /** Reopens the file browser for the current slot while the files page is visible; otherwise clears the host's pending flag. */
    fun refreshFiles() {
        val panel = screen
        val ui = host
        // Off the files page or with no slot, the host's pending import flag is cleared so nothing
        // waits on a browser.
        if (panel != CyneTorScreen.FILES || currentFile == null) {
            ui.importPending = false
            return
        }
        val container = rootProvider.invoke() as View?
        if (container == null || !isPanelVisible(container)) {
            ui.importPending = false
            return
        }
        // Dismiss any earlier browser so only one is open.
        loadTask?.dismiss()
        val task = FileBrowser(ui, currentFile) { JourneyUiCallback(2, this).invoke(it) }
        task.show()
        loadTask = task
    }

    fun loadFile(view: View, file: File) {
        val target = currentFile ?: return
        // One load runs at a time. A second request only shows the wait toast and is dropped.
        if (loadingFiles) {
            ToastHelper.showResource(host, false, R.string.task_queued_wait)
            return
        }
        val generation = requestId + 1
        requestId = generation
        loadingFiles = true
        ToastHelper.showResource(host, false, R.string.task_queued_wait)
        try {
            host.backgroundExecutor.execute(DispatchTask(this, target, file, generation, view, 3))
        } catch (_: Throwable) {
            // Clear the busy flag only if no newer request has replaced this one.
            if (generation == requestId) loadingFiles = false
            ToastHelper.showResource(host, false, R.string.task_dispatch_failed)
        }
    }

    /** Returns to the main page and resyncs the switches and door rows. */
    fun showMain(view: View) {
        SoundPreview.stopAll()
        // Invalidate pending scan callbacks from the sub-pages.
        eventRequestId++
        screen = CyneTorScreen.MAIN
        currentFile = null
        view.findViewById<View>(R.id.cyneTorTop)?.visibility = View.VISIBLE
        view.findViewById<View>(R.id.cyneTorEvents)?.visibility = View.GONE
        view.findViewById<View>(R.id.cyneTorFiles)?.visibility = View.GONE
        updateTitle(view)
        // Each switch write is bracketed by its syncing flag so the listeners do not persist or
        // replay what is only being displayed.
        syncingCyneTor = true
        findSwitch(view, R.id.cyneTorRowGlobal)?.isChecked = DoorWarningController.isDoorWarningEnabled(host)
        syncingCyneTor = false
        syncingCyneTorSound = true
        findSwitch(view, R.id.cyneTorRowSound)?.isChecked = DoorWarningController.isSoundWarningEnabled(host)
        syncingCyneTorSound = false
        syncingTrunkWarn = true
        findSwitch(view, R.id.cyneTorRowTrunk)?.isChecked = DoorWarningController.isTrunkWarningEnabled(host)
        syncingTrunkWarn = false
        // Runs after the main switches so the still-sound row and the header reflect the freshly
        // read settings.
        updateSoundSwitch(view)
        updateDoorRows(view)
    }

    companion object {
        /** Binds a list row's title and description and hides its trailing accessory. */
        fun bindRow(view: View, rowId: Int, titleRes: Int, descRes: Int) {
            val row = view.findViewById<View>(rowId) ?: return
            row.findViewById<TextView>(R.id.listItemText)?.setText(titleRes)
            row.findViewById<TextView>(R.id.listItemDescription)?.apply { setText(descRes); visibility = View.VISIBLE }
            row.findViewById<View>(R.id.listItemAccessory)?.visibility = View.GONE
        }

        /** Rows of the events page, one per door state. */
        fun stateRows(): List<Pair<Int, DoorMotion>> = listOf(
            R.id.cyneTorRowStateOpen to DoorMotion.OPEN,
            R.id.cyneTorRowStateClose to DoorMotion.CLOSE,
            R.id.cyneTorRowStateStill to DoorMotion.STILL
        )

        /**
         * Row order here is the order in which updateDoorRows fills the main-page rows.
         */
        fun doorRows(): List<Pair<Int, DoorPosition>> = listOf(
            R.id.cyneTorRowDOOR_FIL to DoorPosition.DEFAULT,
            R.id.cyneTorRowDOOR_FOSL to DoorPosition.DRIVER,
            R.id.cyneTorRowDOOR_FR to DoorPosition.PASSENGER,
            R.id.cyneTorRowDOOR_RL to DoorPosition.LEFT_REAR,
            R.id.cyneTorRowDOOR_RR to DoorPosition.RIGHT_REAR,
            R.id.cyneTorRowDOOR_TR to DoorPosition.TRUNK
        )

        fun isPanelVisible(view: View): Boolean =
            view.findViewById<View>(R.id.settingsCyneTorPanel)?.visibility == View.VISIBLE

        /** The door-warning detail page (the panel) is showing under [view]. */
        fun isDetailShowing(view: View): Boolean = isPanelVisible(view)

        /**
         * Null when the row is missing or has no toggle inside; callers skip the write.
         */
        fun findSwitch(view: View, rowId: Int): ToggleSwitch? =
            view.findViewById<View>(rowId)?.findViewById(R.id.listItemToggle)
    }
}
