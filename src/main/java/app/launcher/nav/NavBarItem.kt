package app.launcher.nav

import android.content.Context
import app.boot.NavBarAcBridge
import com.fenvevia.qiangu.launcher.R

/**
 * The launcher nav bar's blocks. [key] names the block in the saved order and in its
 * `nav_bar_block_visible_<key>` pref, [viewId] is its view in the nav bar. Callers read the
 * climate blocks (ordinals 4–11, 15, 16) and the four app-shortcut slots (26–29) by position.
 */
enum class NavBarItem(val key: String, val viewId: Int, private val shownByDefault: Boolean) {
    BACK("back", R.id.nav_item_back, true),
    HOME("home", R.id.nav_item_home, true),
    RECENTS("recents", R.id.nav_item_recents, true),
    MUSIC("music", R.id.nav_bar_music_row, true),
    AC_POWER("ac_power", R.id.nav_item_ac_power, true),
    DRIVER_TEMP("driver_temp", R.id.nav_item_driver_temp, true),
    WIND("wind", R.id.nav_item_wind, true),
    CYCLE("cycle", R.id.nav_item_cycle, true),
    DEFROST_FRONT("defrost_front", R.id.nav_item_defrost_front, false),
    DEFROST_REAR("defrost_rear", R.id.nav_item_defrost_rear, false),
    AC_VENTILATION("ac_ventilation", R.id.nav_item_ac_ventilation, false),
    AC_AUTO("ac_auto", R.id.nav_item_ac_auto, false),
    SPLIT("split", R.id.nav_item_split, false),
    ROTATE("rotate", R.id.nav_item_rotate, false),
    REST_SCREEN("rest_screen", R.id.nav_item_rest_screen, false),
    ZONE("zone", R.id.nav_item_zone, false),
    PASSENGER_TEMP("passenger_temp", R.id.nav_item_passenger_temp, true),
    SEAT_VENT_DRIVER("seat_vent_driver", R.id.nav_bar_seat_left, false),
    SEAT_VENT_PASSENGER("seat_vent_passenger", R.id.nav_bar_seat_right, false),
    SEAT_HEAT_DRIVER("seat_heat_driver", R.id.nav_bar_heat_left, false),
    SEAT_HEAT_PASSENGER("seat_heat_passenger", R.id.nav_bar_heat_right, false),
    PIP_SINGLE("pip_single", R.id.nav_item_pip_single, false),
    PIP_DUAL("pip_dual", R.id.nav_item_pip_dual, false),
    APPS("apps", R.id.nav_item_apps, true),
    SETTINGS("settings", R.id.nav_item_settings, true),
    DIVIDER("divider", R.id.nav_bar_divider, false),
    APP_SHORTCUT_0("app_shortcut_0", R.id.nav_bar_shortcut_1, true),
    APP_SHORTCUT_1("app_shortcut_1", R.id.nav_bar_shortcut_2, true),
    APP_SHORTCUT_2("app_shortcut_2", R.id.nav_bar_shortcut_3, true),
    APP_SHORTCUT_3("app_shortcut_3", R.id.nav_bar_shortcut_4, true);

    /** Used by [BlockRegistry.isBlockVisible] while the block's pref has never been stored. */
    fun isVisibleByDefault(context: Context): Boolean = shownByDefault

    /** Climate blocks can only act while the climate link is up; the others always can. */
    fun isAvailable(): Boolean = when (this) {
        AC_POWER, DRIVER_TEMP, WIND, CYCLE, DEFROST_FRONT, DEFROST_REAR, AC_VENTILATION, AC_AUTO,
        ZONE, PASSENGER_TEMP -> NavBarAcBridge.isConnected()
        else -> true
    }

    companion object {
        @JvmStatic
        fun findBlockByKey(key: String): NavBarItem? = BlockRegistry.findBlockByKey(key)
    }
}
