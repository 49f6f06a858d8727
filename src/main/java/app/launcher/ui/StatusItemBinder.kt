/*
 * Builds the settings grids where the user chooses which items appear on the launcher's navigation
 * bar cover and status bar cover. bindItemGrid fills in the header and decides whether the chosen
 * bar's cover is active. For the nav bar it splits the picture-in-picture entries into a second
 * grid, then hands each list to populateGrid. populateGrid either rebinds the views it built last
 * time or inflates new ones, and each cell is wired by bindItemView, which reads the current
 * on/off state through isItemVisible. The space and divider chips use the count helpers, while
 * onAddSpaceClick and showSpaceWidthDialog change space entries and then refresh the live bar.
 */
package app.launcher.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.apps.LicenseManager
import app.boot.CoverUtils
import app.boot.LanguageManager
import app.boot.LauncherHelper
import app.boot.LauncherSystemBars
import app.callback.ResultCallback
import androidx.core.content.ContextCompat
import app.launcher.ActivityLauncher
import app.launcher.nav.NavBarItem
import app.launcher.nav.PrefKeyAppender
import app.lyrics.NavigationClickListener
import app.pip.NavBarController
import app.savedstate.HostActivity
import app.settings.ItemClickTask
import app.settings.PermissionUtils
import app.settings.SettingsTheme
import app.statusbar.SensorType
import app.statusbar.StatusBarCover
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.vehicle.VehiclePowertrainPrefs
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Stateless holder: every piece of per-grid state lives in view tags, preferences or
 * ActivityLauncher, so its functions can be called from any screen that has a Context.
 */
object StatusItemBinder {
    /**
     * Catalogue of nav bar entries, in the order they are laid out in the grid. Each entry shows
     * either an icon drawable or a text glyph. Entries with a navBlock map to a NavBarItem, while
     * cpu_mem, divider and space are handled by their flags instead. The ids are the keys
     * populateGrid uses to decide whether existing cells can be reused.
     */
    val navItems = listOf(
        ItemSpec("cpu_mem", R.string.nav_item_cpu_mem, glyph = "CPU", cpuMem = true),
        ItemSpec("back", R.string.nav_item_back, R.drawable.ic_key_back, navBlock = NavBarItem.BACK),
        ItemSpec("home", R.string.nav_item_home, R.drawable.ic_key_home, navBlock = NavBarItem.HOME),
        ItemSpec("recents", R.string.nav_item_recents, R.drawable.ic_nav_recents, navBlock = NavBarItem.RECENTS),
        ItemSpec("music", R.string.nav_item_music, R.drawable.ic_nav_music, navBlock = NavBarItem.MUSIC),
        ItemSpec("ac_power", R.string.nav_item_ac_power, R.drawable.icon_ac_power, navBlock = NavBarItem.AC_POWER),
        ItemSpec("driver_temp", R.string.nav_item_driver_temp, glyph = "24°", navBlock = NavBarItem.DRIVER_TEMP),
        ItemSpec("wind", R.string.nav_item_wind, R.drawable.ic_nav_wind, navBlock = NavBarItem.WIND),
        ItemSpec("cycle", R.string.nav_item_cycle, R.drawable.icon_ac_cycle, stretchIcon = true, navBlock = NavBarItem.CYCLE),
        ItemSpec("defrost_front", R.string.nav_item_defrost_front, R.drawable.icon_ac_defrost_front, navBlock = NavBarItem.DEFROST_FRONT),
        ItemSpec("defrost_rear", R.string.nav_item_defrost_rear, R.drawable.icon_ac_defrost_rear, navBlock = NavBarItem.DEFROST_REAR),
        ItemSpec("ac_ventilation", R.string.nav_item_ac_ventilation, R.drawable.icon_ac_ventilation, navBlock = NavBarItem.AC_VENTILATION),
        ItemSpec("ac_auto", R.string.nav_item_ac_auto, R.drawable.icon_ac_auto, navBlock = NavBarItem.AC_AUTO),
        ItemSpec("zone", R.string.nav_item_zone, glyphRes = R.string.nav_zone_glyph, navBlock = NavBarItem.ZONE),
        ItemSpec("passenger_temp", R.string.nav_item_passenger_temp, glyph = "24°", navBlock = NavBarItem.PASSENGER_TEMP),
        ItemSpec("seat_vent_driver", R.string.nav_item_seat_vent_driver, R.drawable.ic_seat_condition_24dp, mirrorIcon = true, navBlock = NavBarItem.SEAT_VENT_DRIVER),
        ItemSpec("seat_vent_passenger", R.string.nav_item_seat_vent_passenger, R.drawable.ic_seat_condition_24dp, navBlock = NavBarItem.SEAT_VENT_PASSENGER),
        ItemSpec("seat_heat_driver", R.string.nav_item_seat_heat_driver, R.drawable.icon_ic_key_seat_24, mirrorIcon = true, navBlock = NavBarItem.SEAT_HEAT_DRIVER),
        ItemSpec("seat_heat_passenger", R.string.nav_item_seat_heat_passenger, R.drawable.icon_ic_key_seat_24, navBlock = NavBarItem.SEAT_HEAT_PASSENGER),
        ItemSpec("split", R.string.nav_item_split, R.drawable.ic_nav_split_compact, navBlock = NavBarItem.SPLIT),
        ItemSpec("rotate", R.string.nav_item_rotate, R.drawable.ic_seat_comfort_24dp, navBlock = NavBarItem.ROTATE),
        ItemSpec("pip_single", R.string.nav_item_pip_single, R.drawable.ic_nav_pip_single_compact, navBlock = NavBarItem.PIP_SINGLE),
        ItemSpec("pip_dual", R.string.nav_item_pip_dual, R.drawable.ic_nav_pip_split_compact, navBlock = NavBarItem.PIP_DUAL),
        ItemSpec("divider", R.string.nav_item_divider, glyph = "|", dividerChip = true),
        ItemSpec("apps", R.string.nav_item_apps, R.drawable.ic_nav_apps, navBlock = NavBarItem.APPS),
        ItemSpec("settings", R.string.nav_item_settings, R.drawable.ic_settings, navBlock = NavBarItem.SETTINGS),
        ItemSpec("rest_screen", R.string.nav_item_rest_screen, R.drawable.ic_nav_rest_screen_compact, navBlock = NavBarItem.REST_SCREEN),
        ItemSpec("space", R.string.nav_item_space, iconRes = R.drawable.ic_nav_space_compact, spaceChip = true)
    )
    /**
     * Catalogue of status bar entries, each tied to a SensorType except the trailing space chip.
     * The ids are kept unique so view tags can tell the cells apart.
     */
    val statusItems = listOf(
        ItemSpec("clock", R.string.status_item_clock, R.drawable.ic_nav_clock, statusItem = SensorType.CLOCK),
        ItemSpec("pm25", R.string.status_item_pm25, R.drawable.ic_nav_pm25, statusItem = SensorType.PM25),
        ItemSpec("gps", R.string.status_item_gps, R.drawable.ic_nav_gps, statusItem = SensorType.GPS),
        ItemSpec("adb_status", R.string.status_item_adb, R.drawable.icon_indicator_adb, statusItem = SensorType.ADB_STATUS),
        ItemSpec("a11y_status", R.string.status_item_accessibility, R.drawable.icon_indicator_accessibility, statusItem = SensorType.A11Y_STATUS),
        ItemSpec("bluetooth", R.string.status_item_bluetooth, R.drawable.ic_bluetooth_normal_24dp, statusItem = SensorType.BLUETOOTH),
        ItemSpec("dvr", R.string.status_item_dvr, R.drawable.ic_status_dvr, statusItem = SensorType.DVR),
        ItemSpec("sd_card", R.string.status_item_sd_card, R.drawable.ic_status_usb_sd, statusItem = SensorType.SD_CARD),
        ItemSpec("wifi", R.string.status_item_wifi, R.drawable.ic_nav_wifi, statusItem = SensorType.WIFI),
        ItemSpec("cellular", R.string.status_item_cellular, R.drawable.ic_status_cellular, statusItem = SensorType.CELLULAR),
        ItemSpec("altitude", R.string.status_item_altitude, R.drawable.ic_status_altitude, statusItem = SensorType.ALTITUDE),
        ItemSpec("slope", R.string.status_item_slope, R.drawable.ic_status_slope, statusItem = SensorType.SLOPE),
        ItemSpec("engine_rpm", R.string.status_item_engine_rpm, R.drawable.ic_status_rpm, statusItem = SensorType.ENGINE_RPM),
        ItemSpec("cpu", R.string.status_item_cpu, glyph = "CPU", statusItem = SensorType.CPU),
        ItemSpec("mem", R.string.status_item_mem, glyph = "MEM", statusItem = SensorType.MEMORY),
        ItemSpec("week", R.string.status_item_week, glyph = "周", statusItem = SensorType.WEEK),
        ItemSpec("solar_date", R.string.status_item_solar_date, glyph = "日", statusItem = SensorType.SOLAR_DATE),
        ItemSpec("lunar_date", R.string.status_item_lunar_date, glyph = "农", statusItem = SensorType.LUNAR_DATE),
        ItemSpec("outdoor_temp", R.string.status_item_outdoor_temp, glyph = "℃", statusItem = SensorType.OUTDOOR_TEMP),
        ItemSpec("voltage_12v", R.string.status_item_voltage_12v, R.drawable.icon_battery, statusItem = SensorType.VOLTAGE_12V),
        ItemSpec("gear", R.string.status_item_gear, glyph = "PRND", statusItem = SensorType.GEAR),
        ItemSpec("elec_percent", R.string.status_item_elec_percent, R.drawable.ic_battery, statusItem = SensorType.ELEC_PERCENT),
        ItemSpec("fuel_percent", R.string.status_item_fuel_percent, R.drawable.ic_status_fuel, statusItem = SensorType.FUEL_PERCENT),
        ItemSpec("direction", R.string.status_item_direction, R.drawable.ic_status_compass, statusItem = SensorType.DIRECTION),
        ItemSpec("journey_mileage", R.string.status_item_journey_mileage, glyph = "km", statusItem = SensorType.JOURNEY_MILEAGE),
        ItemSpec("journey_time", R.string.status_item_journey_time, glyph = "h", statusItem = SensorType.JOURNEY_TIME),
        ItemSpec("fuel_phm", R.string.status_item_fuel_phm, glyph = "L", statusItem = SensorType.FUEL_PHM),
        ItemSpec("music", R.string.status_item_music, R.drawable.ic_nav_music, statusItem = SensorType.MUSIC),
        ItemSpec("traffic_light", R.string.status_item_traffic_light, glyph = "灯", statusItem = SensorType.TRAFFIC_LIGHT),
        ItemSpec("space", R.string.nav_item_space, iconRes = R.drawable.ic_nav_space_compact, spaceChip = true)
    )

    /**
     * Pushes a settings change to the live bar. For the nav bar it requests a refresh and redraws
     * at once. For the status bar it schedules a cover rebuild and then posts ItemClickTask to the
     * main looper, so the task runs after the current message rather than inside it.
     */
    fun runItemAction(context: Context, bar: BarType) {
        if (bar == BarType.NAV_BAR) {
            LauncherHelper.requestNavRefresh()
            NavBarController.refreshNavBar(context)
            return
        }
        StatusBarCover.scheduleRebuild(context)
        Handler(Looper.getMainLooper()).post(ItemClickTask(context, 10))
    }

    /**
     * Does nothing for a null view. Otherwise it reuses the nav item margin dimension as the fade
     * length and paints the themed background, so the faded edges blend into the page.
     */
    fun setupScrollFade(scroll: ScrollView?) {
        val fadeSize = (scroll ?: return).resources.getDimensionPixelSize(R.dimen.setting_theme_nav_item_margin)
        scroll.isVerticalFadingEdgeEnabled = true
        scroll.setFadingEdgeLength(fadeSize)
        val bgColor = SettingsTheme.getThemedColor(scroll.context, R.color.setting_theme_bg)
        scroll.setBackgroundColor(bgColor)
    }

    /**
     * Undoes pending scroll work stored under main_nav_scroll_tag. A view that is not a
     * ScrollView, or that carries no ScrollTag, is left untouched.
     */
    fun clearScrollCallbacks(scroll: View?) {
        val sv = scroll as? ScrollView ?: return
        val tag = sv.getTag(R.id.main_nav_scroll_tag)
        if (tag !is ScrollTag) return
        sv.removeCallbacks(tag.scrollRunnable)
        tag.fadeRunnable?.let { sv.removeCallbacks(it) }
        // Clearing the tag makes a repeated call return early instead of removing the same
        // runnables again.
        sv.setTag(R.id.main_nav_scroll_tag, null)
    }

    /**
     * Entry point that renders a whole bar-settings card into view. It can be run again on the
     * same root, as the hint click does, and populateGrid then rebinds the existing cells rather
     * than rebuilding them. It returns quietly when view is null, and skips the PiP section when
     * the main grid is absent.
     */
    fun bindItemGrid(titleRes: Int, bar: BarType, context: Context, view: View?, callback: ResultCallback?, items: List<ItemSpec>) {
        val root = view ?: return
        // Called before any ActivityLauncher query in this method, and in the same way before the
        // preference reads further down.
        ActivityLauncher.initLauncher(context)
        // Builds a title like "<title> · <orientation>", where the orientation text depends on
        // whether the screen is currently in portrait.
        val orientationSuffix = context.getString(
            if (LanguageManager.isPortraitScreen(context)) R.string.nav_orientation_portrait
            else R.string.nav_orientation_landscape
        )
        root.findViewById<TextView>(R.id.main_status_title_text)?.let {
            it.text = "${context.getString(titleRes)} · $orientationSuffix"
        }

        // Computed once and used for the status text, the hint, and each cell's enabled state, so
        // the whole card reflects a single snapshot of the cover state.
        val barEnabled = isBarCoverActive(context, bar)
        root.findViewById<TextView>(R.id.main_status_value_text)?.let { statusText ->
            val stringRes = if (!barEnabled && bar == BarType.NAV_BAR) {
                ActivityLauncher.findOverrideTitleRes(context) ?: R.string.nav_bar_cover_disabled
            } else if (barEnabled) {
                if (bar == BarType.NAV_BAR) R.string.nav_bar_system_reserved
                else R.string.status_bar_vehicle_reserved
            } else {
                R.string.nav_bar_cover_disabled
            }
            statusText.setText(stringRes)
            statusText.setTextColor(SettingsTheme.getThemedColor(context, R.color.setting_theme_text_secondary))
        }

        root.findViewById<TextView>(R.id.main_status_title_text)?.setTextColor(
            SettingsTheme.getThemedColor(context, R.color.setting_theme_title)
        )

        // Only the nav bar card gets the scroll fade: it walks up the parents until it reaches a
        // ScrollView or the root. If no ScrollView is found, setupScrollFade receives null and
        // does nothing.
        if (bar == BarType.NAV_BAR) {
            // Nearest enclosing ScrollView, if any
            var parent: ViewParent? = root.parent
            while (parent != null && parent !is ScrollView) {
                parent = parent.parent
            }
            setupScrollFade(parent as? ScrollView)
        }

        // Despite the view id, the hint is shown only while the cover is active. When it is
        // hidden, its listener is removed so a stale closure cannot fire.
        root.findViewById<TextView>(R.id.status_bar_not_active_hint)?.let { actionText ->
            if (!barEnabled) {
                actionText.visibility = View.GONE
                actionText.setOnClickListener(null)
            } else {
                actionText.visibility = View.VISIBLE
                // A click redraws the bar and re-reads its state into this grid.
                actionText.setOnClickListener { runItemAction(context, bar); bindItemGrid(titleRes, bar, context, root, callback, items) }
            }
        }

        val inflater = LayoutInflater.from(context)
        val spacing = context.resources.getDimensionPixelSize(R.dimen.setting_theme_main_settings_gap)
        val textPrimary = SettingsTheme.getThemedColor(context, R.color.setting_theme_text_primary)
        // The column count is shared by the main grid and the PiP grid, so both align column for
        // column.
        val columnCount = getColumnCount(context)

        // Nav bar only: PIP_SINGLE and PIP_DUAL go to the secondary grid and everything else stays
        // in the primary one. For the status bar, every item is primary and the PiP list stays
        // empty.
        val secondaryPids = if (bar == BarType.NAV_BAR) {
            items.filter { it.navBlock == NavBarItem.PIP_SINGLE || it.navBlock == NavBarItem.PIP_DUAL }
        } else {
            emptyList()
        }

        val primaryItems = if (bar == BarType.NAV_BAR) {
            items.filterNot { it.navBlock == NavBarItem.PIP_SINGLE || it.navBlock == NavBarItem.PIP_DUAL }
        } else {
            items
        }

        // Without the main grid there is nothing to bind, and the PiP section is then left exactly
        // as it was.
        val itemGrid = root.findViewById<GridLayout>(R.id.status_bar_item_grid) ?: return
        populateGrid(itemGrid, primaryItems, context, bar, barEnabled, inflater, spacing, textPrimary, columnCount, callback)

        val pipSection = root.findViewById<View>(R.id.status_bar_pip_section) ?: return
        val pipGrid = root.findViewById<GridLayout>(R.id.status_bar_pip_grid)
        // The PiP section is shown only when there are PiP items and the layout has a grid for
        // them. Otherwise it is hidden and its old cells are removed.
        if (secondaryPids.isNotEmpty() && pipGrid != null) {
            pipSection.visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.status_bar_pip_title)?.setTextColor(
                SettingsTheme.getThemedColor(context, R.color.setting_theme_title)
            )
            root.findViewById<TextView>(R.id.nav_defrost_front_desc)?.let { desc ->
                desc.setTextColor(SettingsTheme.getThemedColor(context, R.color.setting_theme_text_secondary))
                val defaultText = context.getString(R.string.nav_dual_pips_label)
                // The span is applied only when the label contains an asterisk. The red span runs
                // from the start up to the first middle dot. If the dot is missing or sits at
                // index 0, the fallback end index 1 highlights just the first character.
                if (defaultText.contains("*")) {
                    // Highlight the part before the middle dot
                    val annotIndex = defaultText.indexOf('·').let { if (it > 0) it else 1 }
                    val spanned = SpannableString(defaultText)
                    spanned.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.setting_theme_accent_red)),
                        0,
                        annotIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    desc.text = spanned
                } else {
                    desc.text = defaultText
                }
            }
            populateGrid(pipGrid, secondaryPids, context, bar, barEnabled, inflater, spacing, textPrimary, columnCount, callback)
            // This return skips the hide-and-clear steps below, which apply only when no PiP grid
            // is shown.
            return
        }

        pipSection.visibility = View.GONE
        pipGrid?.removeAllViews()
    }

    /**
     * Two-tier column rule based on the shorter real screen side. For example, 720×1280 gives 720,
     * which is under 900, so 5 columns; 1080×1920 gives 1080, so 8 columns.
     */
    fun getColumnCount(context: Context): Int {
        val size = LauncherSystemBars.getRealScreenSize(context)
        return if (minOf(size.first, size.second) < 900) 5 else 8
    }

    /**
     * Fills grid with one cell per entry. A signature string stored on the grid records the bar,
     * the column count and the ordered ids. When the signature and the tagged children both match,
     * the existing cells are only rebound, which avoids re-inflating them and replaying their
     * entry animation.
     */
    fun populateGrid(
        grid: GridLayout,
        entries: List<ItemSpec>,
        context: Context,
        bar: BarType,
        enabled: Boolean,
        inflater: LayoutInflater,
        spacing: Int,
        tint: Int,
        columnCount: Int,
        callback: ResultCallback?
    ) {
        grid.columnCount = columnCount
        // Example signature: "NAV_BAR|8|cpu_mem,back,home". A change in bar, column count, item
        // order or membership produces a different string and forces a full rebuild.
        val existingIds = buildString {
            append(bar.name)
            append('|')
            append(columnCount)
            append('|')
            for ((index, item) in entries.withIndex()) {
                if (index > 0) append(',')
                append(item.id)
            }
        }
        // Same layout as last time: rebind the existing views instead of inflating again
        if (grid.getTag(R.id.main_nav_text_scale_row) == existingIds) {
            // The signature alone is not trusted, because the grid's children could have been
            // changed since it was written. Only children carrying an item-id tag are counted,
            // which leaves out the untagged spacer views.
            var canReuse = true
            val existingViews = buildList {
                for (index in 0 until grid.childCount) {
                    val child = grid.getChildAt(index)
                    if (child.getTag(R.id.main_nav_text_scale_label) != null) add(child)
                }
            }
            // Reuse requires the same number of tagged cells, each holding the same id at the same
            // position as in entries.
            if (existingViews.size != entries.size) {
                canReuse = false
            } else if (entries.indices.any { existingViews[it].getTag(R.id.main_nav_text_scale_label) != entries[it].id }) {
                canReuse = false
            }
            if (canReuse) {
                // Rebinding refreshes labels, icons, toggle state and listeners in place, then
                // returns before the grid is cleared.
                for (index in entries.indices) bindItemView(existingViews[index], entries[index], context, bar, enabled, tint, callback)
                return
            }
        }
        // Full rebuild path: the old cells and spacers are discarded, and each item is inflated,
        // bound, placed and animated in.
        grid.removeAllViews()
        for ((gridIndex, item) in entries.withIndex()) {
            val itemView = inflater.inflate(R.layout.include_status_nav_item, grid, false)
            bindItemView(itemView, item, context, bar, enabled, tint, callback)
            val spec = GridLayout.LayoutParams()
            // A width of 0 with column weight 1f splits the row evenly among the columns.
            spec.width = 0
            spec.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Cells fill row by row. With 5 columns, index 7 lands in column 2 of row 1.
            spec.columnSpec = GridLayout.spec(gridIndex % columnCount, 1f)
            spec.rowSpec = GridLayout.spec(gridIndex / columnCount)
            // Half the gap goes on each side, so two neighbouring cells end up one full gap apart.
            val margin = spacing / 2
            spec.setMargins(margin, margin, margin, margin)
            CardAnimationHelper.animateCard(itemView)
            grid.addView(itemView, spec)
        }
        // Empty cells keep the last row's columns evenly weighted
        val remainder = entries.size % columnCount
        if (entries.isNotEmpty() && remainder != 0) {
            val rowIndex = entries.size / columnCount
            val missingCells = columnCount - remainder
            for (index in 0 until missingCells) {
                val spacer = View(context)
                // Spacers are hidden from accessibility services, and since they carry no item-id
                // tag, the reuse check ignores them.
                spacer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                val spec = GridLayout.LayoutParams()
                spec.width = 0
                spec.height = 0
                spec.columnSpec = GridLayout.spec(remainder + index, 1f)
                spec.rowSpec = GridLayout.spec(rowIndex)
                val margin = spacing / 2
                spec.setMargins(margin, 0, margin, 0)
                grid.addView(spacer, spec)
            }
        }
        // The signature is written only after a full rebuild, so the next call can take the reuse
        // path.
        grid.setTag(R.id.main_nav_text_scale_row, existingIds)
    }

    /**
     * Configures one cell for item. The id tag is set first because populateGrid's reuse check
     * depends on it. The cell shows either an icon or a glyph, the space and divider chips get
     * their own listeners and counts, and ordinary items get a toggle reflecting isItemVisible.
     * Listeners are replaced on every call, so a reused cell never keeps callbacks from an earlier
     * binding.
     */
    fun bindItemView(
        itemView: View,
        item: ItemSpec,
        context: Context,
        bar: BarType,
        enabled: Boolean,
        tint: Int,
        callback: ResultCallback?
    ) {
        itemView.setTag(R.id.main_nav_text_scale_label, item.id)
        val label = itemView.findViewById<ImageView>(R.id.main_nav_text_scale_reset)
        val key = itemView.findViewById<TextView>(R.id.main_nav_text_scale_key)
        val desc = itemView.findViewById<TextView>(R.id.main_nav_key_name)
        val reset = itemView.findViewById<ImageButton>(R.id.main_nav_visibility_toggle)
        val restore = itemView.findViewById<ImageButton>(R.id.main_nav_menu_item)
        (label.parent as? View)
            ?.setBackground(SettingsTheme.getThemedDrawable(context, R.drawable.button_edit_icon_profile_background))
        // The label is always reset to the plain string here. Counts are appended below only for
        // chips, so a reused cell does not keep an old suffix.
        desc.setTextColor(SettingsTheme.getThemedColor(context, R.color.setting_theme_title))
        desc.setText(item.labelRes)
        val spaceChip = item.spaceChip
        val dividerChip = item.dividerChip
        // Only the space and divider chips use the restore button; ordinary items hide it. For
        // chips, the count goes into the label as "name ×N" when it is positive.
        if (!spaceChip && !dividerChip) {
            restore?.visibility = View.GONE
        } else {
            val count = when {
                // The divider counts stored space ids, but only for an active nav bar. The space
                // chip counts selections through getSelectedCount while enabled. Any other case
                // yields 0, which leaves the label plain.
                dividerChip -> if (bar == BarType.NAV_BAR && enabled) ActivityLauncher.loadSpaceIds(context).size else 0
                enabled -> getSelectedCount(context, bar)
                else -> 0
            }
            if (count > 0) desc.text = context.getString(item.labelRes) + " \u00d7" + count
        }
        // An iconRes of 0 means the item has no drawable, and the glyph branch below is used
        // instead.
        if (item.iconRes != 0) {
            val lp = item.iconRes
            label.visibility = View.VISIBLE
            key.visibility = View.GONE
            label.setImageResource(lp)
            // The old color filter is cleared and the themed tint reapplied, so a reused view does
            // not keep colouring from an item it showed before.
            label.clearColorFilter()
            label.imageTintList = ColorStateList.valueOf(tint)
            // Stretched icons take the drag item width minus half the nav padding on each side,
            // with height at a 36:58 ratio. For example, an absWidth of 116 gives a height of 72.
            // The height never drops below 1.
            if (item.stretchIcon) {
                val listWidth = context.resources.getDimensionPixelSize(R.dimen.home_drag_item_width)
                val margin = context.resources.getDimensionPixelSize(R.dimen.setting_theme_nav_item_padding) / 2
                val absWidth = listWidth - margin * 2
                val absHeight = maxOf(1, (absWidth * 36f / 58f).toInt())
                label.layoutParams = label.layoutParams.apply {
                    width = absWidth
                    height = absHeight
                }
                label.scaleType = ImageView.ScaleType.FIT_XY
            } else {
                val resolvedSize = context.resources.getDimensionPixelSize(R.dimen.setting_theme_nav_icon_size)
                label.layoutParams = label.layoutParams.apply {
                    width = resolvedSize
                    height = resolvedSize
                }
                label.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // A horizontal scale of -1 flips the icon, which lets the driver-side seat items reuse
            // the passenger drawables mirrored.
            label.scaleX = if (item.mirrorIcon) -1f else 1f
        } else {
            // The mirror flip is reset because a recycled cell may have shown a mirrored icon
            // earlier.
            label.scaleX = 1f
            label.visibility = View.GONE
            key.visibility = View.VISIBLE
            val glyphResolution = item.glyphRes
            // A glyph string resource takes priority over the literal glyph. A null literal
            // becomes empty text.
            val resolvedText = if (glyphResolution != 0) context.getString(glyphResolution) else item.glyph.orEmpty()
            key.text = resolvedText
            key.setTextColor(tint)
        }
        val statusItem = item.statusItem
        when {
            // Space chip: the label and restore button follow the selection count. While the cover
            // is disabled, the three touch targets each get a DisabledItemClickListener with its
            // own code. Otherwise each gets a ChipClickListener, built from the same views and
            // differing only in its first argument.
            spaceChip -> {
                updateStatusCount(context, bar, enabled, desc, item, reset, restore)
                if (!enabled) {
                    reset.setOnClickListener(DisabledItemClickListener(context, bar, 6))
                    restore?.setOnClickListener(DisabledItemClickListener(context, bar, 7))
                    itemView.setOnClickListener(DisabledItemClickListener(context, bar, 0))
                    itemView.setOnLongClickListener(null)
                } else {
                    reset.setOnClickListener(ChipClickListener(
                        0,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    restore?.setOnClickListener(ChipClickListener(
                        1,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    itemView.setOnClickListener(ChipClickListener(
                        2,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    itemView.setOnLongClickListener(null)
                }
            }
            // Divider chip: laid out like the space chip, but the count comes from updateNavCount
            // and it uses its own listener codes.
            dividerChip -> {
                updateNavCount(context, bar, enabled, desc, item, reset, restore)
                if (!enabled) {
                    reset.setOnClickListener(DisabledItemClickListener(context, bar, 1))
                    restore?.setOnClickListener(DisabledItemClickListener(context, bar, 2))
                    itemView.setOnClickListener(DisabledItemClickListener(context, bar, 3))
                    itemView.setOnLongClickListener(null)
                } else {
                    reset.setOnClickListener(ChipClickListener(
                        3,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    restore?.setOnClickListener(ChipClickListener(
                        4,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    itemView.setOnClickListener(ChipClickListener(
                        5,
                        item,
                        bar,
                        context,
                        itemView,
                        reset,
                        restore,
                        desc,
                        enabled
                    ))
                    itemView.setOnLongClickListener(null)
                }
            }
            else -> {
                // Ordinary items have no restore action. The toggle icon mirrors the stored
                // visibility from isItemVisible.
                restore?.visibility = View.GONE
                reset.setImageResource(if (isItemVisible(context, bar, item)) R.drawable.ic_toggle_selected_24dp else R.drawable.ic_toggle_unselected_24dp)
                if (!enabled) {
                    reset.setOnClickListener(DisabledItemClickListener(context, bar, 4))
                    itemView.setOnClickListener(DisabledItemClickListener(context, bar, 5))
                    itemView.setOnLongClickListener(null)
                } else if (statusItem != null && VehiclePowertrainPrefs.hidesStatusItem(context, statusItem)) {
                    // Items that VehiclePowertrainPrefs hides get NavigationClickListener handlers
                    // in place of the normal toggle, so tapping them does not change their
                    // visibility setting.
                    reset.setOnClickListener(NavigationClickListener(context, 2))
                    itemView.setOnClickListener(NavigationClickListener(context, 3))
                    itemView.setOnLongClickListener(null)
                } else {
                    // The button and the whole cell share one listener, so tapping either toggles
                    // the item identically.
                    @Suppress("UNCHECKED_CAST")
                    val defaultAction = ChipToggleListener(context, bar, item, reset, itemView, callback as ((SensorType) -> Unit)?)
                    reset.setOnClickListener(defaultAction)
                    itemView.setOnClickListener(defaultAction)
                }
            }
        }
        // Cells are dimmed to 45% opacity when the cover is inactive or the powertrain prefs hide
        // the status item. Nav items have no statusItem and depend only on enabled.
        itemView.alpha = if (enabled && (statusItem == null || !VehiclePowertrainPrefs.hidesStatusItem(context, statusItem))) 1f else 0.45f
    }

    /**
     * Refreshes a divider chip after a change. The count is the number of stored space ids, but
     * only for a visible nav bar; it is 0 otherwise. For example, 3 ids give "label ×3". The
     * restore button is shown only when the count is above 0.
     */
    fun updateNavCount(
        context: Context,
        bar: BarType,
        visible: Boolean,
        text: TextView,
        item: ItemSpec,
        key: ImageButton,
        restore: ImageButton?
    ) {
        val accentCount = if (bar == BarType.NAV_BAR && visible) ActivityLauncher.loadSpaceIds(context).size else 0
        text.text = if (accentCount > 0) context.getString(item.labelRes) + " \u00d7" + accentCount else context.getString(item.labelRes)
        // The chip's toggle always shows the unselected icon, because the chip adds entries rather
        // than switching a state on or off.
        key.setImageResource(R.drawable.ic_toggle_unselected_24dp)
        restore?.visibility = if (accentCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Space-chip counterpart of updateNavCount. Its count comes from getSelectedCount while
     * visible, and is otherwise 0.
     */
    fun updateStatusCount(
        context: Context,
        bar: BarType,
        visible: Boolean,
        name: TextView,
        item: ItemSpec,
        reset: ImageButton,
        restore: ImageButton?
    ) {
        val accentCount = if (visible) getSelectedCount(context, bar) else 0
        name.text = if (accentCount > 0) context.getString(item.labelRes) + " \u00d7" + accentCount else context.getString(item.labelRes)
        reset.setImageResource(R.drawable.ic_toggle_unselected_24dp)
        restore?.visibility = if (accentCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * A nav bar cover counts as active only when the OEM nav bar is disabled, the app is unlocked
     * and the cover setting is on. A status bar cover needs the app unlocked and the
     * status_bar_cover_enabled preference, which defaults to false.
     */
    fun isBarCoverActive(context: Context, bar: BarType): Boolean {
        val active = when (bar) {
            BarType.NAV_BAR -> LauncherSystemBars.isOemNavBarDisabled(context) && LicenseManager.isAppUnlocked(context) && CoverUtils.isCoverEnabled(context)
            BarType.STATUS_BAR -> LicenseManager.isAppUnlocked(context) && LauncherUtils.getBooleanPref(0, context, "launcher_prefs", "status_bar_cover_enabled", false)
        }
        return active
    }

    /**
     * The count the space chip shows: nav space ids for the nav bar, and the number of entries
     * from PermissionUtils.getGrantedPermissions for the status bar.
     */
    fun getSelectedCount(context: Context, bar: BarType): Int {
        val count = when (bar) {
            BarType.NAV_BAR -> ActivityLauncher.getNavSpaceIds(context).size
            BarType.STATUS_BAR -> PermissionUtils.getGrantedPermissions(context).size
        }
        return count
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches a HostActivity. It returns null when the
     * chain ends first, as it does for a plain application context.
     */
    fun findHostActivity(context: Context): HostActivity? {
        var cur: Context? = context
        while (cur is ContextWrapper) {
            if (cur is HostActivity) return cur
            cur = cur.baseContext
        }
        return null
    }

    /**
     * Reports whether item is currently switched on for bar.
     */
    fun isItemVisible(context: Context, bar: BarType, item: ItemSpec): Boolean {
        when (bar) {
            BarType.NAV_BAR -> {
                // A space chip counts as on only when its cover is active and at least one
                // selection exists.
                if (item.spaceChip) {
                    if (!isBarCoverActive(context, bar) || getSelectedCount(context, bar) <= 0) return false
                } else {
                    // On the nav bar, cpu_mem has its own flag, items with a navBlock ask
                    // ActivityLauncher, and items with neither, such as divider, fall through to
                    // true.
                    if (item.cpuMem) {
                        return ActivityLauncher.isCpuMemVisible(context)
                    }
                    item.navBlock?.let { navBlock ->
                        return ActivityLauncher.isNavItemVisible(context, navBlock)
                    }
                }
            }
            BarType.STATUS_BAR -> {
                if (!item.spaceChip) {
                    // A status item without a SensorType is treated as visible.
                    val statusItem = item.statusItem ?: return true
                    // While the app is locked or the status cover is off, the stored choice is
                    // ignored and the item's built-in default is reported.
                    if (!LicenseManager.isAppUnlocked(context) || !LauncherUtils.getBooleanPref(0, context, "launcher_prefs", "status_bar_cover_enabled", false)) {
                        return statusItem.isDefaultVisible
                    }
                    // Once the cover is on, the stored flag is read under a key prefixed by
                    // ActivityLauncher, falling back to the item's default. The launcher is
                    // initialised first so that prefixedKey resolves.
                    ActivityLauncher.initLauncher(context)
                    return context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .getBoolean(ActivityLauncher.prefixedKey(context, "status_bar_cover_item_visible_${statusItem.prefKey}"), statusItem.isDefaultVisible)
                }
                if (!isBarCoverActive(context, bar) || getSelectedCount(context, bar) <= 0) return false
            }
        }
        // Reached by nav-bar items that matched no branch above, and by space chips that passed
        // their checks.
        return true
    }

    /**
     * Appends a new space entry to the nav bar. It is refused with a toast while the cover is
     * unavailable, ignored for the status bar, and silently skipped when no HostActivity wraps the
     * context.
     */
    fun onAddSpaceClick(
        visible: Boolean,
        context: Context,
        bar: BarType,
        itemView: View,
        text: TextView,
        item: ItemSpec,
        key: ImageButton,
        restore: ImageButton?
    ) {
        if (!visible) {
            showUnavailableToast(context, bar)
            return
        }
        if (bar != BarType.NAV_BAR) return
        val host = findHostActivity(context) ?: return
        val pageIndex = ActivityLauncher.getPageIndex(host)
        // When the current page has no free slot, the add is aborted with an error toast whose
        // text depends on ActivityLauncher.isNavBarMessage.
        if (!ActivityLauncher.isPageSlotFree(host, false, null, pageIndex)) {
            val errorMessageRes = if (ActivityLauncher.isNavBarMessage()) R.string.nav_space_add_failed else R.string.nav_space_add_failed_default
            ToastHelper.showResource(host, false, errorMessageRes)
            return
        }
        ActivityLauncher.initLauncher(host)
        // At most 20 space ids are kept. Once the cap is reached, spaceId stays null and nothing
        // below runs, so the click has no visible effect.
        val spaceIds = ActivityLauncher.loadSpaceIds(host).toMutableList()
        var spaceId: String? = null
        if (spaceIds.size < 20) {
            // Each id is the first 10 hex characters of a random UUID with its dashes removed. The
            // entry is registered under the preference key "div_" followed by that id.
            val shortId = UUID.randomUUID().toString().replace("-", "").take(10)
            spaceIds.add(shortId)
            ActivityLauncher.saveSpaceIds(host, spaceIds)
            spaceId = shortId
        }
        if (spaceId != null) {
            val sharedPrefKey = "div_$spaceId"
            ActivityLauncher.registerSpaceItem(host, PrefKeyAppender(host, sharedPrefKey, 1))
            // The live bar is refreshed before the chip's count is updated, and the reveal
            // animation runs only after a successful add.
            runItemAction(context, bar)
            updateNavCount(context, bar, visible, text, item, key, restore)
            CardAnimationHelper.animateReveal(itemView)
        }
    }

    /**
     * Opens a dialog for choosing a space width in dp. It is refused with a toast while the cover
     * is unavailable, and for the status bar also when the cover is not currently shown. The
     * chosen value lives in dialogState, which the minus, plus and preset listeners edit and the
     * positive button finally reads.
     */
    fun showSpaceWidthDialog(
        visible: Boolean,
        context: Context,
        bar: BarType,
        itemView: View,
        text: TextView,
        item: ItemSpec,
        key: ImageButton,
        restore: ImageButton?
    ) {
        if (!visible) {
            showUnavailableToast(context, bar)
            return
        }
        val host = findHostActivity(context) ?: return
        if (bar == BarType.STATUS_BAR && !StatusBarCover.isCoverVisible()) {
            ToastHelper.showResource(context, false, R.string.status_bar_space_width_requires_cover)
            return
        }
        // Captured now so the positive listener can refresh this chip once the dialog completes.
        val refreshAction = ChipRefreshAction(1, item, bar, context, itemView, key, restore, text, visible)
        val dialogView = LayoutInflater.from(host).inflate(R.layout.dialog_space_width, null, false)
        val valueText = dialogView.findViewById<TextView>(R.id.nav_space_width_value)
        val minusButton = dialogView.findViewById<ImageButton>(R.id.nav_space_width_minus)
        val plusButton = dialogView.findViewById<ImageButton>(R.id.nav_space_width_plus)
        val presetContainer = dialogView.findViewById<LinearLayout>(R.id.nav_space_preset_container)
        // A mutable box, so the step listeners and the positive listener all see the same current
        // width rather than separate copies.
        val dialogState = Ref.IntRef()
        // The starting width is the last width used for this bar and orientation, with portrait
        // stored under a key ending in "_portrait". It defaults to 16 and is clamped to 4..64, so
        // a stored value of 100 opens as 64.
        val width = when (bar) {
            BarType.NAV_BAR -> {
                ActivityLauncher.initLauncher(host)
                host.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getInt(
                        if (LanguageManager.isPortraitScreen(host)) "nav_bar_space_last_width_dp" + "_portrait" else "nav_bar_space_last_width_dp",
                        16
                    ).coerceIn(4, 64)
            }
            BarType.STATUS_BAR -> {
                ActivityLauncher.initLauncher(host)
                host.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getInt(
                        if (LanguageManager.isPortraitScreen(host)) "status_bar_space_last_width_dp" + "_portrait" else "status_bar_space_last_width_dp",
                        16
                    ).coerceIn(4, 64)
            }
        }
        dialogState.element = width
        // Bound before the listeners are attached, so the value text and the button states show
        // the starting width as soon as the dialog opens.
        DialogHelper.bindSpaceWidthDialog(dialogState, valueText, host, minusButton, plusButton)
        minusButton.setOnClickListener(WidthStepClickListener(0, minusButton, plusButton, valueText, host, dialogState))
        plusButton.setOnClickListener(WidthStepClickListener(1, minusButton, plusButton, valueText, host, dialogState))
        // Clearing the container first keeps presets from being added twice if the layout already
        // holds children.
        presetContainer.removeAllViews()
        val padding = LauncherHelper.scaleDp(host, 8f).roundToInt()
        val presets = DialogHelper.presetWidths
        var positionCounter = 0
        // Exactly five preset chips are built from the first five entries of
        // DialogHelper.presetWidths. Each one passes its own dp value to a mode-2
        // WidthStepClickListener.
        val presetCount = 5
        while (positionCounter < presetCount) {
            val presetDp = presets[positionCounter]
            val presetView = TextView(host)
            presetView.text = host.getString(R.string.clock_week_format, presetDp)
            presetView.setTextColor(host.getColor(R.color.setting_theme_dialog_text))
            LauncherHelper.setScaledTextSize(presetView, 14.0f)
            val halfPadding = padding / 2
            presetView.setPadding(padding, halfPadding, padding, halfPadding)
            presetView.setOnClickListener(WidthStepClickListener(2, minusButton, plusButton, valueText, host, dialogState, presetDp))
            val presetParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Every chip except the first gets a start margin of half the padding, so the row has
            // even gaps and no leading indent.
            if (positionCounter > 0) presetParams.marginStart = halfPadding
            presetContainer.addView(presetView, presetParams)
            positionCounter += 1
        }
        val dialogTitle = host.getString(R.string.nav_space_width_dialog_title)
        // Only the positive button has a listener. It receives the bar, the shared width box and
        // the refresh action.
        PromptDialogUtil.showPromptDialog(
            host,
            dialogTitle,
            contentView = dialogView,
            level = AlertLevel.NONE,
            positiveText = host.getString(R.string.nav_space_width_uninstall),
            positiveListener = UninstallClickListener(bar, host, dialogState, refreshAction),
            negativeText = host.getString(R.string.add_button_text)
        )
    }

    /**
     * Shows a toast explaining that spaces cannot be added. For the nav bar, an override message
     * from ActivityLauncher takes precedence; the status bar always uses its fixed text.
     */
    fun showUnavailableToast(context: Context, bar: BarType) {
        val resourceId = if (bar == BarType.NAV_BAR) {
            ActivityLauncher.findOverrideTitleRes(context) ?: R.string.nav_bar_space_add_unavailable
        } else {
            R.string.status_bar_space_add_unavailable
        }
        ToastHelper.showResource(context, false, resourceId)
    }
}
