package app.settings

import com.fenvevia.qiangu.launcher.R

/**
 * The cards of the settings hub, each with the view id of its page inside the page frame. The
 * hub binds a page's controls by the card's ordinal (PageViewSetup kind 1), so the order is fixed.
 */
enum class SettingsCard(val pageId: Int) {
    NAV_BAR(R.id.settings_card_nav_bar),
    PAY_QR(R.id.settings_card_pay_qr),
    LANGUAGE(R.id.settings_card_language),
    THEME(R.id.settings_card_theme),
    ABOUT(R.id.settings_card_about),
    PERMISSIONS(R.id.settings_card_permissions),
    DOCK(R.id.settings_card_dock),
    DESKTOP_CARDS(R.id.settings_card_desktop_cards),
    NOTIFICATIONS(R.id.settings_card_notifications),
    APP_LOCK(R.id.settings_card_app_lock),
    STATUS_BAR_ITEMS(R.id.settings_card_status_bar_items),
    STATUS_BAR(R.id.settings_card_status_bar),
    EDGE_SPECTRUM(R.id.settings_card_edge_spectrum),
    OPERATION(R.id.settings_card_operation),
    LYRIC(R.id.settings_card_lyric),
    MEDIA_ISLAND(R.id.settings_card_media_island),
    BACKUP(R.id.settings_card_backup),
    MEMBERSHIP(R.id.settings_card_membership),
}
