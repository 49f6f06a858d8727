package app.boot

/**
 * The display language the overlays draw in. [reload] drops the cached localized context, so
 * the views rebuilt after a language change take the new locale.
 */
object DisplayMode {
    fun reload() {
        AppContextHolder.cachedContext = null
        AppContextHolder.cachedContextLanguage = null
    }
}
