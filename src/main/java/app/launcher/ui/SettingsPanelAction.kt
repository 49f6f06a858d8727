/*
 * Runs one settings-panel step, picked by an integer index, against a view through a
 * DeskPanelController. The object holds only owner, view and index, and all mutable state lives in
 * the owner, the stores it returns, ExtrasPages and the singletons it calls. Several branches
 * chain into others by passing loadSectionView a new SettingsPanelAction with a different index.
 * The pairs are 14 to 17, 15 to 20, 22 to 21, 25 to 24 and the default branch to 28, and branch 1
 * hands index 22 to showPanel. Most page-binding branches first set the fullscreen title, hide the
 * info line and then bind their own controls.
 */
package app.launcher.ui

import android.content.Context
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import app.boot.SystemBarVisibility
import app.callback.ValueProvider
import app.cynetor.DoorMotion
import app.cynetor.CyneTorClickListener
import app.cynetor.CyneTorPanel
import app.cynetor.CyneTorToggleListener
import app.cynetor.DoorPosition
import app.cynetor.DoorWarning
import app.dock.pip.EqualizerPanel
import app.launcher.control.CheckedChangeDispatcher
import app.launcher.control.ClickDispatcher
import app.launcher.control.NavTarget
import app.launcher.task.ActionClickListener
import app.launcher.task.ButtonClickListener2
import app.launcher.task.GearState
import app.lyrics.LyricCipher
import app.lyrics.LyricWindowController
import app.settings.OverlayTarget
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeSettingsUi
import app.dock.DockAlignment
import app.widget.CheckBoxHelper
import app.widget.ToggleSwitch

/**
 * Each instance is a fixed command whose index selects the branch in invoke, so building one and
 * invoking it later replays the same step on the same view.
 */
class SettingsPanelAction : ValueProvider {
    val owner: DeskPanelController
    val view: View
    val index: Int

    constructor(owner: DeskPanelController, view: View, index: Int) {
        this.index = index
        this.owner = owner
        this.view = view
    }

    /**
     * This constructor sets the same three fields as the one above, with the first two arguments
     * swapped. The chained branches in invoke build their follow-up actions with this form.
     */
    constructor(view: View, owner: DeskPanelController, index: Int) {
        this.index = index
        this.view = view
        this.owner = owner
    }

    /**
     * Indices 0 to 28 have their own branches. Any other value, including negative ones, falls to
     * else and loads the lyric section.
     */
    override fun invoke() {
        when (index) {
            0 -> owner.adjustScrollLayout(view)
            1 -> owner.showPanel(SettingsPanelAction(owner, view, 22), view)
            2 -> owner.openHubSettings(view)
            3 -> {
                // owner.clickable is true only while the nav-bar switch is checked from code and
                // is reset before setNavBarLightStyle runs. If findSwitchView returns null, only
                // the flag flip and the style call happen.
                owner.clickable = true
                val toggle = owner.findSwitchView(view, R.id.settings_toggle_nav_bar)
                toggle?.isChecked = true
                owner.clickable = false
                owner.setNavBarLightStyle(view, true)
            }
            4 -> owner.showPage(view, HubType.Language, false, false)
            5 -> owner.showPage(view, HubType.Theme, true, false)
            6 -> {
                // The current extras page is cleared before the Extras hub is shown.
                ExtrasPages.clearCurrent()
                owner.showPage(view, HubType.Extras, false, false)
            }
            7 -> owner.showPage(view, HubType.Donate, false, false)
            8 -> owner.bindAppCounts(view)
            9 -> owner.updateCountText(view)
            10 -> {
                // This branch acts only while settings are showing and this view is still the
                // owner's root view. A view from an earlier panel, or a layout without the notice
                // panel, does nothing.
                if (owner.activity.isSettingsShowing() && owner.rootView === view) {
                    val panel = view.findViewById<View>(R.id.settings_about_notice_panel)
                    if (panel != null) {
                        owner.loadAboutNotice(view)
                    }
                }
            }
            11 -> {
                // pendingView is cleared first, and then ADB status is refreshed for this view.
                owner.pendingView = null
                owner.refreshAdbStatus(view)
            }
            12 -> {
                owner.showPage(view, HubType.Theme, true, false)
                owner.showRows(view)
            }
            13 -> owner.loadSectionView(view, OverlayTarget.SOUND_BROADCAST, PermissionCallback(view, owner, 10))
            // The click-sound section is loaded with a follow-up action of index 17, the
            // nav-buttons binding branch below.
            14 -> owner.loadSectionView(view, OverlayTarget.CLICK_SOUND, SettingsPanelAction(view, owner, 17))
            // The door-warning section is loaded with a follow-up action of index 20, the trunk
            // binding branch below.
            15 -> owner.loadSectionView(view, OverlayTarget.DOOR_WARN, SettingsPanelAction(view, owner, 20))
            16 -> {
                // findViewById returns null on layouts without these ids, and the safe calls then
                // skip the title and info updates.
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_boot_launch)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                owner.bindBootLaunchApp(view)
                owner.bindOemDesktopOption(view)
            }
            17 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_nav_buttons)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                // controller.bindButtons runs on every visit. navPanel.expanded is set true on the
                // first pass and never reset here, so the enable and keep-bar listeners are
                // attached only once per store.
                val navPanel = owner.getSettingsStore()
                val controller = navPanel.controller
                controller.bindButtons(view)
                if (!navPanel.expanded) {
                    navPanel.expanded = true
                    val enableToggle = view.findViewById<View>(R.id.settings_toggle_enable)
                    enableToggle?.setOnClickListener(ClickDispatcher(navPanel, 0, view))
                    val row = view.findViewById<View>(R.id.settings_toggle_keep_bar)
                    val keepBar = row?.findViewById<ToggleSwitch>(R.id.switch_widget)
                    if (keepBar != null) {
                        CheckBoxHelper.setCheckedListener(keepBar, CheckedChangeDispatcher(0, navPanel))
                    }
                }
                // a slot picked before the panel was reopened is consumed once
                val target = controller.pendingSlot
                controller.pendingSlot = null
                // Only GearState.CLICK opens the slot page, setting state to FILES, hiding the
                // assign hint and swapping the title. A null or any other pending slot shows the
                // main nav page.
                if (target == GearState.CLICK) {
                    navPanel.state = NavTarget.FILES
                    val hint = view.findViewById<View>(R.id.settings_click_assign_hint)
                    hint?.visibility = View.GONE
                    controller.showSlot(view, target)
                    val slotTitle = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                    slotTitle?.setText(R.string.nav_select_install)
                } else {
                    navPanel.showMain(view)
                }
            }
            18 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_desktop_clock)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                owner.bindDesktopClockSettings(view)
            }
            19 -> {
                // All system-bar visibility state is reset before the desktop page is bound.
                SystemBarVisibility.resetAll()
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_desktop)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                owner.bindFeatureCheckboxes(view)
                val activity = owner.activity
                // The desktop_dock_card_align key is read from launcher_prefs, and a missing key
                // gives "left". Any value other than exactly "center" or "right" maps to LEFT, so
                // "Center" with a capital letter also gives LEFT.
                val align = activity.applicationContext
                    .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getString("desktop_dock_card_align", "left")
                val side = when (align) {
                    "center" -> DockAlignment.CENTER
                    "right" -> DockAlignment.RIGHT
                    else -> DockAlignment.LEFT
                }
                owner.bindSideSelection(view, side)
                // The side selection is bound before the card alpha slider is set up.
                owner.initCardAlphaSlider(view)
            }
            20 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_trunk)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                val panel = owner.getAppearanceStore()
                // panel.busy is set before the trunk page's rows and listeners are wired and is
                // not cleared here. Later visits skip the wiring and only handle the pending file
                // and door below.
                if (!panel.busy) {
                    panel.busy = true
                    CyneTorPanel.bindRow(view, R.id.settings_toggle_door_trunk, R.string.cfg_trunk_title, R.string.cfg_trunk_desc)
                    CyneTorPanel.bindRow(view, R.id.settings_toggle_key_trunk, R.string.cfg_key_trunk_title, R.string.cfg_key_trunk_desc)
                    CyneTorPanel.bindRow(view, R.id.settings_toggle_brake, R.string.cfg_brake_title, R.string.cfg_brake_desc)
                    CyneTorPanel.bindRow(view, R.id.settings_toggle_emrg_braking, R.string.cfg_emrg_title, R.string.cfg_emrg_desc)
                    // The listener codes go by row id: door trunk 1, key trunk 2, emergency
                    // braking 3 and brake 0. A switch missing from the layout gets no listener.
                    val trunkSwitch = CyneTorPanel.findSwitch(view, R.id.settings_toggle_door_trunk)
                    trunkSwitch?.let { CheckBoxHelper.setCheckedListener(it, CyneTorToggleListener(1, panel, view)) }
                    val keySwitch = CyneTorPanel.findSwitch(view, R.id.settings_toggle_key_trunk)
                    keySwitch?.let { CheckBoxHelper.setCheckedListener(it, CyneTorToggleListener(2, panel, view)) }
                    val brakeSwitch = CyneTorPanel.findSwitch(view, R.id.settings_toggle_emrg_braking)
                    brakeSwitch?.let { CheckBoxHelper.setCheckedListener(it, CyneTorToggleListener(3, panel, view)) }
                    val emrgSwitch = CyneTorPanel.findSwitch(view, R.id.settings_toggle_brake)
                    emrgSwitch?.let { CheckBoxHelper.setCheckedListener(it, CyneTorToggleListener(0, panel, view)) }
                    // Each doorRows pair gets an ActionClickListener built from its second value
                    // and 3, and each stateRows pair below uses 2. Rows whose ids are absent are
                    // skipped.
                    CyneTorPanel.doorRows().forEach { (rowId, pos) ->
                        val row = view.findViewById<View>(rowId)
                        row?.setOnClickListener(ActionClickListener(panel, view, pos, 3))
                    }
                    CyneTorPanel.stateRows().forEach { (rowId, motion) ->
                        val row = view.findViewById<View>(rowId)
                        row?.setOnClickListener(ActionClickListener(panel, view, motion, 2))
                    }
                    view.findViewById<View>(R.id.settings_door_trunk)?.setOnClickListener(
                        CyneTorClickListener(panel, view, 0)
                    )
                    // The front-left door uses ButtonClickListener2 with 1. The other doors use
                    // CyneTorClickListener with 0 for the trunk, 1 for front right, 2 for rear
                    // right, 3 for rear left and 4 for the hood.
                    view.findViewById<View>(R.id.settings_door_front_left)?.setOnClickListener(
                        ButtonClickListener2(1, panel)
                    )
                    view.findViewById<View>(R.id.settings_door_front_right)?.setOnClickListener(
                        CyneTorClickListener(panel, view, 1)
                    )
                    view.findViewById<View>(R.id.settings_door_rear_right)?.setOnClickListener(
                        CyneTorClickListener(panel, view, 2)
                    )
                    view.findViewById<View>(R.id.settings_door_rear_left)?.setOnClickListener(
                        CyneTorClickListener(panel, view, 3)
                    )
                    view.findViewById<View>(R.id.settings_door_hood)?.setOnClickListener(
                        CyneTorClickListener(panel, view, 4)
                    )
                }
                // lastFile and lastDoor are copied and both cleared before use, so a pending pick
                // is handled on one visit only. If either of them was null, the main page is
                // shown.
                val last = panel.lastFile
                val lastDoor = panel.lastDoor
                panel.lastFile = null
                panel.lastDoor = null
                if (last != null && lastDoor != null) {
                    // first motion for which any door position maps to the pending gear
                    var motion: DoorMotion? = null
                    // The outer loop walks DoorMotion in declaration order, and the labelled break
                    // ends both loops at the first match. If two motions both yield last, the
                    // earlier one wins, and with no match the motion stays null and STILL is
                    // passed.
                    outer@ for (state in DoorMotion.entries) {
                        for (mode in DoorPosition.entries) {
                            if (DoorWarning.soundCode(mode, state) == last) {
                                motion = state
                                break@outer
                            }
                        }
                    }
                    panel.showFiles(view, lastDoor, motion ?: DoorMotion.STILL)
                } else {
                    panel.showMain(view)
                }
            }
            21 -> {
                // The battery probe detail panel is shown and told about the activity. Then
                // hideKeyboard gets the detail container, which is null if the layout lacks it.
                BatteryProbeSettingsUi.showDetailPanel(view)
                BatteryProbeSettingsUi.onShowDetail(view, owner.activity)
                owner.hideKeyboard(view.findViewById<View>(R.id.extras_detail_container))
            }
            22 -> {
                // ExtrasPages.current becomes BatteryHealth before the section load starts, and
                // the follow-up is index 21.
                ExtrasPages.current = ExtrasPage.BatteryHealth
                owner.loadSectionView(view, OverlayTarget.EXTRAS_BATT, SettingsPanelAction(view, owner, 21))
            }
            23 -> owner.openHub(view)
            24 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_equalizer)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                // If inflateSettingsLayout returns null, both the equalizer binding and the
                // keyboard hiding are skipped. The as cast throws if hubFiveHandler.value is not
                // an EqualizerPanel.
                val eqView = owner.inflateSettingsLayout(view)
                if (eqView != null) {
                    (owner.hubFiveHandler.value as EqualizerPanel).bind(eqView)
                    owner.hideKeyboard(view.findViewById<View>(R.id.eq_content))
                }
            }
            25 -> {
                // The battery detail is hidden before the current page switches to Equalizer, and
                // the follow-up is index 24.
                BatteryProbeSettingsUi.hideDetail(view)
                ExtrasPages.current = ExtrasPage.Equalizer
                owner.loadSectionView(view, OverlayTarget.EXTRAS_EQ, SettingsPanelAction(view, owner, 24))
            }
            26 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.panel_orientation_lock)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                // The orientation layout is inflated before the lock panel binds to the view.
                owner.inflateOrientationLayout(view)
                owner.getOrientationLockPanel().bind(view)
                owner.hideKeyboard(view.findViewById<View>(R.id.orientation_content))
            }
            27 -> {
                // This branch returns from a sub-page to the Extras list. Traffic overlay settings
                // are saved first, and then activeAction is dropped, the battery detail hidden and
                // the current page cleared. The view state is reset before the Extras card section
                // is applied and the battery entry tile is refreshed.
                owner.saveTrafficOverlaySettings()
                owner.activeAction = null
                BatteryProbeSettingsUi.hideDetail(view)
                ExtrasPages.clearCurrent()
                CheckBoxHelper.resetViewState(view)
                owner.applyCardSection(HubType.Extras, view)
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                val activity = owner.activity
                title?.text = activity.getString(R.string.pip_theme_extras)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                BatteryProbeSettingsUi.refreshEntryTile(view, activity)
                owner.hideKeyboard(view.findViewById<ScrollView>(R.id.extras_content))
            }
            28 -> {
                val title = view.findViewById<TextView>(R.id.settings_fullscreen_title)
                title?.text = owner.activity.getString(R.string.extras_lyric_title)
                val info = view.findViewById<TextView>(R.id.settings_fullscreen_info)
                info?.visibility = View.GONE
                LyricWindowController.mainHandler
                // The spectrum switch follows isLyricWindowEnabled, while the lyric prefs switch
                // below follows isLocalEnabled.
                owner.bindSpectrumSwitch(LyricWindowController.isLyricWindowEnabled(owner.activity))
                val lyricOn = LyricWindowController.isLocalEnabled(owner.activity)
                val prefs = owner.rootView?.findViewById<View>(R.id.settings_toggle_lyric_prefs)
                if (prefs != null) {
                    // busy3 is true only while the prefs switch is set from code. If rootView is
                    // null, or it has no prefs row, this switch is left as it is.
                    owner.busy3 = true
                    val pref = prefs.findViewById<ToggleSwitch>(R.id.switch_widget)
                    pref?.isChecked = lyricOn
                    owner.busy3 = false
                }
                LyricWindowController.isKaraokeActive(owner.activity)
                owner.rootView?.let { owner.bindSwitchState(it) }
                owner.bindWindowModeOptions()
                val cachedOutline = LyricCipher.outlineEnabledCache
                // Only a null cache triggers the prefs read, with lyric_outline_enabled defaulting
                // to false, and the result is stored back. A cached false is used as it is without
                // touching the prefs.
                val outline = cachedOutline ?: run {
                    val value = owner.activity.applicationContext
                        .getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .getBoolean("lyric_outline_enabled", false)
                    LyricCipher.outlineEnabledCache = value
                    value
                }
                val outlineRow = owner.rootView?.findViewById<View>(R.id.settings_toggle_outline_stroke)
                if (outlineRow != null) {
                    // hubSelected is held true only while the outline switch is set from code, in
                    // the same pattern as busy3 above.
                    owner.hubSelected = true
                    val outlineSwitch = outlineRow.findViewById<ToggleSwitch>(R.id.switch_widget)
                    outlineSwitch?.isChecked = outline
                    owner.hubSelected = false
                }
                val autoMode = LyricWindowController.isHideWhenNotPlaying(owner.activity)
                val autoRow = owner.rootView?.findViewById<View>(R.id.settings_toggle_lyric_auto)
                if (autoRow != null) {
                    // blocked is held true only while the auto-hide switch is set from code. Its
                    // value comes from isHideWhenNotPlaying.
                    owner.blocked = true
                    val autoSwitch = autoRow.findViewById<ToggleSwitch>(R.id.switch_widget)
                    autoSwitch?.isChecked = autoMode
                    owner.blocked = false
                }
                // These rows bind against view, while the three switches above were looked up on
                // owner.rootView.
                owner.bindModeSeekRow(view)
                owner.bindLyricColor(view)
                owner.refreshLyricCache(view)
                owner.bindSwitchState(view)
                owner.hideKeyboard(view.findViewById<View>(R.id.lyric_fragment_container))
            }
            else -> {
                // This is the default for index 29 and up or any negative index. The battery
                // detail is hidden, the current page is set to Lyric, and the lyric section is
                // loaded with follow-up 28.
                BatteryProbeSettingsUi.hideDetail(view)
                ExtrasPages.current = ExtrasPage.Lyric
                owner.loadSectionView(view, OverlayTarget.EXTRAS_LYRIC, SettingsPanelAction(view, owner, 28))
            }
        }
    }
}
