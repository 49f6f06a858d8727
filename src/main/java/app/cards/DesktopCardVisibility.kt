/*
 * Pairs each desktop card type with its settings row, title and summary strings in one fixed list,
 * and keeps one stored boolean per card in the launcher preferences. Reads default to shown when
 * nothing is stored. The setter writes through the application context, so callers may pass any
 * context. The four read methods all return the same stored value, so a card cannot be visible
 * under one name and hidden under another.
 */
package app.cards

import android.content.Context
import com.fenvevia.qiangu.launcher.R

/**
 * Which desktop cards are shown. Each card's choice is stored under "desktop_card_visible_<key>";
 * with no stored choice every card is shown.
 */
object DesktopCardVisibility {
    private const val PREFS = "launcher_prefs"

    /**
     * Every DesktopCardType entry appears once, in the enum's declaration order. A type left out
     * of this list gets no settings row here, although isVisible would still answer true for it by
     * default.
     */
    @JvmStatic
    val cards: List<DesktopCard> = listOf(
        DesktopCard(DesktopCardType.HOME, R.id.desktop_card_row_home, R.string.desktop_card_home_title, R.string.desktop_card_home_summary),
        DesktopCard(DesktopCardType.STATUS_STRIP, R.id.desktop_card_row_status_strip, R.string.desktop_card_status_strip_title, R.string.desktop_card_status_strip_summary),
        DesktopCard(DesktopCardType.MUSIC, R.id.desktop_card_row_music, R.string.desktop_card_music_title, R.string.desktop_card_music_summary),
        DesktopCard(DesktopCardType.TYRE, R.id.desktop_card_row_tyre, R.string.desktop_card_tyre_title, R.string.desktop_card_tyre_summary),
        DesktopCard(DesktopCardType.WORK, R.id.desktop_card_row_work, R.string.desktop_card_work_title, R.string.desktop_card_work_summary),
        DesktopCard(DesktopCardType.SETTING, R.id.desktop_card_row_setting, R.string.desktop_card_setting_title, R.string.desktop_card_setting_summary),
        DesktopCard(DesktopCardType.APPS, R.id.desktop_card_row_apps, R.string.desktop_card_apps_title, R.string.desktop_card_apps_summary),
        DesktopCard(DesktopCardType.WEATHER, R.id.desktop_card_row_weather, R.string.desktop_card_weather_title, R.string.desktop_card_weather_summary),
        DesktopCard(DesktopCardType.ENGINE, R.id.desktop_card_row_engine, R.string.desktop_card_engine_title, R.string.desktop_card_engine_summary),
        DesktopCard(DesktopCardType.JOURNEY, R.id.desktop_card_row_journey, R.string.desktop_card_journey_title, R.string.desktop_card_journey_summary),
        DesktopCard(DesktopCardType.OEM_DESKTOP, R.id.desktop_card_row_oem_desktop, R.string.desktop_card_oem_desktop_title, R.string.desktop_card_oem_desktop_summary),
        DesktopCard(DesktopCardType.SETTINGS, R.id.desktop_card_row_settings, R.string.desktop_card_settings_title, R.string.desktop_card_settings_summary),
        DesktopCard(DesktopCardType.VOICE_SETTINGS, R.id.desktop_card_row_voice_settings, R.string.desktop_card_voice_settings_title, R.string.desktop_card_voice_settings_summary),
        DesktopCard(DesktopCardType.MEDIA, R.id.desktop_card_row_media, R.string.desktop_card_media_title, R.string.desktop_card_media_summary),
        DesktopCard(DesktopCardType.ESSENTIALS, R.id.desktop_card_row_essentials, R.string.desktop_card_essentials_title, R.string.desktop_card_essentials_summary),
        DesktopCard(DesktopCardType.TPMS, R.id.desktop_card_row_tpms, R.string.desktop_card_tpms_title, R.string.desktop_card_tpms_summary),
        DesktopCard(DesktopCardType.CTRL_NOTIFY, R.id.desktop_card_row_ctrl_notify, R.string.desktop_card_ctrl_notify_title, R.string.desktop_card_ctrl_notify_summary),
        DesktopCard(DesktopCardType.CTRL_DOCK, R.id.desktop_card_row_ctrl_dock, R.string.desktop_card_ctrl_dock_title, R.string.desktop_card_ctrl_dock_summary),
    )

    /**
     * Both getters return this same list instance, not a copy.
     */
    val allCards: List<DesktopCard> get() = cards

    val list: List<DesktopCard> get() = cards

    /**
     * For example, WEATHER is stored under "desktop_card_visible_weather". Because the key is
     * built from the type's key string, changing that string makes the old stored choice
     * unreachable, and the card falls back to shown.
     */
    private fun key(type: DesktopCardType) = "desktop_card_visible_" + type.key

    /**
     * Reads through the application context, so activity and service callers share one preferences
     * file. A key that was never written yields true.
     */
    fun isVisible(context: Context, type: DesktopCardType): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(type), true)

    /**
     * Gives exactly the answer of isVisible.
     */
    fun isEnabled(context: Context, type: DesktopCardType): Boolean = isVisible(context, type)

    fun isCardVisible(context: Context, type: DesktopCardType): Boolean = isVisible(context, type)

    /** Whether the card holds its place on the desktop. */
    fun isPinned(context: Context, type: DesktopCardType): Boolean = isVisible(context, type)

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences change at once, so an
     * isVisible call right after this already sees the new value.
     */
    fun setVisible(context: Context, card: DesktopCard, visible: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(key(card.type), visible).apply()
    }
}
