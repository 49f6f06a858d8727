/*
 * Routes every click for many unrelated screens through one View.OnClickListener, where kind picks
 * the branch and each branch casts target and extra to the types it needs, so a mismatched pairing
 * fails with ClassCastException only when the view is clicked. Several branches forward straight
 * to an adapter or callback. The vehicle branches (trunk, seat vent, seat heat) check readiness,
 * update the UI at once, then write asynchronously with a callback that receives the prior state.
 * Other branches build dialogs for a wallpaper preview or the pip rail picker, flip a stored flag,
 * or gate a vehicle action behind a license confirmation.
 */
package app.launcher.control

import app.fileimport.FileListAdapter

import app.launcher.task.GearState
import app.launcher.task.SwitchTask

import app.launcher.ui.AlertDialogController

import app.dock.pip.PresetAdapter
import app.dock.pip.RailToggleAction

import app.apps.ActionDispatcher1
import app.apps.LicenseManager

import app.localmusic.LocalMusicLauncher
import app.localmusic.TrackListAdapter
import app.localmusic.TrackViewHolder

import app.launcher.ActivityLauncher

import app.launcher.ui.AlarmSound
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppDialog
import app.launcher.ui.BackgroundExecutors
import app.launcher.ui.DialogHelper
import app.launcher.ui.DoorAlertSource
import app.launcher.ui.ExtrasEntry
import app.launcher.ui.FavoritesList
import app.launcher.ui.HubPanels
import app.launcher.ui.ImagePreviewLoader
import app.launcher.ui.ImportDialogController
import app.launcher.ui.MediaFileUtils
import app.launcher.ui.OpenExtrasDetail
import app.launcher.ui.PanelLoadTask
import app.launcher.ui.HubType
import app.launcher.ui.PinnedItem
import app.launcher.ui.PinnedItemRegistry
import app.launcher.ui.PreviewDismissHandler
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.ReadyToastHelper
import app.launcher.ui.SettingsSource
import app.launcher.ui.ToastHelper
import app.launcher.ui.TrunkOpenCallback
import app.launcher.ui.TrunkPanelController
import app.launcher.ui.VideoPreviewSurfaceListener
import app.launcher.ui.ViewToggleController

import app.cards.DesktopCardType
import app.cards.DesktopCardVisibility

import app.music.AppListAdapter

import app.launcher.nav.SeatHeatItem
import app.launcher.nav.SeatVentItem
import app.launcher.nav.PickerDialogTask
import app.launcher.nav.SeatBarController

import app.pip.PipRailPicker
import app.pip.PipSurfaceController

import app.settings.PanelController
import app.settings.PermissionState
import app.savedstate.HostActivity

import app.dispatch.MathUtils

import app.solvivia.ActionItem
import app.solvivia.VehicleActionDialog

import app.boot.LanguageManager
import app.boot.LauncherSystemBars

import android.content.Context
import android.content.pm.ResolveInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.rentadex.TrunkRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatRepository
import com.fenvevia.qiangu.launcher.setting.SeatHeatValues
import com.fenvevia.qiangu.launcher.setting.SeatVentRepository
import com.fenvevia.qiangu.launcher.setting.SeatVentValues
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs

import java.io.File

import kotlin.jvm.internal.Ref

/**
 * All three fields are fixed at construction, so each listener instance is bound to one branch and
 * one pair of objects; extra holds whatever per-branch argument that branch casts it to.
 */
class ClickDispatcher(
    val target: Any?,
    val kind: Int,
    val extra: Any?
) : View.OnClickListener {
    /**
     * The clicked view itself is read only by kind 3; every other branch works from target and
     * extra.
     */
    public override fun onClick(view: View) {
        when (kind) {
            // Kind 0 expects extra to be the panel's root view; the state is switched first, then
            // the views under that root are adjusted.
            0 -> { val m1 = target as NavPanel; val root = extra as View
                // Switch to the files category
                m1.state = NavTarget.FILES
                // Either view may be missing from this root, so both lookups are null-checked.
                // View.GONE also frees the view's layout space.
                val llAlg: View? = root.findViewById(2131297233)
                if (llAlg != null) llAlg.setVisibility(View.GONE)
                m1.controller.showSlot(root, GearState.CLICK)
                val tvCat: TextView? = root.findViewById(2131297953)
                if (tvCat != null) tvCat.setText(2131821548)
            }
            // The alert is stopped and its pending fields cleared before the dialog is dismissed
            // and the task is finished.
            1 -> { val m1 = target as AlertDialogController
                val dlg = extra as android.content.DialogInterface
                m1.stop()
                m1.pendingAlert = null
                m1.pendingAction = null
                dlg.dismiss()
                // finish task and affinity
                val act = (m1.activity as MainActivity)
                // Each finish call has its own try, so a throw from the first still lets
                // finishAffinity run; the MainActivity cast above sits outside both and is not
                // caught.
                try { act.finishAndRemoveTask() } catch (_: Throwable) {}
                try { act.finishAffinity() } catch (_: Throwable) {}
            }
            2 -> { val m1 = target as PresetAdapter
                val n = extra as String
                m1.onItemClick(n)
            }
            // CompoundButton toggles its state before the click listener runs, so isChecked is
            // already the new value.
            3 -> { val m1 = target as FileListAdapter
                val isChecked = (view as CheckBox).isChecked
                // In folder mode the adapter's items slot holds the add/remove selection callback.
                (m1.items as (Any, Any) -> Any).invoke(extra as File, isChecked)
            }
            4 -> { val m1 = target as TrackViewHolder
                val n = extra as TrackListAdapter
                // bindingAdapterPosition is negative (NO_POSITION) when the holder is no longer
                // bound, and such clicks are dropped.
                val pos = m1.bindingAdapterPosition
                if (pos >= 0) n.onItemClick(pos)
            }
            5 -> { val m1 = target as ExtrasEntry
                val n = extra as Context
                // Action types other than the three listed do nothing.
                when (val action = m1.action) {
                    is DoorAlertSource -> {
                        HubPanels.prepare()
                        PanelController.openPanel(n, HubType.BasicHub, null)
                    }
                    is OpenExtrasDetail -> {
                        PanelController.applyMode(n, action.detail)
                    }
                    is AlarmSound -> LocalMusicLauncher.launch(n, false)
                    else -> {}
                }
            }
            6 -> { val m1 = target as ViewToggleController
                val n = extra as View
                // Clicks are ignored while disabled or busy, and also when lastState is still
                // null; otherwise the state is inverted, e.g. true becomes applyState(n, false).
                if (m1.enabled && !m1.busy) {
                    val current = m1.lastState
                    if (current != null) m1.applyState(n, !current)
                }
            }
            7 -> { val m1 = target as TrunkPanelController
                val k = extra as View
                if (m1.isActive) {
                    if (ReadyToastHelper.checkVehicleReady(m1.context)) {
                        // An unknown trunk state (null) ends the click without any change.
                        val wasOpen = m1.isOpen ?: return
                        if (wasOpen) {
                            // Closing updates the flags and button first, then writes; the
                            // callback receives the view and the prior open state.
                            m1.isOpen = false
                            m1.setButtonActive(false)
                            val enabled = false
                            m1.showOpenState(enabled)
                            TrunkRepository.setOpenAsync(m1.context.applicationContext, false, TrunkOpenCallback(m1, k, wasOpen, 0))
                        } else {
                            // Opening does not write directly here; it is handed to PanelLoadTask
                            // on the primary executor.
                            BackgroundExecutors.primaryExecutor.execute(PanelLoadTask(m1, k, 0))
                        }
                    }
                }
            }
            8 -> { val m1 = target as FavoritesList
                val favKey = extra as String
                // The key is removed in memory, saved, then the list is refreshed; a key that is
                // absent still triggers the save and refresh.
                m1.entries.remove(favKey)
                m1.save()
                m1.refresh()
            }
            9 -> { val m1 = target as Context
                val n = extra as FavoritesList
                // The list's summary() text fills the argument of the format string.
                val msg = m1.getString(2131822528, n.summary())
                ToastHelper.show(m1, msg, false)
            }
            10 -> { val m1 = target as ImportDialogController
                val pickedFile = extra as File
                // Any earlier preview is dismissed first, so at most one preview dialog is
                // tracked.
                m1.previewDialog?.dismiss()
                val sessionRef = Ref.ObjectRef<AppDialog?>()
                // The dismiss action clears previewDialog only if it still points at this session,
                // so a late dismiss of an older dialog cannot clear a newer one.
                val dismissAction: () -> Unit = { if (m1.previewDialog === sessionRef.element) m1.previewDialog = null }
                val dialogActivity = m1.host
                val session: AppDialog?
                if (dialogActivity.isFinishing || dialogActivity.isDestroyed) {
                    session = null
                } else {
                    // A null result from resolveWallpaperFile falls back to the picked file.
                    val targetFile = DialogHelper.resolveWallpaperFile(dialogActivity, pickedFile) ?: pickedFile
                    val path = targetFile.absolutePath
                    val isVideo = MediaFileUtils.isVideoPath(path) || MediaFileUtils.isVideoFile(targetFile)
                    val content = LayoutInflater.from(dialogActivity).inflate(2131492979, null as ViewGroup?, false)
                    val previewContainer = content.findViewById<FrameLayout>(2131298100)
                    val metrics = dialogActivity.resources.displayMetrics
                    val bounds = LauncherSystemBars.screenSize(dialogActivity)
                    // The layout counts as narrow when the shorter side reported by screenSize is
                    // below 900, which selects smaller width and height ratios.
                    val isNarrowLayout = kotlin.math.min(bounds.first, bounds.second) < 900
                    val maxWidthRatio = if (isNarrowLayout) 0.48f else 0.38f
                    val maxHeightRatio = if (isNarrowLayout) 0.46f else 0.5f
                    val maxPreviewWidth = dialogActivity.resources.getDimensionPixelSize(2131166295)
                    // Width is the smaller of screen width times ratio and the dimension minus
                    // 48dp, but at least 200dp; e.g. at density 2, 1920 × 0.38 = 729 vs 800 − 96 =
                    // 704 gives 704, above the 400px floor.
                    val previewWidth = kotlin.math.min(
                        (metrics.widthPixels * maxWidthRatio).toInt(),
                        maxPreviewWidth - DialogHelper.dpToPx(dialogActivity, 48)
                    ).coerceAtLeast(DialogHelper.dpToPx(dialogActivity, 200))
                    // Height is screen height times ratio with a 140dp floor, e.g. 1080 × 0.5 =
                    // 540 when not narrow.
                    val previewHeight = (metrics.heightPixels * maxHeightRatio).toInt().coerceAtLeast(DialogHelper.dpToPx(dialogActivity, 140))
                    // Existing layout params are reused when present; both size fields are
                    // overwritten either way.
                    val layoutParams = previewContainer.layoutParams ?: ViewGroup.LayoutParams(previewWidth, previewHeight)
                    layoutParams.width = previewWidth
                    layoutParams.height = previewHeight
                    previewContainer.layoutParams = layoutParams
                    previewContainer.requestLayout()
                    // These holders are shared by the video listener or image loader and the
                    // dismiss handler, so all of them see the same player, surface and released
                    // flag.
                    val player = Ref.ObjectRef<Any?>()
                    val surface = Ref.ObjectRef<Any?>()
                    val released = Ref.BooleanRef()
                    if (isVideo) {
                        val textureView = TextureView(dialogActivity)
                        // The texture is sized to the preview box.
                        previewContainer.addView(textureView, FrameLayout.LayoutParams(previewWidth, previewHeight, Gravity.CENTER))
                        // Setting up playback is left to the listener, which gets the path, the
                        // preview size and the shared holders.
                        textureView.surfaceTextureListener = VideoPreviewSurfaceListener(released, player, surface, path, previewWidth, previewHeight, textureView, dialogActivity)
                    } else {
                        val imageView = ImageView(dialogActivity)
                        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        imageView.adjustViewBounds = false
                        // FIT_CENTER keeps the image's aspect ratio inside the box.
                        previewContainer.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                        // Image decoding runs on the activity's ioExecutor at the preview size;
                        // the released flag is passed along with the target ImageView.
                        dialogActivity.ioExecutor.execute(ImagePreviewLoader(path, previewWidth, previewHeight, dialogActivity, released, imageView))
                    }
                    val message = dialogActivity.getString(2131822689)
                    // Adds back the same 48dp that was subtracted from the width bound at 244.
                    val contentMaxWidthPx = DialogHelper.dpToPx(dialogActivity, 48) + previewWidth
                    val extraHeight = DialogHelper.dpToPx(dialogActivity, 144)
                    val scrollMaxHeight = DialogHelper.usableHeight(dialogActivity, 0)
                    val minHeight = DialogHelper.dpToPx(dialogActivity, 200)
                    // Dialog height is the preview height plus 144dp, clamped between min(200dp,
                    // usable height) and the usable height; e.g. 540 + 288 = 828 stays 828 with
                    // 1000 usable but becomes 700 with 700 usable.
                    session = PromptDialogUtil.showPromptDialog(
                        dialogActivity, pickedFile.name, null, content, AlertLevel.NONE, message,
                        null, null, null, null, null, false, false, 0, 0, false,
                        contentMaxWidthPx,
                        MathUtils.clamp(previewHeight + extraHeight, if (minHeight > scrollMaxHeight) scrollMaxHeight else minHeight, scrollMaxHeight),
                        false, false
                    )?.also { dialog ->
                        dialog.onDismiss = PreviewDismissHandler(released, dismissAction, player, surface)
                    }
                }
                // sessionRef is filled only after the dialog exists, which is what the identity
                // check in dismissAction compares against.
                sessionRef.element = session
                m1.previewDialog = session
            }
            11 -> { val m1 = target as AppListAdapter
                val app = extra as ResolveInfo
                (m1.clickListener as (Any?) -> Any?).invoke(app)
            }
            12 -> { val m1 = target as SeatBarController
                val side = extra as SeatVentItem
                // Vent clicks need the bar active, not busy, and the vehicle ready.
                if (m1.isActive && !m1.isBusy && ReadyToastHelper.checkVehicleReady(m1.context)) {
                    val seatSide = side.ventSide
                    // With no cached level for this side, the bar is reloaded and the click is
                    // dropped instead of guessing a level.
                    val currentLevel = m1.ventLevels[seatSide] ?: run {
                        m1.reload()
                        return
                    }
                    val nextLevel = SeatVentValues.nextLevel(currentLevel)
                    // The next level is shown before the async write; the callback gets the side
                    // and the previous level, with mode 6 for vent.
                    m1.showVentLevel(seatSide, nextLevel)
                    SeatVentRepository.setLevelAsync(m1.appContext, seatSide, nextLevel, ActionDispatcher1(m1, seatSide, currentLevel, 6))
                }
            }
            13 -> { val m1 = target as SeatBarController
                val side = extra as SeatHeatItem
                // Same flow as kind 12 for heat; the callback mode here is 5.
                if (m1.isActive && !m1.isBusy && ReadyToastHelper.checkVehicleReady(m1.context)) {
                    val seatSide = side.heatSide
                    val currentLevel = m1.heatLevels[seatSide] ?: run {
                        m1.reload()
                        return
                    }
                    val nextLevel = SeatHeatValues.nextLevel(currentLevel)
                    m1.showHeatLevel(seatSide, nextLevel)
                    SeatHeatRepository.setLevelAsync(m1.appContext, seatSide, nextLevel, ActionDispatcher1(m1, seatSide, currentLevel, 5))
                }
            }
            14 -> { val m1 = target as androidx.appcompat.app.AppCompatActivity
                // Rebuild the pip rail picker: one toggle per dock card, then one per hub tile
                try { PipRailPicker.popup?.dismiss() } catch (_: Throwable) {}
                PipRailPicker.popup = null
                val stateManager = LanguageManager.defaultInstance
                // The same dock callback is handed to every toggle tile built below.
                val dockAdapter = extra as () -> Any?
                val dialogRoot = LayoutInflater.from(m1).inflate(2131492915, null as ViewGroup?, false)
                val bounds = LauncherSystemBars.screenSize(m1)
                // Both grids use 4 columns on narrow screens and 6 otherwise.
                val dockColumnCount = if (kotlin.math.min(bounds.first, bounds.second) < 900) 4 else 6
                val cardGrid = dialogRoot.findViewById<GridLayout>(2131297323)
                if (cardGrid != null) {
                    cardGrid.columnCount = dockColumnCount
                    cardGrid.removeAllViews()
                    val cardLayoutInflater = LayoutInflater.from(m1)
                    // The status strip never gets a tile; first{} throws if a listed card type has
                    // no entry in DesktopCardVisibility.cards.
                    val visibleCards = ActivityLauncher.loadCards(m1).filter { it != DesktopCardType.STATUS_STRIP }
                    visibleCards.forEachIndexed { index, cardType ->
                        val entry = DesktopCardVisibility.cards.first { it.type == cardType }
                        val hidesDockCard = VehiclePowertrainPrefs.hidesDockCard(m1, cardType)
                        val preferenceView = PipRailPicker.createToggleTile(
                            cardLayoutInflater,
                            cardGrid,
                            entry.titleRes,
                            when (cardType) {
                                // Each card type maps to its icon; any type not listed here
                                // throws.
                                DesktopCardType.HOME -> 2131231062
                                DesktopCardType.MUSIC -> 2131231155
                                DesktopCardType.SETTINGS -> 2131231059
                                DesktopCardType.VOICE_SETTINGS -> 2131231090
                                DesktopCardType.APPS -> 2131231047
                                DesktopCardType.MEDIA -> 2131231046
                                DesktopCardType.ESSENTIALS -> 2131231046
                                DesktopCardType.TPMS -> 2131231031
                                DesktopCardType.CTRL_NOTIFY -> 2131230987
                                DesktopCardType.CTRL_DOCK -> 2131230986
                                DesktopCardType.TYRE -> 2131231062
                                else -> throw NoWhenBranchMatchedException()
                            },
                            null,
                            false,
                            run {
                                // A stored preference wins; without one, only HOME, MUSIC and TYRE
                                // start enabled.
                                val key = "pip_rail_card_" + cardType.key
                                val prefs = stateManager.prefs(m1)
                                if (prefs.contains(key)) prefs.getBoolean(key, true) else cardType == DesktopCardType.HOME || cardType == DesktopCardType.MUSIC || cardType == DesktopCardType.TYRE
                            },
                            hidesDockCard,
                            RailToggleAction(m1, cardType, dockAdapter, 23)
                        )
                        // Grid placement comes from the tile's index and the column count.
                        cardGrid.addView(preferenceView, PipRailPicker.gridParams(m1, index, dockColumnCount))
                    }
                }
                val hubGrid = dialogRoot.findViewById<GridLayout>(2131297325)
                if (hubGrid != null) {
                    hubGrid.columnCount = dockColumnCount
                    hubGrid.removeAllViews()
                    val hubLayoutInflater = LayoutInflater.from(m1)
                    PinnedItemRegistry.items.forEachIndexed { index, item ->
                        val hubItem = item as PinnedItem
                        val sectionLabelRes = hubItem.labelRes
                        val key = hubItem.key
                        val prefs = "pip_rail_hub_" + key
                        val prefsManager = stateManager.prefs(m1)
                        val preferenceView = PipRailPicker.createToggleTile(
                            hubLayoutInflater,
                            hubGrid,
                            sectionLabelRes,
                            hubItem.iconRes,
                            hubItem.badgeText,
                            hubItem.showBadge,
                            if (prefsManager.contains(prefs)) prefsManager.getBoolean(prefs, true) else key == "top_hub_tile_soc_visible" || key == "top_hub_tile_journey_visible",
                            false,
                            RailToggleAction(m1, hubItem, dockAdapter, 24)
                        )
                        hubGrid.addView(preferenceView, PipRailPicker.gridParams(m1, index, dockColumnCount))
                    }
                }
                // The picker dialog is cancelable and sized by the host activity's dialog width.
                DialogHelper.showDialog(
                    m1, m1.getString(2131821391), null, dialogRoot, AlertLevel.NONE,
                    m1.getString(2131822689), null, null, null,
                    cancelable = true, dialogWidth = DialogHelper.dialogWidth(m1 as HostActivity)
                )
            }
            15 -> { val m1 = target as androidx.appcompat.app.AppCompatActivity
                val stateManager = LanguageManager.defaultInstance
                val wasEnabled = stateManager.prefs(m1).getBoolean("pip_pick_all_apps", false)
                // The stored flag is inverted; false is assumed when it was never set.
                stateManager.prefs(m1).edit().putBoolean("pip_pick_all_apps", !wasEnabled).apply()
                val toggle = extra as TextView
                // apply() updates the in-memory preferences at once, so this re-read returns the
                // new value when prefs hands back the same store.
                val nextValue = stateManager.prefs(m1).getBoolean("pip_pick_all_apps", false)
                // Both the label and the text colour follow the new value.
                toggle.setText(if (nextValue) 2131821381 else 2131821380)
                toggle.setTextColor(if (nextValue) -8460088 else -1711276033)
            }
            // Kinds 16 and 17 are left out: nothing constructs them, and PipSurfaceController's
            // setControlsVisible/hideControlsRunnable/onCardClick/item and PermissionState.value exist nowhere.
            else -> { val m1 = target as VehicleActionDialog
                // Every kind not matched above lands here.
                val item = extra as ActionItem
                val vehicleCallback = PickerDialogTask(m1, 2, item)
                // The action runs at once only when confirm returns true; otherwise nothing runs
                // in this branch, and the PickerDialogTask passed in carries the dialog and the
                // item.
                if (LicenseManager.confirm(m1.activity, vehicleCallback)) {
                    VehicleActionDialog.runActionNow(m1, item)
                }
            }
        }
    }
}
