package app.savedstate

import androidx.appcompat.app.AppCompatDelegate

/** The AppCompat default night mode (1 light, 2 dark) that the theme schedulers set. */
object ThemeState {

    val mode: Int
        get() = AppCompatDelegate.getDefaultNightMode()

    val current: Int
        get() = AppCompatDelegate.getDefaultNightMode()

    fun setMode(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun applyMode(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
