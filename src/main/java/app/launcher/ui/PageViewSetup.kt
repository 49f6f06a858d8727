/*
 * Bundles several small deferred actions into one ValueProvider: invoke casts the four untyped
 * slots according to mode and runs that mode's branch. Mode 0 updates a
 * DynamicWallpaperController's keys and preview file, and mode 1 shows a settings card's page in a
 * HubSettingsPanel and wires its controls the first time. Modes 2 and 3 share a Ref.BooleanRef, so
 * once mode 2 has set it, mode 3 leaves its image untouched. Mode 4 forces a rule toggle on in a
 * VehicleActionDialog. Because the slots are cast, a value of the wrong type for the chosen mode
 * can throw ClassCastException when invoke runs.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import app.callback.ValueProvider
import app.fileimport.CustomFontManager
import app.settings.SettingsCard
import app.settings.SettingsTheme
import app.trafficlight.TrafficLightState
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import app.cards.DesktopCardVisibility
import app.widget.CheckBoxHelper
import kotlin.jvm.internal.Ref
import app.solvivia.ActionDraft
import app.solvivia.RuleItem
import app.solvivia.VehicleActionDialog
import app.widget.ToggleSwitch
import java.io.File

/**
 * Holds only the four slots and the mode. invoke reads them afresh on each call, so one instance
 * can run more than once, and modes 1 and 3 can then act differently as their guards change.
 */
class PageViewSetup(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val mode: Int,
) : ValueProvider {

    /**
     * Returns Unit in every mode; results reach the caller only through the views, panel, dialog
     * and BooleanRef that the branches change.
     */
    override fun invoke(): Any {
        // Modes 0 to 4 have their own branches. Any other value, negatives included, runs
        // VehicleActionDialog.updateDurationText with first as the draft, second and fourth as
        // text views and third as the dialog.
        when (mode) {
            0 -> {
                // Mode 0 slots: the controller, the key compared with its wallpaperKey, the key to
                // clear from playedKey, and the file to preview.
                val controller = first as DynamicWallpaperController
                val matches = controller.wallpaperKey == (second as String)
                val key = third as String
                // When wallpaperKey equals second, lastKey is cleared and the file becomes the
                // preview. For example, wallpaperKey "a" with second "a" and third "x" clears
                // lastKey, sets previewPath and clears playedKey only if it was "x".
                if (matches) {
                    controller.lastKey = null
                    val file = fourth as File
                    controller.previewPath = file.absolutePath
                    // runCatching discards any exception from setLastModified, and its false
                    // return is ignored, so a file whose time cannot be changed still stays as
                    // previewPath.
                    runCatching { file.setLastModified(System.currentTimeMillis()) }
                    if (controller.playedKey == key) controller.playedKey = null
                } else if (controller.playedKey == key) {
                    controller.playedKey = null
                }
            }
            1 -> {
                // Mode 1 slots: the panel, the card whose page to show, the panel's root view, and
                // a ValueProvider run after the page is shown.
                val panel = first as HubSettingsPanel
                val card = second as SettingsCard
                // All three checks must hold: the panel still has this card as cardController, the
                // activity UI is active, and third equals the panel's current rootView. If any
                // check fails, nothing is shown, bound or run, including the fourth provider.
                if (panel.cardController == card &&
                    panel.activity.isActiveUi() &&
                    panel.rootView == third
                ) {
                    // pageId is both the id of the page view inside the frame and the id looked up
                    // again below for theming. With children of ids A, B and C and a pageId of B,
                    // only B stays visible.
                    val index = card.pageId
                    val root = third as View
                    // The scroll root is hidden so the page frame takes its place; each lookup is
                    // null-checked, so a layout lacking either view just skips that step.
                    root.findViewById<ScrollView>(R.id.settings_scroll_root)?.visibility = View.GONE
                    val frame = root.findViewById<FrameLayout>(R.id.settings_page_frame)
                    if (frame != null) {
                        frame.visibility = View.VISIBLE
                        for (i in 0 until frame.childCount) {
                            val child = frame.getChildAt(i)
                            child.visibility =
                                if (child.id == index) View.VISIBLE else View.GONE
                        }
                    }
                    // A page's controls are bound only the first time it is shown
                    if (panel.failedTypes.add(card)) {
                        // Theme and custom font are applied to the page view before any listener
                        // is attached. A page without a view of id pageId skips this but still
                        // gets the ordinal-specific binding.
                        root.findViewById<View>(card.pageId)
                            ?.let { SettingsTheme.applyPanelTheme(panel.activity, it); CustomFontManager.applyFontOnMainThread(it) }
                        // The ordinal selects the page's controls. Ordinals not listed here, and
                        // 11 and 14 inside the grouped branch, get only the theme and font step.
                        when (card.ordinal) {
                            0 -> panel.bindNavButtons(root)
                            1 -> {
                                panel.bindRow(root, R.id.row_alipay_card_qr, R.string.title_alipay_card_qr, R.string.summary_alipay_card_qr)
                            }
                            // Both hub sections are bound before the alipay and quicknav cards.
                            // Those cards' rows are looked up inside the view that findViewCached
                            // returns for each card's toggle row id, so a missing card leaves all
                            // of its rows without listeners.
                            17 -> {
                                panel.bindHubOne(root)
                                panel.bindHubTwo(root)

                                panel.findSwitchView(root, R.id.row_alipay_toggle)
                                    ?.let { CheckBoxHelper.bindCheckListener(it, SwitchListener(panel, it, root, 8)) }
                                val alipayCard = panel.findViewCached(root, R.id.row_alipay_toggle)
                                alipayCard?.findViewById<View>(R.id.row_alipay_panel)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 8))
                                alipayCard?.findViewById<View>(R.id.row_alipay_offline_qr)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 12))
                                alipayCard?.findViewById<View>(R.id.row_split_diff)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 17))
                                alipayCard?.findViewById<ImageButton>(R.id.alipay_minus)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 18))
                                alipayCard?.findViewById<View>(R.id.row_alipay_current)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 23))
                                alipayCard?.findViewById<View>(R.id.row_alipay_history)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 24))
                                alipayCard?.findViewById<View>(R.id.row_alipay_subscriptions)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 25))
                                alipayCard?.findViewById<View>(R.id.row_alipay_mail)
                                    ?.setOnClickListener(HubClickListener(panel, root, 1))

                                panel.findSwitchView(root, R.id.row_quicknav_toggle)
                                    ?.let { CheckBoxHelper.bindCheckListener(it, SwitchListener(panel, it, root, 5)) }
                                val quicknavCard = panel.findViewCached(root, R.id.row_quicknav_toggle)
                                quicknavCard?.findViewById<View>(R.id.row_quicknav_video)
                                    ?.setOnClickListener(OverlayClickListener(panel, root, 17))
                                quicknavCard?.findViewById<View>(R.id.row_quicknav_game)
                                    ?.setOnClickListener(OverlayClickListener(panel, root, 22))
                                quicknavCard?.findViewById<View>(R.id.row_quicknav_shortcut)
                                    ?.setOnClickListener(OverlayClickListener(panel, root, 26))
                                quicknavCard?.findViewById<View>(R.id.row_quicknav_cross_screen)
                                    ?.setOnClickListener(OverlayClickListener(panel, root, 27))
                            }
                            6 -> {
                                panel.bindRow(root, R.id.row_dock_quick, R.string.title_dock_quick, R.string.summary_dock_quick)
                                panel.findSwitchView(root, R.id.row_dock_quick)?.let {
                                    // inProgress is true only while the switch takes the saved
                                    // top_hub_pinned value (false when unset), and the listener is
                                    // attached only after that.
                                    panel.inProgress = true
                                    it.isChecked = panel.activity.launcherPrefs()
                                        .getBoolean("top_hub_pinned", false)
                                    panel.inProgress = false
                                    CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(2, panel))
                                }
                                root.findViewById<View>(R.id.row_dock_bg_color)
                                    ?.setOnClickListener(DockClickListener(panel, root, 20))
                                root.findViewById<View>(R.id.row_dock_icon_color)
                                    ?.setOnClickListener(DockClickListener(panel, root, 21))
                                root.findViewById<SeekBar>(R.id.top_spectrum_alpha_seek)
                                    ?.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 8))
                            }
                            7 -> {
                                // Binds one row per entry of DesktopCardVisibility.list, each with
                                // that entry's own row, title and summary ids. The loop variable
                                // shadows the outer card only inside this loop.
                                for (card in DesktopCardVisibility.list) {
                                    panel.bindRow(root, card.rowId, card.titleRes, card.summaryRes)
                                }
                                panel.bindOptionClicks(root)
                                panel.bindSwitchRow(root)
                                root.findViewById<View>(R.id.desktop_nav_home)
                                    ?.setOnClickListener(HubClickListener(panel, root, 0))
                                root.findViewById<View>(R.id.desktop_nav_apps)
                                    ?.setOnClickListener(HubClickListener(panel, root, 2))
                                root.findViewById<SeekBar>(R.id.desktop_overlay_seek)
                                    ?.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 0))
                            }
                            8 -> {
                                // Wires the notification list and clear buttons, the brightness
                                // seek bar and the listener toggle; each is skipped when its view
                                // is missing.
                                root.findViewById<View>(R.id.desktop_notifications_list)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 21))
                                root.findViewById<View>(R.id.desktop_notifications_clear)
                                    ?.setOnClickListener(NavItemClickListener(panel, root, 22))
                                root.findViewById<SeekBar>(R.id.top_spectrum_brightness_seek)
                                    ?.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 2))
                                panel.findSwitchView(root, R.id.desktop_notify_listener_toggle)
                                    ?.let { CheckBoxHelper.bindCheckListener(it, SettingToggleListener(panel, root, 6)) }
                            }
                            9 -> {
                                // The app lock row is bound in any case, but every other control
                                // on this page is wired only when the menu_crop_enabled switch
                                // exists. Without that switch, the notification, scale and flag
                                // controls get no listeners even if they are present.
                                panel.bindRow(root, R.id.app_lock_settings, R.string.title_app_lock_settings, R.string.summary_app_lock_settings)
                                val cropSwitch = panel.findSwitchView(root, R.id.menu_crop_enabled)
                                if (cropSwitch != null) {
                                    root.findViewById<View>(R.id.desktop_notifications_settings)
                                        ?.setOnClickListener(DockClickListener(panel, root, 27))
                                    root.findViewById<View>(R.id.desktop_notifications_access)
                                        ?.setOnClickListener(DockClickListener(panel, root, 28))
                                    root.findViewById<SeekBar>(R.id.launcher_scale_seek)
                                        ?.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 6))
                                    root.findViewById<View>(R.id.top_flag_list)
                                        ?.setOnClickListener(DockClickListener(panel, root, 29))
                                    root.findViewById<View>(R.id.top_flag_import)
                                        ?.setOnClickListener(OverlayClickListener(panel, root, 0))
                                    root.findViewById<SeekBar>(R.id.top_flag_page_alpha_seek)
                                        ?.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 7))
                                    panel.findSwitchView(root, R.id.app_lock_settings)
                                        ?.let { CheckBoxHelper.bindCheckListener(it, SettingToggleListener(panel, root, 11)) }
                                    CheckBoxHelper.bindCheckListener(cropSwitch, SwitchListener(panel, root, cropSwitch, 7))
                                }
                            }
                            10, 11, 12, 13, 14, 15 -> {
                                when (card.ordinal) {
                                    10 -> {
                                        // The page is prepared first, then the section controller
                                        // is reset and attached to section_container, or to root
                                        // when that container is absent.
                                        panel.prepareSectionPage(root)
                                        val controller = panel.sectionController()
                                        controller.reset()
                                        val container = root.findViewById<View>(R.id.section_container)
                                        controller.attach(container ?: root)
                                    }
                                    15 -> {
                                        // The media island row gets its own title text and a
                                        // highlighted option title before the version, nav, flag
                                        // and nav bar rows are bound.
                                        root.findViewById<View>(R.id.media_island_info)?.let {
                                            it.findViewById<TextView>(R.id.status_bar_option_title)
                                                ?.setText(R.string.title_media_island_info)
                                            panel.setHighlightedTitle(
                                                it.findViewById<TextView>(R.id.option_title),
                                                R.string.title_media_island,
                                            )
                                        }
                                        panel.bindVersionRow(root)
                                        panel.refreshNavItems(root)
                                        panel.bindFlagRow(root)
                                        panel.bindNavBarButtons(root)
                                        panel.bindRow(root, R.id.row_mask_enabled, R.string.title_dev_unlock, R.string.summary_mask_enabled)
                                        panel.findSwitchView(root, R.id.row_mask_enabled)?.let {
                                            // darkThemeEnabled is raised only while the mask
                                            // switch is set from
                                            // nav_bar_spectrum_follow_other_media. That value is
                                            // read directly from the launcher_prefs file with
                                            // false as the default, and the listener is attached
                                            // afterwards.
                                            panel.darkThemeEnabled = true
                                            it.isChecked = panel.activity.applicationContext
                                                .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                                                .getBoolean("nav_bar_spectrum_follow_other_media", false)
                                            panel.darkThemeEnabled = false
                                            CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(9, panel))
                                        }
                                        panel.findSwitchView(root, R.id.media_island_info)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SwitchListener(panel, it, root, 4)) }
                                    }
                                    12 -> {
                                        panel.bindRow(root, R.id.top_edge_gap, R.string.title_top_edge_gap, R.string.summary_top_edge_gap)
                                        panel.bindRow(root, R.id.speaker_mirror_mode, R.string.title_speaker_mirror_mode, R.string.summary_speaker_mirror_mode)
                                        panel.findSwitchView(root, R.id.top_edge_gap)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(7, panel)) }
                                        panel.findSwitchView(root, R.id.speaker_mirror_mode)?.let {
                                            // busy is raised only while the mirror switch copies
                                            // TrafficLightState.isEnabled; its listener is
                                            // attached afterwards.
                                            panel.busy = true
                                            val isEnabled = TrafficLightState.isEnabled(panel.activity)
                                            it.isChecked = isEnabled
                                            panel.busy = false
                                            CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(8, panel))
                                        }
                                        val pulseSeek = root.findViewById<SeekBar>(R.id.top_edge_pulse_seek)
                                        if (pulseSeek != null) {
                                            // The pulse seek bar gets its listener before
                                            // refreshSeekBar runs, and neither happens when the
                                            // seek bar is missing.
                                            pulseSeek.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 10))
                                            panel.refreshSeekBar(root)
                                        }
                                        val statusSeek = root.findViewById<SeekBar>(R.id.status_bar_alpha_seek)
                                        if (statusSeek != null) {
                                            // The 20 to 100 range is set before the listener and
                                            // setStatusBarAlpha, so any progress set later is
                                            // clamped by SeekBar into that range: a stored 10
                                            // would show as 20. SeekBar.min needs API level 26.
                                            statusSeek.min = 20; statusSeek.max = 100
                                            statusSeek.setOnSeekBarChangeListener(SpectrumSeekListener(panel, root, 9))
                                            panel.setStatusBarAlpha(root)
                                        }
                                    }
                                    13 -> {
                                        panel.bindRow(root, R.id.row_operation_up_left, R.string.title_operation_up_left, R.string.summary_operation_up_left)
                                        panel.bindRow(root, R.id.row_operation_up_right, R.string.title_operation_up_right, R.string.summary_operation_up_right)
                                        panel.bindSpectrumControls(root)
                                        panel.bindRow(root, R.id.row_color_alpha, R.string.title_color_alpha, R.string.summary_color_alpha)
                                        panel.bindRow(root, R.id.row_operation_viewline, R.string.title_operation_viewline, R.string.summary_operation_viewline)
                                        // These switches are the switch_widget children of each
                                        // row, found after bindRow has run for those rows;
                                        // showAlphaPercent runs last, once all toggles are wired.
                                        root.findViewById<View>(R.id.row_operation_up_left)
                                            ?.findViewById<ToggleSwitch>(R.id.switch_widget)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(3, panel)) }
                                        root.findViewById<View>(R.id.row_operation_up_right)
                                            ?.findViewById<ToggleSwitch>(R.id.switch_widget)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(4, panel)) }
                                        root.findViewById<View>(R.id.dock_preview)?.setOnClickListener(NavItemClickListener(panel, root, 19))
                                        root.findViewById<View>(R.id.dock_icon_preview)?.setOnClickListener(NavItemClickListener(panel, root, 20))
                                        root.findViewById<View>(R.id.row_color_alpha)
                                            ?.findViewById<ToggleSwitch>(R.id.switch_widget)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SettingToggleListener(panel, root, 4)) }
                                        root.findViewById<View>(R.id.row_operation_viewline)
                                            ?.findViewById<ToggleSwitch>(R.id.switch_widget)
                                            ?.let { CheckBoxHelper.bindCheckListener(it, SettingsToggleListener(5, panel)) }
                                        panel.showAlphaPercent(root)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    // Unlike the binding above, these last steps run on every successful show:
                    // activeAction becomes the card, the fourth provider runs with the page
                    // already visible, and showRows is applied to root.
                    panel.activeAction = card
                    (fourth as ValueProvider)()
                    HubSettingsPanel.showRows(root)
                }
            }
            2 -> {
                (first as Ref.BooleanRef).element = true
                val iconView = second as ImageView?
                if (iconView != null) iconView.alpha = 0.35f
                HubSettingsPanel.findButton(fourth as View)?.text =
                    (third as HubSettingsPanel).activity.getString(R.string.clipboard_history_empty)
            }
            3 -> {
                // Mode 3 slots: the BooleanRef, a bitmap that may be null, the target ImageView,
                // and the activity used for the toast. A null bitmap shows brand_logo plus a
                // qr_icon_alipay_fallback toast; otherwise the bitmap is shown.
                if (!(first as Ref.BooleanRef).element) {
                    val view = third as ImageView
                    val bitmap = second as Bitmap?
                    if (bitmap == null) {
                        view.setImageResource(R.drawable.brand_logo)
                        ToastHelper.showResource(fourth as MainActivity, false, R.string.qr_icon_alipay_fallback)
                    } else {
                        view.setImageBitmap(bitmap)
                    }
                }
            }
            4 -> {
                // Mode 4 slots: the dialog, the toggle to force on, and the row view and its
                // RuleItem, which are passed to onItemToggled in that order.
                val dialog = first as VehicleActionDialog
                // dirty is raised only while the toggle is forced on. onItemToggled is then
                // called explicitly with true, so the item is handled once, through that call.
                dialog.dirty = true
                val toggle = second as ToggleSwitch
                toggle.isChecked = true
                dialog.dirty = false
                dialog.onItemToggled(third as View, fourth as RuleItem, true, toggle)
            }
            else -> VehicleActionDialog.updateDurationText(first as ActionDraft, second as TextView, third as VehicleActionDialog, fourth as TextView)
        }
        return Unit
    }
}
