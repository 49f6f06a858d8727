/*
 * Drives a card in the host activity's settings view that lists sound files for a chosen GearState
 * slot, opens a FileBrowser over it and starts background file loads. showSlot records the active
 * slot, resets the list UI and submits a background listing. openBrowser sets a pending flag on
 * the host, and tryAutoShow consumes it once the card is visible and wallpaper() reports storage
 * permission. Two counters keep async work ordered: requestToken marks the latest listing, which
 * FileCardBinder checks before binding, and loadToken marks the latest load. cancel and reset
 * clear the slot state and advance these counters.
 */
package app.launcher.task

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.launcher.ui.DynamicWallpaperController
import app.launcher.ui.ToastHelper
import com.fenvevia.qiangu.launcher.MainActivity
import java.io.File

class DockCardController(
    val host: MainActivity,
    val wallpaper: () -> DynamicWallpaperController,
    val settingsRoot: () -> View?,
    val isHostDetailShowing: (View) -> Boolean,
    val openFileReceive: (View) -> Unit,
    val viewIds: PanelViewIds,
    val onDismiss: (GearState) -> Any?
) {

    /**
     * The slot whose files are shown. While it is null, isCardVisible returns false, so no browser
     * opens.
     */
    var activeSlot: GearState? = null
    var pendingSlot: GearState? = null
    /**
     * The FileBrowser currently shown. A new one dismisses it first, and cancel dismisses it and
     * drops it.
     */
    var loadTask: FileBrowser? = null
    /**
     * True while a loadFile import is in flight; a second loadFile in that time only shows a toast
     * and is dropped, not queued.
     */
    var isLoading: Boolean = false
    /**
     * Advanced by every loadFile and by cancel, so older load tokens no longer match.
     */
    var loadToken: Int = 0
    /**
     * Advanced by every showSlot and reset. FileCardBinder binds a listing only while its
     * generation still equals this value.
     */
    var requestToken: Int = 0
    /**
     * Lets bindButtons attach listeners only once; only cancel clears it.
     */
    var buttonsBound: Boolean = false

    val activity: MainActivity get() = host

    /** Asks for the file list of the current slot; it shows as soon as storage may be read. */
    fun openBrowser() {
        // The flag lives on the host, so it stays set until tryAutoShow consumes it or
        // resetHostFlag clears it.
        host.fileBrowserPending = true
        tryAutoShow()
    }

    fun resetHostFlag() {
        host.fileBrowserPending = false
    }

    fun isCardVisible(view: View): Boolean {
        if (activeSlot == null) return false
        val doorFilesSection = view.findViewById<View>(viewIds.panelFiles)
        // Visible only with an active slot, a panelFiles section that exists and is VISIBLE, and
        // the host detail showing for this view.
        return doorFilesSection != null && doorFilesSection.visibility == View.VISIBLE && isHostDetailShowing(view)
    }

    fun showCard(view: View) {
        // Visibility is checked again because callers may reach this after the state changed; a
        // failed check clears the pending flag instead of showing.
        if (!isCardVisible(view)) {
            resetHostFlag()
            return
        }
        // Dismisses any earlier browser, so at most one is tracked in loadTask.
        loadTask?.dismiss()
        val slot = activeSlot
        val cb = FileCallback(this, view, 1)
        val browser = FileBrowser(host, slot, cb)
        browser.show()
        loadTask = browser
    }

    fun updateTitle(view: View) {
        val slot = activeSlot ?: return
        val previewButton = view.findViewById<TextView>(viewIds.btnPreviewBuiltin) ?: return
        // Door slots compare the shared currentPath with door_builtin. Other slots match on raw:
        // plus the id, so rawSoundId 42 checks "raw:42", and a rawSoundId of 0 always counts as
        // not playing.
        val isPlaying = if (CustomSounds.isDoorSlot(slot)) {
            CyneTorSound.currentPath == "door_builtin"
        } else {
            val rawSoundId = slot.rawSoundId
            rawSoundId != 0 && CyneTorSound.isPlayingPath("raw:" + rawSoundId)
        }
        // The button text switches between two string resources depending on whether this slot's
        // sound is playing.
        previewButton.setText(if (isPlaying) 2131821681 else 2131821680)
    }

    fun bindButtons(view: View) {
        if (buttonsBound) return
        buttonsBound = true
        
        val restoreButton = view.findViewById<View>(viewIds.btnRestore)
        if (restoreButton != null) {
            restoreButton.setOnClickListener(CustomSoundClickListener(this, view, 0))
        }
        
        val browseFolderButton = view.findViewById<View>(viewIds.btnBrowseFolder)
        browseFolderButton?.setOnClickListener(ButtonClickListener2(0, this))
        
        val previewButton = view.findViewById<View>(viewIds.btnPreviewBuiltin)
        previewButton?.setOnClickListener(CustomSoundClickListener(this, view, 1))
        
        val receiveButton = view.findViewById<View>(viewIds.btnOpenReceive)
        receiveButton?.setOnClickListener(CustomSoundClickListener(this, view, 2))
    }

    /**
     * The pending flag is consumed only when the card is actually shown; if the card is hidden or
     * storage permission is missing, the flag stays set so a later call can try again.
     */
    fun tryAutoShow() {
        val launcherContext = host
        if (!launcherContext.fileBrowserPending) return
        val rootView = settingsRoot() ?: return
        if (isCardVisible(rootView) && wallpaper().hasStoragePermission()) {
            launcherContext.fileBrowserPending = false
            showCard(rootView)
        }
    }

    fun showSlot(view: View, slot: GearState) {
        // Stops any preview before switching to the new slot.
        CyneTorSound.stopAll()
        activeSlot = slot
        view.findViewById<View>(viewIds.panelFiles)?.setVisibility(View.VISIBLE)
        
        val host = host
        
        val tvCurrentStatus = view.findViewById<TextView?>(viewIds.tvCurrent)
        tvCurrentStatus?.setText(CustomSounds.describeCustomSound(host, slot))
        
        val restoreButton = view.findViewById<View?>(viewIds.btnRestore)
        restoreButton?.setVisibility(if (CustomSounds.hasCustomSound(host, slot)) View.VISIBLE else View.GONE)
        
        updateTitle(view)
        
        // If the list container or the empty text is missing, the header has been updated but no
        // listing is started.
        val fileListContainer = view.findViewById<LinearLayout?>(viewIds.layoutFileList) ?: return
        val emptyText = view.findViewById<TextView?>(viewIds.tvFileEmpty) ?: return
        val openFolderButton = view.findViewById<View?>(viewIds.btnOpenReceive)
        
        // The old rows and a placeholder status stay until the background result replaces them;
        // the folder button stays hidden meanwhile.
        fileListContainer.removeAllViews()
        emptyText.setText(2131822207)
        emptyText.visibility = View.VISIBLE
        openFolderButton?.visibility = View.GONE
        
        val currentSlot = activeSlot ?: return
        // Pre-increment gives this listing a new token. For example, requestToken 4 becomes 5, so
        // a result still carrying 4 no longer matches.
        val token = ++requestToken
        
        try {
            // Executor.execute can throw, for example when the executor rejects the task, so the
            // submit is wrapped.
            host.ioExecutor.execute(
                BackgroundTask(
                    this,
                    token,
                    currentSlot,
                    view,
                    emptyText,
                    openFolderButton,
                    fileListContainer,
                    0
                )
            )
        } catch (e: Throwable) {
            // The error state is shown only if no newer showSlot or reset has moved requestToken
            // since this submit.
            if (token == requestToken) {
                emptyText.setText(2131821683)
                emptyText.visibility = View.VISIBLE
                openFolderButton?.visibility = View.VISIBLE
            }
        }
    }

    fun cancel() {
        // Advancing loadToken makes any in-flight load token outdated; isLoading is cleared at
        // once so a new load can start.
        loadToken++
        isLoading = false
        // Also advances the shared CustomSounds import generation counter before stopping
        // playback.
        CustomSounds.importGeneration.incrementAndGet()
        CyneTorSound.stopAll()
        loadTask?.dismiss()
        loadTask = null
        resetHostFlag()
        activeSlot = null
        pendingSlot = null
        // Clearing the flag lets bindButtons attach listeners to the next view.
        buttonsBound = false
    }

    fun reset(view: View) {
        CyneTorSound.stopAll()
        resetHostFlag()
        // Advancing requestToken, together with nulling activeSlot, makes FileCardBinder drop any
        // listing still running for the old slot.
        requestToken++
        activeSlot = null
        view.findViewById<View?>(viewIds.panelFiles)?.setVisibility(View.GONE)
    }

    companion object {
        @JvmStatic
        fun loadFile(controller: DockCardController, view: View, file: File) {
            val slot = controller.activeSlot
            val launcherContext = controller.host
            if (slot == null) return
            // A second request while a load runs is refused with a toast.
            if (controller.isLoading) {
                ToastHelper.showResource(launcherContext, false, 2131821682)
                return
            }
            // Pre-increment gives this load its own token, for example 7 becomes 8, which the
            // catch below compares against.
            val token = ++controller.loadToken
            controller.isLoading = true
            ToastHelper.showResource(launcherContext, false, 2131821682)
            try {
                launcherContext.ioExecutor.execute(DispatchTask(controller, slot, file, token, view, 0))
            } catch (e: Throwable) {
                // Only clear the flag if no newer load has started meanwhile
                if (token == controller.loadToken) controller.isLoading = false
                // A failed submit shows a different toast from the one shown at start.
                ToastHelper.showResource(launcherContext, false, 2131821656)
            }
        }
    }
}
