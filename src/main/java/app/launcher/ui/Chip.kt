package app.launcher.ui

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import app.launcher.nav.NavBarItem
import app.statusbar.SensorType

/**
 * A chip is a nav bar block when navBlock is set and a status bar item when statusItem is set.
 * Toggling persists nothing for a chip with neither, unless cpuMem is set.
 */
data class Chip(
    val id: String,
    @param:StringRes val labelRes: Int,
    @param:DrawableRes val iconRes: Int = 0,
    val glyph: String? = null,
    @param:FontRes val glyphRes: Int = 0,
    val stretchIcon: Boolean = false,
    val mirrorIcon: Boolean = false,
    /** 所属导航栏块；null 表示不是导航栏块。 */
    val navBlock: NavBarItem? = null,
    val cpuMem: Boolean = false,
    /** 状态栏条目；null 表示不是状态栏条目。 */
    val statusItem: SensorType? = null,
    val spaceChip: Boolean = false,
    val dividerChip: Boolean = false,
)

typealias ItemSpec = Chip

typealias Chip2 = Chip
