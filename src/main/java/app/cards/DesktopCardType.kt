package app.cards

import com.fenvevia.qiangu.launcher.R

/**
 * The desktop's cards. [key] names the card in stored settings ("pip_rail_card_<key>", the card
 * order); [viewId] is the card's view on the desktop, 0 for the dock-only cards that have none.
 */
enum class DesktopCardType(val key: String, val viewId: Int) {
    HOME("home", R.id.card_third),
    STATUS_STRIP("status_strip", R.id.card_sixth),
    MUSIC("music", R.id.card_fifth),
    TYRE("tyre", R.id.bottom_card_two),
    WORK("work", R.id.bottom_card_four),
    SETTING("setting", R.id.bottom_card_one),
    APPS("apps", R.id.card_first),
    WEATHER("weather", R.id.bottom_card_three),
    ENGINE("engine", R.id.card_second),
    JOURNEY("journey", R.id.card_fourth),
    OEM_DESKTOP("oem_desktop", R.id.card_seventh),
    SETTINGS("settings", 0),
    VOICE_SETTINGS("voice_settings", 0),
    MEDIA("media", 0),
    ESSENTIALS("essentials", 0),
    TPMS("tpms", 0),
    CTRL_NOTIFY("ctrl_notify", 0),
    CTRL_DOCK("ctrl_dock", 0);

    companion object {
        @JvmStatic
        val all: List<DesktopCardType> = entries
    }
}
