/*
 * Drives a rule editor for vehicle automation rules: a card list filtered by all/enabled/disabled
 * tabs, an edit dialog for one rule draft, and tabbed pickers for a draft's conditions and
 * actions. rebuildItemList draws cards from BuiltinRules.filterRules using the shared filter
 * field. onItemToggled and resetFilter first persist the change, may then drop the filter back to
 * ALL, call onChanged and rebuild the list. showEditDialog copies a rule or builtin into one
 * ActionDraft and hands that same object to every listener and to SaveRuleAction. loadAppActions
 * and showFilterDialog open pickers through showOptionDialog, which draws group tabs and an option
 * grid whose per-group selections sit in one map. The companion holds static helpers, among them
 * conflict checks on sets of action types and position conditions.
 */
package app.solvivia

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import app.actions.RemoveActionClick
import app.boot.LauncherSystemBars
import app.common.AppRefreshTask
import app.common.GroupLookup
import app.common.RunActionClick
import app.tasks.ui.UiActionRunnable
import app.format.ActionLabelFormatter
import app.format.RemoveEntryAction
import app.launcher.ui.AlertLevel
import app.launcher.ui.AppEntry
import app.launcher.ui.AppListHelper
import app.launcher.ui.DelayEditClick
import app.launcher.ui.DialogHelper
import app.launcher.ui.InvokeClick
import app.launcher.ui.PromptDialogUtil
import app.launcher.ui.SwitchCheckListener
import app.launcher.ui.ToastHelper
import app.apps.LicenseManager
import app.pickers.SelectionToggle
import app.settings.SettingsTheme
import app.tasks.ManualRunTask
import app.tasks.RemoveGearAction
import app.fileimport.CustomFontManager
import app.ui.FilterGroupOptions
import app.fileimport.ViewTask
import app.widget.CheckBoxHelper
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

/**
 * Holds the host activity, which serves as the Context for every inflation, string lookup and
 * dialog here. It also holds onChanged, which resetFilter and onItemToggled call after each change
 * and before they rebuild the list.
 */
class VehicleActionDialog(
    val activity: AppCompatActivity,
    val onChanged: () -> Unit
) {
    // true while a switch is updated from code
    var dirty = false
    var busy = false
    /**
     * Current tab of the rule list, shared by rebuildItemList (which rules are drawn) and
     * updateTabColors (which tab is highlighted); starts at ALL.
     */
    var filter: RuleFilter = RuleFilter.ALL

    /**
     * Falls back to ALL only when a non-ALL filter would now show no rules, for example DISABLED
     * with no disabled rule left. Tab colours are redrawn only when the filter changes. onChanged
     * and the rebuild run in every case.
     */
    fun resetFilter(dialogView: View) {
        val current = filter
        // The ALL test comes first, so filterRules is never queried while showing everything.
        if (current != RuleFilter.ALL && BuiltinRules.filterRules(activity, current).isEmpty()) {
            filter = RuleFilter.ALL
            refreshFilterTabs(this, dialogView)
        }
        onChanged()
        rebuildItemList(dialogView)
    }

    /**
     * Handles a flip of a card's switch. Turning a rule on first checks it against the other
     * rules. On a conflict it shows a toast, sets the switch back off and returns without saving
     * anything. Otherwise it saves the new state and may reset the filter, then calls onChanged
     * and rebuilds the list.
     */
    fun onItemToggled(
        dialogView: View,
        item: RuleItem,
        isChecked: Boolean,
        toggle: SwitchCompat
    ) {
        val hostActivity = activity
        if (isChecked) {
            // A builtin is checked through its rule template. A custom rule that can no longer be
            // found by id counts as no conflict, so the toggle goes on to be saved.
            val conflict = when (item) {
                is BuiltinItem -> {
                    val kind = item.kind
                    BuiltinRules.hasConflict(hostActivity, BuiltinRules.toRule(kind), selfKind = kind)
                }

                is CustomItem -> {
                    val ruleId = item.config.id
                    val config = SeatLevels.findRule(hostActivity, ruleId)
                    if (config == null) false else BuiltinRules.hasConflict(hostActivity, config, ruleId)
                }
            }
            if (conflict) {
                ToastHelper.show(hostActivity, false, 2131822365)
                // dirty is raised only for this one assignment and cleared right after.
                // rebuildItemList uses the same bracket when it sets each card's starting state.
                dirty = true
                toggle.isChecked = false
                dirty = false
                return
            }
        }

        // A builtin stores only its on/off preference. A custom rule is rewritten only when the
        // stored enabled flag differs, so flipping to the state already stored causes no write.
        // applyRules still runs for every custom toggle.
        when (item) {
            is BuiltinItem -> {
                BuiltinRules.savePref(hostActivity, item.kind, isChecked)
            }

            is CustomItem -> {
                val ruleId = item.config.id
                val config = SeatLevels.findRule(hostActivity, ruleId)
                if (config != null && config.enabled != isChecked) {
                    SeatLevels.saveRule(hostActivity, config.copy(enabled = isChecked))
                }
                if (!isChecked) {
                    // Called on every switch-off, including when findRule returned null above.
                    SolviViaEngine.forgetRule(ruleId)
                }
                BuiltinRules.applyRules(hostActivity)
            }
        }

        // A rule switched off under ENABLED, or on under DISABLED, no longer matches the tab.
        // Moving to ALL keeps its card in the rebuilt list.
        val current = filter
        if ((current == RuleFilter.ENABLED && !isChecked) || (current == RuleFilter.DISABLED && isChecked)) {
            filter = RuleFilter.ALL
            refreshFilterTabs(this, dialogView)
        }
        onChanged()
        rebuildItemList(dialogView)
    }

    /**
     * Takes a fraction of the display width: 0.68 when the smaller value from
     * LauncherSystemBars.screenSize is under 900, else 0.58. Example: width 1920 with a short side
     * of 720 gives 1920 × 0.68 = 1305.6, truncated to 1305 px. showOptionDialog also builds its
     * width from this value.
     */
    fun dialogWidth(): Int {
        val displayMetrics = activity.resources.displayMetrics
        val size = LauncherSystemBars.screenSize(activity)
        val factor = if (Math.min(size.first, size.second) < 900) 0.68f else 0.58f
        return (displayMetrics.widthPixels * factor).toInt()
    }

    /**
     * Opens the editor for an existing rule (rule set), for a new rule seeded from a builtin
     * (prefilledOverride set), or for an empty draft. rule wins when both are given. Every widget,
     * listener and sub-dialog here shares the same ActionDraft object, initial, and so does
     * SaveRuleAction.
     */
    fun showEditDialog(dialogView: View, rule: VehicleRule?, prefilledOverride: BuiltinItem?) {
        // Only the builtin's kind goes on to SaveRuleAction; the rest of prefilledOverride is used
        // just to build the draft below.
        val prefilledBuiltin = prefilledOverride?.kind
        val initial =
            if (rule != null) {
                // inverse survives only for a rule with more than one condition that is not
                // GEAR_ENTER. This is the same condition under which updateToggleButtons shows the
                // inverse switch pair.
                val inverse = rule.inverse && rule.kind != DoorKind.GEAR_ENTER && rule.conditionCount() > 1
                // A delay not found in SeatLevels.delayOptions loads as 0, so the draft only ever
                // starts with a listed delay value.
                val delay = if (SeatLevels.delayOptions.indexOf(rule.delaySeconds) >= 0) rule.delaySeconds else 0
                ActionDraft(
                    delaySeconds = delay,
                    id = rule.id,
                    name = rule.name,
                    gears = rule.gears.toMutableList(),
                    speeds = rule.speeds.toMutableList(),
                    positions = rule.positions.toMutableList(),
                    actions = rule.actions.toMutableList(),
                    kind = rule.kind,
                    enabled = rule.enabled,
                    inverse = inverse,
                    optionOne = rule.optionOne,
                    optionTwo = rule.optionTwo,
                    optionThree = rule.optionThree,
                    optionFour = rule.optionFour
                )
            } else if (prefilledOverride != null) {
                // Copies the builtin template's conditions and actions into fresh mutable lists,
                // so edits never reach the template. id and name start empty, enabled comes from
                // the list item, and the option flags keep ActionDraft's defaults.
                val builtins = BuiltinRules.toRule(prefilledOverride.kind)
                ActionDraft(
                    id = "",
                    name = "",
                    gears = builtins.gears.toMutableList(),
                    speeds = builtins.speeds.toMutableList(),
                    positions = builtins.positions.toMutableList(),
                    actions = builtins.actions.toMutableList(),
                    kind = builtins.kind,
                    enabled = prefilledOverride.enabled,
                    inverse = false
                )
            } else {
                ActionDraft()
            }

        val context = activity
        // Inflated without a parent; PromptDialogUtil receives it below as the dialog's custom
        // view.
        val view =
            LayoutInflater.from(context).inflate(2131492977, null, false)

        val nameInput = view.findViewById<EditText>(2131296785)
        val conditionList = view.findViewById<LinearLayout>(2131297048)
        val actionList = view.findViewById<LinearLayout>(2131297047)
        val delayValue = view.findViewById<TextView>(2131298049)
        val delayClear = view.findViewById<TextView>(2131298048)
        val optionOneSwitch = view.findViewById<SwitchCompat>(2131297515)
        val optionTwoSwitch = view.findViewById<SwitchCompat>(2131297513)
        val optionThreeSwitch = view.findViewById<SwitchCompat>(2131297514)
        val optionFourSwitch = view.findViewById<SwitchCompat>(2131297516)

        // Values are set before any checked listener is attached, so filling the switches here
        // never calls DraftSwitchListener.
        nameInput?.setText(initial.name)
        optionOneSwitch?.isChecked = initial.optionOne
        optionTwoSwitch?.isChecked = initial.optionTwo
        optionThreeSwitch?.isChecked = initial.optionThree
        optionFourSwitch?.isChecked = initial.optionFour

        // The number given to DraftSwitchListener does not follow the switch order (one→3, two→0,
        // three→1, four→2). Keep each pairing as it stands when moving or adding a switch.
        if (optionOneSwitch != null) {
            CheckBoxHelper.setOnCheckedChange(optionOneSwitch, DraftSwitchListener(initial, 3))
        }
        if (optionTwoSwitch != null) {
            CheckBoxHelper.setOnCheckedChange(optionTwoSwitch, DraftSwitchListener(initial, 0))
        }
        if (optionThreeSwitch != null) {
            CheckBoxHelper.setOnCheckedChange(optionThreeSwitch, DraftSwitchListener(initial, 1))
        }
        if (optionFourSwitch != null) {
            CheckBoxHelper.setOnCheckedChange(optionFourSwitch, DraftSwitchListener(initial, 2))
        }

        val filterContainer = view.findViewById<View>(2131297378)
        val filterLabel = view.findViewById<TextView>(2131296584)
        val filterMode = view.findViewById<TextView>(2131296583)
        // Shows or hides the inverse switch pair for the current draft. Both click handlers get
        // the same views, told apart only by the trailing 0 or 1, so either can redraw the pair.
        updateToggleButtons(initial, filterContainer, this, filterLabel, filterMode)
        filterLabel?.setOnClickListener(InverseModeClick(initial, filterContainer, this, filterLabel, filterMode, 0))
        filterMode?.setOnClickListener(InverseModeClick(initial, filterContainer, this, filterLabel, filterMode, 1))

        // The delay text is drawn once here. DelayEditClick receives the same two views, so it can
        // redraw them after an edit.
        updateDurationText(initial, delayValue, this, delayClear)
        view.findViewById<View>(2131297379)?.setOnClickListener(
            DelayEditClick(this, initial, delayValue, delayClear, 5)
        )

        // Draws the condition and action rows from the draft. It is the same call the row handlers
        // go through to redraw after a change.
        populateSelectionViews(this, conditionList, initial, actionList, filterContainer, filterLabel, filterMode)

        // Both add buttons use AddEntryClick and differ only in the leading 0 or 1. Each gets
        // every container and toggle view so it can redraw the whole editor.
        view.findViewById<View>(2131296582)?.setOnClickListener(
            AddEntryClick(0, filterContainer, conditionList, actionList, filterLabel, filterMode, initial, this)
        )
        view.findViewById<View>(2131296581)?.setOnClickListener(
            AddEntryClick(1, filterContainer, conditionList, actionList, filterLabel, filterMode, initial, this)
        )

        // The first title is used only for a fully new, unseeded rule. Editing a rule and seeding
        // from a builtin share the second.
        val dialogTitle = if (rule == null && prefilledOverride == null) 2131822430 else 2131822408

        val maxDialogWidth = dialogWidth()
        // Shared with SaveRuleAction; nothing else in this method reads it.
        val saved = Ref.BooleanRef()
        val title = context.getString(dialogTitle)
        val defaultButtonText = context.getString(2131822441)

        val positiveAction =
            SaveRuleAction(
                saved,
                initial,
                nameInput,
                optionOneSwitch,
                optionTwoSwitch,
                optionThreeSwitch,
                optionFourSwitch,
                this,
                prefilledBuiltin,
                dialogView
            )

        val cancelText = context.getString(2131821406)

        val usableHeight = DialogHelper.usableHeight(context, 0)
        val screenSize = LauncherSystemBars.screenSize(context)
        // Example: display height 1080 with a short side of 720 gives 1080 × 0.84 = 907.2,
        // truncated to 907 px. If usableHeight is 800, the cap below lowers this to 800.
        val sizeFactor = if (Math.min(screenSize.first, screenSize.second) < 900) 0.84f else 0.78f
        val maxHeight =
            (context.resources.displayMetrics.heightPixels * sizeFactor).toInt()

        val thresholdPx = DialogHelper.dp(context, 200)

        // The lower bound is the smaller of 200 dp and usableHeight. This keeps it from ever
        // exceeding the upper bound, and coerceIn throws IllegalArgumentException when min is
        // greater than max.
        val heightLimit =
            if (thresholdPx > usableHeight) usableHeight else thresholdPx

        // The result lies between that lower bound and usableHeight. A very short display still
        // gets up to 200 dp, but never more than usableHeight.
        val heightCapPx = maxHeight.coerceIn(heightLimit, usableHeight)

        PromptDialogUtil.show(
            context = context,
            title = title,
            customView = view,
            alertLevel = AlertLevel.NONE,
            defaultButtonText = defaultButtonText,
            positiveAction = positiveAction,
            cancelText = cancelText,
            maxDialogWidthPx = maxDialogWidth,
            maxDialogHeightPx = heightCapPx,
            opaqueCustomViewBackground = true
        )
    }

    /**
     * Colours the header: the selected tab gets the highlight drawable with white text, and the
     * header bar gets its own drawable. updateTabColors then styles the three filter tabs from the
     * filter field. mutate() gives each view its own drawable state, so one view's drawable
     * changes do not reach other users of the same resource.
     */
    fun styleHeader(dialogView: View) {
        val context = SettingsTheme.themed(activity)

        val selectedTab = dialogView.findViewById<TextView>(2131296586)
        if (selectedTab != null) {
            selectedTab.setTextColor(Color.WHITE)
            selectedTab.background = context.getDrawable(2131230911)?.mutate()
        }

        val headerBar = dialogView.findViewById<View>(2131297018)
        if (headerBar != null) {
            headerBar.background = context.getDrawable(2131230912)?.mutate()
        }

        updateTabColors(context, dialogView)

        // Posted to the view's queue, so the task runs after the current pass rather than inside
        // this call.
        dialogView.post(ViewTask(dialogView, 3))
    }

    /**
     * Opens the action picker for draft u. It assembles ten action groups, builds the app group
     * from the cached app list or a live PackageManager query, and preselects u.actions unless z
     * is true. It then hands everything to showOptionDialog, with DecodeTask as the confirm step
     * that receives onDone.
     */
    fun loadAppActions(u: ActionDraft, z: Boolean, onDone: () -> Unit) {
        val context: Context = activity
        // Starts an app-list refresh on AppListHelper.executor without waiting for it. The code
        // below reads whatever cache exists at this moment.
        AppListHelper.executor.execute(AppRefreshTask(context, 15))

        // Keeps only AppEntry items whose trimmed package name is not empty. A cache that is
        // absent or yields no usable entries falls through to the live query.
        val cached: ArrayList<LyricsResult>? = AppListHelper.getCachedEntries(context)?.apps?.let { apps ->
            val result = ArrayList<LyricsResult>()
            for (entry in apps.filterIsInstance<AppEntry>()) {
                val pkg = entry.info.activityInfo?.packageName?.trim() ?: ""
                if (pkg.isNotEmpty()) {
                    result.add(LyricsResult(pkg, entry.label))
                }
            }
            result
        }

        val apps: List<LyricsResult> =
            if (cached != null && cached.isNotEmpty()) {
                cached.distinctBy { it.packageName }
            } else {
                // Any exception from the query yields an empty list, so the app group then holds
                // only the music entry and any missing apps. distinctBy keeps the first entry for
                // each package.
                runCatching {
                    AppListHelper.queryLaunchableApps(context)
                        .mapNotNull { info ->
                            val pkg = info.activityInfo?.packageName?.trim() ?: ""
                            if (pkg.isEmpty()) {
                                null
                            } else {
                                LyricsResult(pkg, info.loadLabel(context.packageManager).toString())
                            }
                        }
                        .distinctBy { it.packageName }
                }.getOrDefault(emptyList())
            }

        val installedPkgSet = apps.map { it.packageName }.toSet()

        // OPEN_APP actions whose package is no longer installed
        val uniqueRemovedApps = u.actions
            .filter { it.kind == ActionType.OPEN_APP && !it.value.isBlank() && it.value !in installedPkgSet }
            .distinctBy { it.value }

        // Built in the same order as displayLabels: the music entry, then each installed app, then
        // each missing package. Position i in one list matches position i in the other, so keep
        // the two in step.
        val actionItems = buildList {
            add(ActionItem(ActionType.OPEN_MUSIC, ""))
            for (app in apps) {
                add(ActionItem(ActionType.OPEN_APP, app.packageName.trim()))
            }
            addAll(uniqueRemovedApps)
        }

        val displayLabels = buildList {
            add(context.getString(2131822333))
            for (app in apps) {
                add(app.label)
            }
            for (missing in uniqueRemovedApps) {
                // A missing app is labelled through a format string with its package name, since
                // no app label is available for it.
                add(context.getString(2131822332, missing.value))
            }
        }

        // One item per preset kind, each with an empty value. The labels come from
        // VolumePresets.percentOf and show 0 when a kind has no percentage.
        val volumeActions = ArrayList<ActionItem>(VolumePresets.kinds.size)
        for (kind in VolumePresets.kinds) {
            val value = if (kind == ActionType.OPEN_APP) "".trim() else ""
            volumeActions.add(ActionItem(kind, value))
        }
        val volumeLabels = VolumePresets.kinds.map { kind ->
            context.getString(2131822348, VolumePresets.percentOf(kind) ?: 0)
        }

        // Group order sets each group's index, which is used by the tabs, by initialGroupIndex and
        // by the lookups below. Only the volume and app groups carry their own labels; the others
        // pass null.
        val actionGroups = listOf(
            ActionGroup(
                createActions(
                    ActionType.AC_ON,
                    ActionType.AC_OFF,
                    ActionType.AC_VENTILATION,
                    ActionType.AC_CYCLE_INTERNAL,
                    ActionType.AC_CYCLE_EXTERNAL,
                    ActionType.AC_COMPRESSOR_ON,
                    ActionType.AC_COMPRESSOR_OFF,
                    ActionType.AC_FRONT_DEFROST_ON,
                    ActionType.AC_FRONT_DEFROST_OFF,
                    ActionType.AC_REAR_DEFROST_ON,
                    ActionType.AC_REAR_DEFROST_OFF
                ),
                2131822375,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.SEAT_VENT_OFF,
                    ActionType.SEAT_VENT_LOW,
                    ActionType.SEAT_VENT_HIGH,
                    ActionType.SEAT_HEAT_OFF,
                    ActionType.SEAT_HEAT_LOW,
                    ActionType.SEAT_HEAT_HIGH
                ),
                2131822382,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.DRL_ON,
                    ActionType.DRL_OFF,
                    ActionType.READING_LIGHT_ON,
                    ActionType.READING_LIGHT_OFF
                ),
                2131822380,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.WINDOWS_OPEN,
                    ActionType.WINDOWS_CLOSE,
                    ActionType.WINDOWS_VENT,
                    ActionType.WINDOWS_VENTILATE,
                    ActionType.WINDOW_LF_OPEN,
                    ActionType.WINDOW_LF_CLOSE,
                    ActionType.WINDOW_RF_OPEN,
                    ActionType.WINDOW_RF_CLOSE,
                    ActionType.WINDOW_LR_OPEN,
                    ActionType.WINDOW_LR_CLOSE,
                    ActionType.WINDOW_RR_OPEN,
                    ActionType.WINDOW_RR_CLOSE
                ),
                2131822386,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.MOON_ROOF_VENT,
                    ActionType.MOON_ROOF_OPEN,
                    ActionType.MOON_ROOF_CLOSE,
                    ActionType.SUNSHADE_OPEN,
                    ActionType.SUNSHADE_CLOSE
                ),
                2131822381,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.TRUNK_OPEN,
                    ActionType.TRUNK_CLOSE
                ),
                2131822384,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.WIRELESS_ON,
                    ActionType.WIRELESS_OFF
                ),
                2131822387,
                null
            ),
            ActionGroup(
                createActions(
                    ActionType.ENERGY_FEEDBACK_STANDARD,
                    ActionType.ENERGY_FEEDBACK_STRONG
                ),
                2131822378,
                null
            ),
            ActionGroup(volumeActions, 2131822385, volumeLabels),
            ActionGroup(actionItems, 2131822376, displayLabels)
        )

        // When z is true the picker starts with nothing selected. Otherwise it starts from a copy
        // of the draft's actions, so toggles here do not touch u.actions directly.
        val initialSelectedActions: MutableSet<ActionItem> =
            if (z) {
                LinkedHashSet()
            } else {
                u.actions.toMutableSet()
            }

        // The seat group offers only separate vent and heat entries, so a stored SEAT_CLIMATE_OFF
        // is shown as SEAT_VENT_OFF plus SEAT_HEAT_OFF. normalizeSeatActions performs the same
        // split when merging lists.
        val seatClimateOff = SeatLevels.newAction(ActionType.SEAT_CLIMATE_OFF, "")
        if (!z && seatClimateOff in initialSelectedActions) {
            initialSelectedActions.remove(seatClimateOff)
            initialSelectedActions.add(SeatLevels.newAction(ActionType.SEAT_VENT_OFF, ""))
            initialSelectedActions.add(SeatLevels.newAction(ActionType.SEAT_HEAT_OFF, ""))
        }

        if (!z) {
            // VOLUME_PCT_0 is never preselected, just as normalizeSeatActions always drops it.
            initialSelectedActions.remove(SeatLevels.newAction(ActionType.VOLUME_PCT_0, ""))
        }

        // GroupIndexUpdate writes the open tab into this ref as the user moves between groups.
        val groupIndex = Ref.IntRef()
        var initialGroupIndex = 0
        if (!z) {
            // first group that holds an already selected action
            val found = actionGroups.indexOfFirst { group -> group.items.any { it in initialSelectedActions } }
            // indexOfFirst returns −1 when no group holds a selected action; in that case the
            // picker opens on group 0.
            if (found >= 0) {
                initialGroupIndex = found
            }
        }
        groupIndex.element = initialGroupIndex

        val title = context.getString(if (z) 2131822436 else 2131822388)
        val groupTitles = actionGroups.map { context.getString(it.titleRes) }

        // The arguments map by position onto showOptionDialog: optionsOf, columnsOf, multiSelect
        // true, selectedOf, onGroupChanged, onOptionToggled. canSelect keeps its default.
        showOptionDialog(
            this,
            title,
            groupTitles,
            groupIndex.element,
            GroupLookup(actionGroups, 7, this),
            DialogLambdas.actionColumns,
            true,
            GroupLookup(actionGroups, 8, initialSelectedActions),
            GroupIndexUpdate(groupIndex, 0),
            SelectionToggle(actionGroups, 1, initialSelectedActions),
            onConfirm = DecodeTask(initialSelectedActions, this, u, z, actionGroups, onDone)
        )
    }

    /**
     * Opens the condition picker with four groups: gear, speed, door and trunk. Each group keeps
     * its own selection set, and ConditionConfirm receives all four sets together with u, z and
     * onDone. When z is true every set starts empty.
     */
    fun showFilterDialog(u: ActionDraft, z: Boolean, onDone: () -> Unit) {
        val targetsById = listOf(
            CacheEntry2("gear", 2131822379),
            CacheEntry2("speed", 2131822383),
            CacheEntry2("door", 2131822377),
            CacheEntry2("trunk", 2131822384)
        )

        val groupIndex = Ref.IntRef()
        // null and GEAR_ENTER open the gear tab (0), DOOR opens 2, TRUNK opens 3, and every other
        // kind opens the speed tab (1). hasMultipleOptions uses the same kind-to-list mapping.
        groupIndex.element = when (u.kind) {
            null, DoorKind.GEAR_ENTER -> 0
            DoorKind.DOOR -> 2
            DoorKind.TRUNK -> 3
            else -> 1
        }

        val selectedGears: MutableSet<Int> = if (z) LinkedHashSet() else u.gears.toMutableSet()
        val selectedSpeeds: MutableSet<SpeedCondition> = if (z) LinkedHashSet() else u.speeds.toMutableSet()

        // A draft keeps a single positions list. Kind decides whether it seeds the door set or the
        // trunk set, so the stored positions appear under one tab only.
        val selectedPositions = u.positions

        val selectedDoorPositions: MutableSet<PositionCondition> = if (z) {
            LinkedHashSet()
        } else if (u.kind == DoorKind.DOOR) {
            selectedPositions.toMutableSet()
        } else {
            LinkedHashSet()
        }

        val selectedTrunkPositions: MutableSet<PositionCondition> = if (z) {
            LinkedHashSet()
        } else if (u.kind == DoorKind.TRUNK) {
            selectedPositions.toMutableSet()
        } else {
            LinkedHashSet()
        }

        val titleRes = if (z) 2131822437 else 2131822389
        val context: Context = activity
        val title = context.getString(titleRes)
        val groupTitles = targetsById.map { context.getString(it.titleRes) }

        // Uses DialogLambdas(1, 6) for column counts. canSelect and the other defaults stay as
        // they are.
        showOptionDialog(
            this,
            title,
            groupTitles,
            groupIndex.element,
            FilterGroupOptions(27, this),
            DialogLambdas(1, 6),
            true,
            ConditionSelection(selectedGears, selectedSpeeds, selectedDoorPositions, selectedTrunkPositions),
            GroupIndexUpdate(groupIndex, 1),
            ConditionToggle(selectedGears, selectedSpeeds, selectedDoorPositions, selectedTrunkPositions),
            onConfirm = ConditionConfirm(
                this,
                z,
                u,
                selectedGears,
                selectedSpeeds,
                selectedDoorPositions,
                selectedTrunkPositions,
                onDone
            )
        )
    }

    /**
     * Exactly one of the three tabs, the one matching filter, gets the highlight drawable and
     * white text. The other two lose their background and use the muted colour.
     */
    fun updateTabColors(context: Context, dialogView: View) {
        val mutedTheme = context.getColor(2131100494)
        styleTab(mutedTheme, 2131296589, context, dialogView, filter == RuleFilter.ALL)
        styleTab(mutedTheme, 2131296591, context, dialogView, filter == RuleFilter.ENABLED)
        styleTab(mutedTheme, 2131296590, context, dialogView, filter == RuleFilter.DISABLED)
    }

    /**
     * Clears and redraws one card per rule under the current filter, or a single message when none
     * match. The scroll offset is read before clearing and restored afterwards, so a rebuild after
     * a toggle does not jump the list to the top.
     */
    fun rebuildItemList(root: View) {
        val itemList = root.findViewById<LinearLayout>(2131297051) ?: return
        val scrollView = root.findViewById<ScrollView>(2131297266)
        val savedScroll = scrollView?.scrollY ?: 0
        itemList.removeAllViews()

        val context = activity
        // A pixel size from a dimension resource. It serves as the gap between cards and, doubled,
        // as the top padding of the empty message.
        val density = context.resources.getDimensionPixelSize(2131166340)
        val themed = SettingsTheme.themed(context)
        // Cards are inflated through this themed wrapper, so the card layout picks up that style
        // on top of the settings theme.
        val inflater = LayoutInflater.from(ContextThemeWrapper(themed, 2131886644))

        val items = BuiltinRules.filterRules(context, filter)

        if (items.isEmpty()) {
            val tv = TextView(context)
            // The empty message differs between ALL and a filtered tab.
            tv.setText(if (filter == RuleFilter.ALL) 2131822409 else 2131822410)
            tv.setTextColor(SettingsTheme.themed(context).getColor(2131100489))
            tv.textSize = 14f
            tv.setPadding(0, density * 2, 0, density)
            itemList.addView(tv)
        } else {
            for ((index, item) in items.withIndex()) {
                // Inflated against itemList for correct inflation, but not attached. The
                // LayoutParams set below replace the ones from the layout before addView.
                val card = inflater.inflate(2131493038, itemList, false)

                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only cards after the first get a top margin, so the list has gaps between cards
                // but none above the first.
                if (index > 0) {
                    lp.topMargin = density
                }
                card.layoutParams = lp

                (card as? MaterialCardView)?.let {
                    it.setCardBackgroundColor(themed.getColor(2131100465))
                    it.strokeColor = themed.getColor(2131100466)
                }

                // A builtin shows its kind's title. A custom rule shows its trimmed name, or the
                // trigger label when the name is blank.
                card.findViewById<TextView>(2131298051)?.let { tv ->
                    tv.text =
                        when (item) {
                            is BuiltinItem -> context.getString(item.kind.titleRes)
                            is CustomItem -> {
                                val config = item.config
                                val trimmed = config.name.trim()
                                if (trimmed.isEmpty()) SeatLevels.triggerLabel(context, config) else trimmed
                            }
                        }
                }

                card.findViewById<TextView>(2131298050)?.let { tv ->
                    val rule = when (item) {
                        is BuiltinItem -> BuiltinRules.toRule(item.kind)
                        is CustomItem -> item.config
                    }

                    // The summary lists the actions joined by the locale's list separator. The
                    // trigger label is put in front for every builtin, but for a custom rule only
                    // when it has a name, because a nameless custom rule already shows the trigger
                    // as its title.
                    val actions = rule.actions
                    var summary =
                        if (actions.isEmpty()) {
                            ""
                        } else {
                            actions.joinToString(
                                SeatLevels.listSeparator(context),
                                transform = ActionLabelFormatter(context, 4)
                            )
                        }
                    if (item is CustomItem) {
                        if (item.config.name.trim().isNotEmpty()) {
                            summary = context.getString(2131822421, SeatLevels.triggerLabel(context, rule), summary)
                        }
                    } else {
                        summary = context.getString(2131822421, SeatLevels.triggerLabel(context, rule), summary)
                    }

                    // Extra facts appended after the summary: the inverse state (only for rules
                    // where inverse applies), a positive delay (negative values count as 0), and
                    // one text per enabled option flag. Example: delay 30 with optionTwo on gives
                    // the delay text, then the separator, then optionTwo's text.
                    val details = ArrayList<String>(6)
                    if (rule.conditionCount() > 1 && rule.kind != DoorKind.GEAR_ENTER) {
                        details.add(context.getString(if (rule.inverse) 2131822390 else 2131822391))
                    }
                    val duration = rule.delaySeconds.coerceAtLeast(0)
                    if (duration > 0) {
                        details.add(context.getString(2131822432) + " " + context.getString(2131822418, duration))
                    }
                    if (rule.optionOne) details.add(context.getString(2131822434))
                    if (rule.optionTwo) details.add(context.getString(2131822431))
                    if (rule.optionThree) details.add(context.getString(2131822433))
                    if (rule.optionFour) details.add(context.getString(2131822435))

                    val detailText = details.joinToString(SeatLevels.listSeparator(context))
                    // When there are no actions and no trigger prefix, the summary is empty and
                    // the details stand alone, without the joining string.
                    if (detailText.isNotEmpty()) {
                        summary = if (summary.isEmpty()) {
                            detailText
                        } else {
                            summary + context.getString(2131822422) + detailText
                        }
                    }
                    tv.text = summary
                }

                val isEnabled =
                    when (item) {
                        is BuiltinItem -> item.enabled
                        is CustomItem -> item.config.enabled
                    }
                // The switch state is set before its listener is attached, so a rebuild never
                // counts as a user toggle. SwitchCheckListener receives the item and root so
                // onItemToggled can later redraw this list.
                card.findViewById<SwitchCompat>(2131297517)?.let { toggle ->
                    dirty = true
                    toggle.isChecked = isEnabled
                    dirty = false
                    CheckBoxHelper.setOnCheckedChange(
                        toggle,
                        SwitchCheckListener(this, toggle, root, item)
                    )
                }

                // The same view gets the edit click (trailing 0) and a text colour. The delete
                // view below gets the delete click (trailing 1).
                card.findViewById<View>(2131296588)?.setOnClickListener(
                    RuleItemClick(item, this, root, 0)
                )

                val colors = SettingsTheme.themed(context)

                card.findViewById<TextView>(2131296588)?.setTextColor(colors.getColor(2131100477))

                card.findViewById<TextView>(2131296587)?.setTextColor(colors.getColor(2131100455))

                val deleteView = card.findViewById<View>(2131296587)
                deleteView?.visibility = View.VISIBLE
                deleteView?.setOnClickListener(RuleItemClick(item, this, root, 1))

                itemList.addView(card)
            }
        }

        // Restoring is posted so it runs after the new cards are laid out. A saved offset of 0
        // needs no restore.
        if (scrollView != null && savedScroll > 0) {
            scrollView.post(UiActionRunnable(scrollView, savedScroll, 18))
        }

        // Runs last, so the font reaches every card added above.
        CustomFontManager.applyFontOnMainThread(itemList)
    }

    companion object {
        /**
         * Returns true at the first clashing pair or family and false when none match. Example:
         * {AC_OFF, AC_CYCLE_INTERNAL} stops at the second check; {SEAT_VENT_LOW, SEAT_HEAT_HIGH}
         * is false because vent and heat are separate families. AC_ON with AC_COMPRESSOR_OFF is
         * not treated as a clash.
         */
        @JvmStatic
        fun hasConflictingActions(actionTypes: Set<ActionType>): Boolean {
            if (ActionType.AC_ON in actionTypes && ActionType.AC_OFF in actionTypes) {
                return true
            }
            // AC_OFF clashes with every AC setting that switches something on. The off forms, such
            // as AC_COMPRESSOR_OFF, may sit beside it.
            if (ActionType.AC_OFF in actionTypes &&
                (
                    ActionType.AC_VENTILATION in actionTypes ||
                        ActionType.AC_CYCLE_INTERNAL in actionTypes ||
                        ActionType.AC_CYCLE_EXTERNAL in actionTypes ||
                        ActionType.AC_COMPRESSOR_ON in actionTypes ||
                        ActionType.AC_FRONT_DEFROST_ON in actionTypes ||
                        ActionType.AC_REAR_DEFROST_ON in actionTypes
                    )
            ) {
                return true
            }
            if (ActionType.AC_CYCLE_INTERNAL in actionTypes && ActionType.AC_CYCLE_EXTERNAL in actionTypes) {
                return true
            }
            if (ActionType.AC_COMPRESSOR_ON in actionTypes && ActionType.AC_COMPRESSOR_OFF in actionTypes) {
                return true
            }
            if (ActionType.AC_FRONT_DEFROST_ON in actionTypes && ActionType.AC_FRONT_DEFROST_OFF in actionTypes) {
                return true
            }
            if (ActionType.AC_REAR_DEFROST_ON in actionTypes && ActionType.AC_REAR_DEFROST_OFF in actionTypes) {
                return true
            }

            // Within the seat vent family any two levels clash, including OFF with LOW. The heat
            // family below follows the same rule.
            val seatVentActions = setOf(
                ActionType.SEAT_VENT_OFF,
                ActionType.SEAT_VENT_LOW,
                ActionType.SEAT_VENT_HIGH
            )
            if (actionTypes.count { it in seatVentActions } > 1) {
                return true
            }

            val seatHeatActions = setOf(
                ActionType.SEAT_HEAT_OFF,
                ActionType.SEAT_HEAT_LOW,
                ActionType.SEAT_HEAT_HIGH
            )
            if (actionTypes.count { it in seatHeatActions } > 1) {
                return true
            }

            // SEAT_CLIMATE_OFF clashes only with the low and high levels. Next to SEAT_VENT_OFF or
            // SEAT_HEAT_OFF it is accepted.
            if (ActionType.SEAT_CLIMATE_OFF in actionTypes &&
                (
                    ActionType.SEAT_VENT_LOW in actionTypes ||
                        ActionType.SEAT_VENT_HIGH in actionTypes ||
                        ActionType.SEAT_HEAT_LOW in actionTypes ||
                        ActionType.SEAT_HEAT_HIGH in actionTypes
                    )
            ) {
                return true
            }

            if (ActionType.DRL_ON in actionTypes && ActionType.DRL_OFF in actionTypes) {
                return true
            }
            if (ActionType.READING_LIGHT_ON in actionTypes && ActionType.READING_LIGHT_OFF in actionTypes) {
                return true
            }

            // At most one whole-car window command may appear. Any of them together with any
            // single-window command also clashes.
            val doorWindowActions = setOf(
                ActionType.WINDOWS_OPEN,
                ActionType.WINDOWS_VENT,
                ActionType.WINDOWS_VENTILATE,
                ActionType.WINDOWS_CLOSE
            )
            if (actionTypes.count { it in doorWindowActions } > 1) {
                return true
            }

            val specificWindowActions = setOf(
                ActionType.WINDOW_LF_OPEN,
                ActionType.WINDOW_LF_CLOSE,
                ActionType.WINDOW_RF_OPEN,
                ActionType.WINDOW_RF_CLOSE,
                ActionType.WINDOW_LR_OPEN,
                ActionType.WINDOW_LR_CLOSE,
                ActionType.WINDOW_RR_OPEN,
                ActionType.WINDOW_RR_CLOSE
            )
            if (actionTypes.any { it in doorWindowActions } &&
                actionTypes.any { it in specificWindowActions }
            ) {
                return true
            }

            // Opening and closing the same window clashes, but different windows may differ:
            // {WINDOW_LF_OPEN, WINDOW_RF_CLOSE} passes.
            val windowPairs = listOf(
                Pair(ActionType.WINDOW_LF_OPEN, ActionType.WINDOW_LF_CLOSE),
                Pair(ActionType.WINDOW_RF_OPEN, ActionType.WINDOW_RF_CLOSE),
                Pair(ActionType.WINDOW_LR_OPEN, ActionType.WINDOW_LR_CLOSE),
                Pair(ActionType.WINDOW_RR_OPEN, ActionType.WINDOW_RR_CLOSE)
            )
            if (windowPairs.any { it.first in actionTypes && it.second in actionTypes }) {
                return true
            }

            // At most one moon roof command; the sunshade is checked separately as an open/close
            // pair.
            val skylightActions = setOf(
                ActionType.MOON_ROOF_VENT,
                ActionType.MOON_ROOF_OPEN,
                ActionType.MOON_ROOF_CLOSE
            )
            if (actionTypes.count { it in skylightActions } > 1) {
                return true
            }

            if (ActionType.SUNSHADE_OPEN in actionTypes && ActionType.SUNSHADE_CLOSE in actionTypes) {
                return true
            }
            if (ActionType.TRUNK_OPEN in actionTypes && ActionType.TRUNK_CLOSE in actionTypes) {
                return true
            }
            if (ActionType.WIRELESS_ON in actionTypes && ActionType.WIRELESS_OFF in actionTypes) {
                return true
            }
            if (ActionType.ENERGY_FEEDBACK_STANDARD in actionTypes &&
                ActionType.ENERGY_FEEDBACK_STRONG in actionTypes
            ) {
                return true
            }

            // Any type with a percentage from VolumePresets.percentOf counts as a volume preset,
            // and more than one of them clashes.
            return actionTypes.count { VolumePresets.percentOf(it) != null } > 1
        }

        // true when the same position is required both active and inactive
        @JvmStatic
        fun hasConflictingGroup(doorPositions: Set<PositionCondition>): Boolean {
            // Groups by position, then looks for both flag values within one group. Example: {A
            // active, A active, B inactive} gives false; {A active, A inactive} gives true. An
            // empty set gives false.
            val grouped = doorPositions.groupBy { it.position }
            return grouped.values.any { group ->
                val hasActive = group.any { it.active }
                val hasInactive = group.any { !it.active }
                hasActive && hasInactive
            }
        }

        /**
         * Counts the conditions in the list that matches the draft's kind. A null kind counts 0,
         * and every kind not named here counts speeds. GEAR_ENTER always gives false, however many
         * gears it holds. Example: a speed-based draft with two speed conditions gives true.
         */
        @JvmStatic
        fun hasMultipleOptions(u: ActionDraft): Boolean {
            val size = when (u.kind) {
                null -> 0
                DoorKind.GEAR_ENTER -> u.gears.size
                DoorKind.DOOR, DoorKind.TRUNK -> u.positions.size
                else -> u.speeds.size
            }
            return size > 1 && u.kind != DoorKind.GEAR_ENTER
        }

        /**
         * Shows the inverse switch pair only when hasMultipleOptions is true, and otherwise hides
         * it and clears the draft's inverse flag. When shown, exactly one of the two views is
         * highlighted: filterLabel while inverse is false, filterMode while it is true.
         */
        @JvmStatic
        fun updateToggleButtons(
            uc: ActionDraft,
            toggleContainer: View?,
            h0: VehicleActionDialog,
            filterLabel: TextView?,
            filterMode: TextView?
        ) {
            val mode = hasMultipleOptions(uc)
            if (!mode && uc.inverse) {
                uc.inverse = false
            }
            toggleContainer?.visibility =
                if (mode) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            if (!mode) return

            val context = SettingsTheme.themed(h0.activity)
            val theme1 = context.getColor(2131100511)
            val theme2 = context.getColor(2131100494)
            val inverse = uc.inverse

            if (filterLabel != null) {
                filterLabel.isEnabled = true
                filterLabel.isClickable = true
                if (!inverse) {
                    filterLabel.background = context.getDrawable(2131230911)?.mutate()
                    filterLabel.setTextColor(theme1)
                } else {
                    filterLabel.background = context.getDrawable(2131230927)?.mutate()
                    filterLabel.setTextColor(theme2)
                }
            }

            if (filterMode != null) {
                filterMode.isEnabled = true
                filterMode.isClickable = true
                if (inverse) {
                    filterMode.background = context.getDrawable(2131230911)?.mutate()
                    filterMode.setTextColor(theme1)
                } else {
                    filterMode.background = context.getDrawable(2131230927)?.mutate()
                    filterMode.setTextColor(theme2)
                }
            }
        }

        @JvmStatic
        fun updateDurationText(
            u: ActionDraft,
            tvDuration: TextView?,
            h0: VehicleActionDialog,
            clearDurationBtn: TextView?
        ) {
            // Only the displayed value is clamped to 0..3600; the draft keeps its own number.
            // Example: 5000 shows as 3600, while 0 or less shows the placeholder text and hides
            // the clear button.
            val v = u.delaySeconds.coerceIn(0, 3600)
            if (v <= 0) {
                tvDuration?.text = h0.activity.getString(2131822417)
                clearDurationBtn?.visibility = View.GONE
            } else {
                tvDuration?.text = v.toString()
                clearDurationBtn?.visibility = View.VISIBLE
            }
        }

        /**
         * Redraws the editor's condition rows for the draft's kind and its action rows, then
         * refreshes the inverse switch pair. The two SelectionRefresh objects (2 for conditions, 3
         * for actions) go to the row handlers, which use them to redraw after a change. Each loop
         * runs over a copy of the draft's list.
         */
        @JvmStatic
        fun populateSelectionViews(
            h0: VehicleActionDialog,
            doorContainer: LinearLayout?,
            u: ActionDraft,
            actionContainer: LinearLayout?,
            toggleContainer: View?,
            filterLabel: TextView?,
            filterMode: TextView?
        ) {
            val hmGears = SelectionRefresh(2, toggleContainer, doorContainer, actionContainer, filterLabel, filterMode, u, h0)
            val context = h0.activity

            if (doorContainer != null) {
                doorContainer.removeAllViews()
                val inflater = LayoutInflater.from(context)
                val deleteTint = ColorStateList.valueOf(
                    SettingsTheme.themed(context).getColor(2131100489)
                )

                // A null kind draws no condition rows; the container is still cleared above.
                when (u.kind) {
                    null -> {}
                    DoorKind.GEAR_ENTER -> {
                        for (gear in u.gears.toList()) {
                            val row = inflater.inflate(2131493042, doorContainer, false)
                            val labelView = row.findViewById<TextView>(2131298047)
                            if (labelView != null) {
                                // Gear codes 1 to 6 show as P, R, N, D, M and S; any other number
                                // shows "?".
                                val label =
                                    when (gear) {
                                        1 -> "P"
                                        2 -> "R"
                                        3 -> "N"
                                        4 -> "D"
                                        5 -> "M"
                                        6 -> "S"
                                        else -> "?"
                                    }
                                labelView.text = context.getString(2131822445, label)
                            }
                            // The remove handler gets the gear value rather than the row index;
                            // bindEditLabel makes the label open the condition picker.
                            bindRemoveButton(deleteTint, row, RemoveGearAction(u, gear, hmGears, 5))
                            bindEditLabel(h0, u, hmGears, row)
                            doorContainer.addView(row)
                        }
                    }

                    DoorKind.DOOR, DoorKind.TRUNK -> {
                        for (position in u.positions.toList()) {
                            val row = inflater.inflate(2131493042, doorContainer, false)
                            row.findViewById<TextView>(2131298047)?.text =
                                SeatLevels.formatPosition(context, position)
                            bindRemoveButton(deleteTint, row, RemoveEntryAction(u, position, hmGears, 26))
                            bindEditLabel(h0, u, hmGears, row)
                            doorContainer.addView(row)
                        }
                    }

                    else -> {
                        for (speed in u.speeds.toList()) {
                            val row = inflater.inflate(2131493042, doorContainer, false)
                            // The speed row uses one of two format strings depending on
                            // speed.above, each filled with the speed value.
                            row.findViewById<TextView>(2131298047)?.text =
                                context.getString(
                                    if (speed.above) 2131822446 else 2131822447,
                                    speed.speed
                                )
                            bindRemoveButton(deleteTint, row, RemoveEntryAction(u, speed, hmGears, 25))
                            bindEditLabel(h0, u, hmGears, row)
                            doorContainer.addView(row)
                        }
                    }
                }
            }

            val hmActions = SelectionRefresh(3, toggleContainer, doorContainer, actionContainer, filterLabel, filterMode, u, h0)
            if (actionContainer != null) {
                actionContainer.removeAllViews()
                val inflater = LayoutInflater.from(context)
                val r1 = SettingsTheme.themed(context)
                val blueTint = ColorStateList.valueOf(r1.getColor(2131100477))
                val deleteTint = ColorStateList.valueOf(r1.getColor(2131100489))

                // Each action row gets a run button that fires the action at once, a delete button
                // and a clickable label. The label and the delete button use hmActions to redraw
                // after a change.
                for (action in u.actions.toList()) {
                    val row = inflater.inflate(2131493041, actionContainer, false)
                    row.findViewById<TextView>(2131298046)?.text = SeatLevels.formatAction(context, action)

                    row.findViewById<ImageButton>(2131296580)?.let { btn ->
                        btn.imageTintList = blueTint
                        btn.setOnClickListener(RunActionClick(h0, 18, action))
                    }

                    row.findViewById<ImageButton>(2131296579)?.let { btn ->
                        btn.imageTintList = deleteTint
                        btn.setOnClickListener(RemoveActionClick(u, action, hmActions, 14))
                    }

                    row.findViewById<TextView>(2131298046)?.let { tv ->
                        tv.isClickable = true
                        tv.isFocusable = true
                        tv.contentDescription = context.getString(2131822388)
                        tv.setOnClickListener(EditEntryClick(h0, u, hmActions, 1))
                    }

                    actionContainer.addView(row)
                }
            }

            // GEAR_ENTER never keeps inverse, whatever the draft held before this redraw.
            if (u.kind == DoorKind.GEAR_ENTER && u.inverse) {
                u.inverse = false
            }

            updateToggleButtons(u, toggleContainer, h0, filterLabel, filterMode)
        }

        /**
         * Creates one ActionItem per type, in the given order, each with an empty value.
         */
        @JvmStatic
        fun createActions(vararg types: ActionType): ArrayList<ActionItem> {
            val list = ArrayList<ActionItem>(types.size)
            for (type in types) {
                var value = ""
                if (type == ActionType.OPEN_APP) {
                    value = "".trim()
                }
                list.add(ActionItem(type, value))
            }
            return list
        }

        @JvmStatic
        fun bindRemoveButton(list: ColorStateList, row: View, onRemove: () -> Unit) {
            // Rows without the remove button are left unchanged.
            row.findViewById<ImageButton>(2131296585)?.let { btn ->
                btn.imageTintList = list
                btn.setOnClickListener(InvokeClick(13, onRemove))
            }
        }

        @JvmStatic
        fun bindEditLabel(h0: VehicleActionDialog, u: ActionDraft, refresh: SelectionRefresh, row: View) {
            // The label becomes clickable and focusable with a content description. EditEntryClick
            // gets 0 here, while action rows give it 1.
            row.findViewById<TextView>(2131298047)?.let { tv ->
                tv.isClickable = true
                tv.isFocusable = true
                tv.contentDescription = h0.activity.getString(2131822389)
                tv.setOnClickListener(EditEntryClick(h0, u, refresh, 0))
            }
        }

        @JvmStatic
        fun refreshFilterTabs(h0: VehicleActionDialog, dialogView: View) {
            // Uses the themed context so tab colours resolve against the settings theme.
            h0.updateTabColors(SettingsTheme.themed(h0.activity), dialogView)
        }

        @JvmStatic
        fun styleTab(i1: Int, i2: Int, context: Context, dialogView: View, z: Boolean) {
            // Does nothing when the view is missing. When selected, the tab gets the highlight
            // drawable and white text. When not, its background is cleared to null and it takes
            // colour i1.
            val v = dialogView.findViewById<TextView>(i2) ?: return

            var background: Drawable? = null
            if (z) {
                background = context.getDrawable(2131230911)?.mutate()
            }
            v.background = background

            v.setTextColor(if (z) Color.WHITE else i1)
        }

        /**
         * Runs one action right away, outside any rule. It is skipped while the app is locked, and
         * also while another manual run holds SolviViaEngine.manualRunning. OPEN_MUSIC and
         * OPEN_APP get a toast only when the run did not start; every other kind gets a start or a
         * failure toast.
         */
        @JvmStatic
        fun runActionNow(h0: VehicleActionDialog, b: ActionItem) {
            val ctx: Context = h0.activity
            val steps = listOf(b)
            var started: Boolean
            if (steps.isNotEmpty()) {
                if (!LicenseManager.isAppUnlocked(ctx)) {
                    Log.i("SolviViaEng", "manual skip (membership locked)")
                    started = false
                } else {
                    val running = SolviViaEngine.manualRunning
                    started = true
                    // compareAndSet lets only one manual run claim the flag. On success the flag
                    // stays set; this method clears it again only when queuing the task throws.
                    if (!running.compareAndSet(false, true)) {
                        Log.i("SolviViaEng", "manual busy skip")
                        started = false
                    } else {
                        // The queued task receives the application context rather than the
                        // activity.
                        val applicationContext = ctx.applicationContext
                        try {
                            SolviViaEngine.executor.execute(ManualRunTask(applicationContext, steps))
                        } catch (e: Throwable) {
                            running.set(false)
                            Log.w("SolviViaEng", "manual enqueue failed", e)
                            started = false
                        }
                    }
                }
            } else {
                started = false
            }

            val fallback = 2131822322
            val kind = b.kind
            if (kind != ActionType.OPEN_MUSIC && kind != ActionType.OPEN_APP) {
                ToastHelper.show(h0.activity, false, if (started) 2131822343 else fallback)
                return
            }
            if (!started) {
                ToastHelper.show(h0.activity, false, 2131822322)
            }
        }

        /**
         * Only when SEAT_CLIMATE_OFF appears together with some vent or heat entry is it replaced.
         * The replacement adds SEAT_VENT_OFF and/or SEAT_HEAT_OFF for whichever family has no
         * entry yet. VOLUME_PCT_0 is always dropped. Example: [SEAT_CLIMATE_OFF, SEAT_VENT_HIGH]
         * becomes [SEAT_VENT_HIGH, SEAT_HEAT_OFF]; [SEAT_CLIMATE_OFF] alone stays. Always returns
         * a new list.
         */
        @JvmStatic
        fun normalizeSeatActions(list: List<ActionItem>): ArrayList<ActionItem> {
            var result = list

            if (result.any { it.kind == ActionType.SEAT_CLIMATE_OFF }) {
                val ventTypes = setOf(
                    ActionType.SEAT_VENT_OFF,
                    ActionType.SEAT_VENT_LOW,
                    ActionType.SEAT_VENT_HIGH
                )
                val heatTypes = setOf(
                    ActionType.SEAT_HEAT_OFF,
                    ActionType.SEAT_HEAT_LOW,
                    ActionType.SEAT_HEAT_HIGH
                )

                if (result.any { it.kind in ventTypes || it.kind in heatTypes }) {
                    val normalized = result.filter { it.kind != ActionType.SEAT_CLIMATE_OFF }.toMutableList()
                    result = normalized
                    if (normalized.none { it.kind in ventTypes }) {
                        normalized.add(ActionItem(ActionType.SEAT_VENT_OFF, ""))
                    }
                    if (normalized.none { it.kind in heatTypes }) {
                        normalized.add(ActionItem(ActionType.SEAT_HEAT_OFF, ""))
                    }
                }
            }

            return result.filterTo(ArrayList()) { it.kind != ActionType.VOLUME_PCT_0 }
        }

        /**
         * Shows a tabbed option picker. optionsOf and columnsOf describe each group. selectedOf
         * seeds a group's selection the first time it is drawn, and from then on the selections
         * map keeps it, so edits survive tab switches. Handlers are built before the dialog
         * exists, so they read it through dialogRef, which is filled in only when show returns.
         */
        @JvmStatic
        fun showOptionDialog(
            h0: VehicleActionDialog,
            title: String,
            groupTitles: List<String>,
            initialGroupIndex: Int,
            optionsOf: (Int) -> List<String>,
            columnsOf: (Int) -> Int,
            multiSelect: Boolean,
            selectedOf: (Int) -> Iterable<Int>,
            onGroupChanged: (Int) -> Unit = DialogLambdas.ignoreGroupChange,
            onOptionToggled: (Int, Int, Boolean) -> Unit = ToggleDefaults.none,
            canSelect: (Int, Int) -> Boolean = FilterDefaults.acceptAll,
            onConfirm: (Int) -> Unit = DialogLambdas.ignoreConfirm
        ) {
            val context = h0.activity
            val view = LayoutInflater.from(context).inflate(2131492976, null, false)

            // Returns without showing anything if the layout lacks the tab bar or the grid.
            val groupTabBar = view.findViewById<LinearLayout>(2131297049) ?: return
            val optionGrid = view.findViewById<LinearLayout>(2131297050) ?: return

            val spacingPx = context.resources.getDimensionPixelSize(2131166340)
            val themed = SettingsTheme.themed(context)
            val selectedTextColor = themed.getColor(2131100511)
            val normalTextColor = themed.getColor(2131100494)

            val groupIndex = Ref.IntRef()
            // Clamps the start tab into range. With no group titles the upper bound is 0, so
            // coerceIn does not throw.
            groupIndex.element = initialGroupIndex.coerceIn(0, maxOf(groupTitles.size - 1, 0))
            val dialogRef = Ref.ObjectRef<Any?>()

            val optionHeight = context.resources.getDimensionPixelSize(2131165500)
            val horizontalPaddingPx = context.resources.getDimensionPixelSize(2131165477)
            // Keyed by group index. buildOptionGrid fills each entry lazily with getOrPut.
            val selections = HashMap<Int, MutableSet<Int>>()

            buildGroupTabs(
                groupTabBar,
                view,
                optionGrid,
                groupTitles,
                h0,
                spacingPx,
                optionHeight,
                horizontalPaddingPx,
                groupIndex,
                themed,
                selectedTextColor,
                normalTextColor,
                onGroupChanged,
                optionsOf,
                columnsOf,
                selections,
                selectedOf,
                null,
                dialogRef,
                canSelect,
                multiSelect,
                onOptionToggled
            )

            buildOptionGrid(
                optionGrid,
                optionsOf,
                groupIndex,
                columnsOf,
                selections,
                selectedOf,
                h0,
                spacingPx,
                optionHeight,
                horizontalPaddingPx,
                themed,
                selectedTextColor,
                normalTextColor,
                null,
                dialogRef,
                canSelect,
                multiSelect,
                onOptionToggled
            )

            val confirmed = Ref.BooleanRef()
            // Only multi-select pickers get a confirm button and MultiSelectConfirm, which
            // receives the open group index. Single-select pickers pass null for both.
            val positiveText = if (multiSelect) context.getString(2131822438) else null
            val confirmAction = if (multiSelect) MultiSelectConfirm(confirmed, onConfirm, groupIndex) else null
            val positiveAction = confirmAction

            val cancelText = context.getString(2131821406)

            val dialogWidth = h0.dialogWidth()
            val paddingPx = DialogHelper.dp(context, 16)
            // Content width is 85% of dialogWidth, capped at dialogWidth minus 16 dp and never
            // below 1. Example: 1305 × 0.85 = 1109.25, truncated to 1109; with 16 dp = 32 px the
            // cap is 1273, so 1109 is kept.
            var contentDesiredPx = (dialogWidth * 0.85f).toInt()
            var availableWidthPx = dialogWidth - paddingPx
            if (availableWidthPx < 1) {
                availableWidthPx = 1
            }
            if (contentDesiredPx > availableWidthPx) {
                contentDesiredPx = availableWidthPx
            }
            val maxWidth = if (contentDesiredPx < 1) 1 else contentDesiredPx

            val usableHeight = DialogHelper.usableHeight(context, 0)
            val screenSize = LauncherSystemBars.screenSize(context)
            // Same height rule as the editor dialog but with smaller fractions (0.68 or 0.58). The
            // 200 dp lower bound is again limited to usableHeight, so coerceIn never gets min
            // above max.
            val sizeFactor = if (Math.min(screenSize.first, screenSize.second) < 900) 0.68f else 0.58f
            val maxHeight = (context.resources.displayMetrics.heightPixels * sizeFactor).toInt()
            val thresholdPx = DialogHelper.dp(context, 200)

            // allowDismiss is false. Whatever show returns is stored for the click handlers
            // created above.
            dialogRef.element =
                PromptDialogUtil.show(
                    context = context,
                    title = title,
                    customView = view,
                    alertLevel = AlertLevel.NONE,
                    defaultButtonText = positiveText,
                    positiveAction = positiveAction,
                    cancelText = cancelText,
                    allowDismiss = false,
                    maxDialogWidthPx = maxWidth,
                    maxDialogHeightPx = maxHeight.coerceIn(
                        if (thresholdPx > usableHeight) usableHeight else thresholdPx,
                        usableHeight
                    ),
                    opaqueCustomViewBackground = false
                )
        }

        /**
         * With one group or none, hides both tab bars and removes the grid's top margin. Otherwise
         * it adds one tab per title, highlighting the open group. Each GroupTabClick receives
         * every value needed to redraw the tabs and the grid for its index.
         */
        @JvmStatic
        fun buildGroupTabs(
            groupTabBar: LinearLayout,
            view: View,
            optionGrid: LinearLayout,
            groupTitles: List<String>,
            h0: VehicleActionDialog,
            spacingPx: Int,
            optionHeight: Int,
            horizontalPaddingPx: Int,
            groupIndex: Ref.IntRef,
            context: Context,
            selectedTextColor: Int,
            normalTextColor: Int,
            onGroupChanged: (Int) -> Unit,
            optionsOf: (Int) -> List<String>,
            columnsOf: (Int) -> Int,
            selections: HashMap<Int, MutableSet<Int>>,
            selectedOf: (Int) -> Iterable<Int>,
            maxSelectCount: Int?,
            dialogRef: Ref.ObjectRef<Any?>,
            canSelect: (Int, Int) -> Boolean,
            multiSelect: Boolean,
            onOptionToggled: (Int, Int, Boolean) -> Unit
        ) {
            groupTabBar.removeAllViews()

            val subTagBar = view.findViewById<View>(2131297395)

            val lpMargin = optionGrid.layoutParams as? ViewGroup.MarginLayoutParams

            if (groupTitles.size <= 1) {
                subTagBar?.visibility = View.GONE
                groupTabBar.visibility = View.GONE
                // layoutParams is set again only when the margin really changes, so a repeat call
                // causes no extra layout request.
                if (lpMargin != null && lpMargin.topMargin != 0) {
                    lpMargin.topMargin = 0
                    optionGrid.layoutParams = lpMargin
                }
                return
            }

            subTagBar?.visibility = View.VISIBLE
            groupTabBar.visibility = View.VISIBLE

            for ((index, groupTitle) in groupTitles.withIndex()) {
                val tv = TextView(h0.activity)
                tv.text = groupTitle
                tv.gravity = Gravity.CENTER
                tv.minHeight = optionHeight
                tv.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
                tv.textSize = 14f

                if (index == groupIndex.element) {
                    tv.background = context.getDrawable(2131230911)?.mutate()
                    tv.setTextColor(selectedTextColor)
                } else {
                    tv.background = context.getDrawable(2131230927)?.mutate()
                    tv.setTextColor(normalTextColor)
                }

                tv.setOnClickListener(
                    GroupTabClick(
                        groupIndex,
                        index,
                        onGroupChanged,
                        groupTabBar,
                        view,
                        optionGrid,
                        groupTitles,
                        h0,
                        spacingPx,
                        optionHeight,
                        horizontalPaddingPx,
                        context,
                        selectedTextColor,
                        normalTextColor,
                        optionsOf,
                        columnsOf,
                        selections,
                        selectedOf,
                        maxSelectCount,
                        dialogRef,
                        canSelect,
                        multiSelect,
                        onOptionToggled
                    )
                )

                val tabLp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Tabs after the first are spaced by spacingPx.
                if (index > 0) {
                    tabLp.marginStart = spacingPx
                }
                groupTabBar.addView(tv, tabLp)
            }
        }

        /**
         * Lays the open group's options out in rows of columnsOf cells (at least 1), each cell
         * with zero width and weight 1 so all cells share a row evenly. The selected set comes
         * from selections, seeded from selectedOf on a group's first visit. OptionClick receives
         * that same set and everything needed to redraw the grid.
         */
        @JvmStatic
        fun buildOptionGrid(
            optionGrid: LinearLayout,
            optionsOf: (Int) -> List<String>,
            groupIndex: Ref.IntRef,
            columnsOf: (Int) -> Int,
            selections: HashMap<Int, MutableSet<Int>>,
            selectedOf: (Int) -> Iterable<Int>,
            h0: VehicleActionDialog,
            spacingPx: Int,
            itemHeight: Int,
            horizontalPaddingPx: Int,
            context: Context,
            selectedTextColor: Int,
            normalTextColor: Int,
            maxSelectCount: Int?,
            dialogRef: Ref.ObjectRef<Any?>,
            canSelect: (Int, Int) -> Boolean,
            multiSelect: Boolean,
            onOptionToggled: (Int, Int, Boolean) -> Unit
        ) {
            optionGrid.removeAllViews()
            val options = optionsOf(groupIndex.element)
            var columnsNumber = columnsOf(groupIndex.element)
            if (columnsNumber < 1) {
                columnsNumber = 1
            }
            val group = groupIndex.element
            // Options are identified by their index in the group, so idSet holds option positions,
            // not labels.
            val idSet = selections.getOrPut(group) { selectedOf(group).toMutableSet() }

            var currentRow: LinearLayout? = null

            for ((index, label) in options.withIndex()) {
                // Example with 3 columns: indices 0, 3 and 6 start new rows, and every row after
                // the first gets a top margin.
                val column = index % columnsNumber

                if (column == 0) {
                    val row = LinearLayout(h0.activity)
                    row.orientation = LinearLayout.HORIZONTAL
                    val rowLp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    if (index > 0) {
                        rowLp.topMargin = spacingPx
                    }
                    row.layoutParams = rowLp
                    optionGrid.addView(row)
                    currentRow = row
                }

                val isSelected = idSet.contains(index)

                val tv = TextView(h0.activity)
                tv.text = label
                tv.gravity = Gravity.CENTER
                tv.minHeight = itemHeight
                tv.setPadding(horizontalPaddingPx, spacingPx, horizontalPaddingPx, spacingPx)
                tv.textSize = 15f

                if (isSelected) {
                    tv.background = context.getDrawable(2131230911)?.mutate()
                    tv.setTextColor(selectedTextColor)
                } else {
                    tv.background = context.getDrawable(2131230930)?.mutate()
                    tv.setTextColor(normalTextColor)
                }

                tv.setOnClickListener(
                    OptionClick(
                        maxSelectCount,
                        groupIndex,
                        dialogRef,
                        canSelect,
                        index,
                        multiSelect,
                        idSet,
                        onOptionToggled,
                        optionGrid,
                        optionsOf,
                        columnsOf,
                        selections,
                        selectedOf,
                        h0,
                        spacingPx,
                        itemHeight,
                        horizontalPaddingPx,
                        context,
                        selectedTextColor,
                        normalTextColor
                    )
                )

                val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                if (column != 0) {
                    lp.marginStart = spacingPx
                }
                // currentRow is never null here, because index 0 always starts a row.
                currentRow?.addView(tv, lp)

                // pad the last row with empty cells so every cell keeps the same width
                if (index == options.lastIndex) {
                    // Example: 7 options in 3 columns gives (3 − 7 % 3) % 3 = 2 fillers. 6 options
                    // gives (3 − 0) % 3 = 0, because the outer modulo turns a full row into zero.
                    val extraCells = (columnsNumber - options.size % columnsNumber) % columnsNumber
                    for (i in 0 until extraCells) {
                        val row = currentRow
                        if (row != null) {
                            val fillerLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            fillerLp.marginStart = spacingPx
                            row.addView(View(h0.activity), fillerLp)
                        }
                    }
                }
            }
        }
    }
}
