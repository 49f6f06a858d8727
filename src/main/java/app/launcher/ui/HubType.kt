package app.launcher.ui

/**
 * The page the settings hub opens on. The name travels in the SETTINGS_NAV extra to
 * [com.fenvevia.qiangu.launcher.SettingsPanelActivity].
 */
enum class HubType {
    BasicHub,
    GeneralHub,
    Extras,
    Theme,
    Language,
    Donate,
    AdvancedHub
}

typealias HubSection = HubType
