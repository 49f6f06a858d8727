package app.cards

import com.fenvevia.qiangu.launcher.R

/**
 * The desktop's cards. [key] names the card in stored settings ("pip_rail_card_<key>", the card
 * order); [viewId] is the card's view on the desktop, 0 for the dock-only cards that have none.
 */
enum class DesktopCardType(val key: String, val viewId: Int) {
    HOME("home", R.id.card_first),
    STATUS_STRIP("status_strip", R.id.card_second),
    MUSIC("music", R.id.card_third),
    TYRE("tyre", R.id.card_fourth),
    WORK("work", R.id.card_fifth),
    SETTING("setting", R.id.card_sixth),
    APPS("apps", R.id.card_seventh),
    WEATHER("weather", R.id.bottom_card_one),
    ENGINE("engine", R.id.bottom_card_two),
    JOURNEY("journey", R.id.bottom_card_three),
    OEM_DESKTOP("oem_desktop", R.id.bottom_card_four),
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
