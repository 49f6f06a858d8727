package app.statusbar

import android.content.Context

/**
 * The status-bar cover's desktop look, the counterpart of the nav bar's in
 * [app.launcher.nav.NavBarController]: [show] puts the user's background on while the desktop is
 * in front, [reset] takes it off again; [forcedLevel] overrides the stored level (100 = opaque)
 * until the next [reset].
 */
object BrightnessControllerRef {
    @JvmField @Volatile var forcedLevel: Int? = null

    @Volatile private var active = false
    @Volatile private var showing = false

    /** The desktop look is on, or on its way. */
    fun isActive(): Boolean = active

    fun isShowing(): Boolean = showing

    /** The cover fades towards the middle; see [BrightnessController.isCenterFadeEnabled]. */
    fun isEnabled(context: Context): Boolean = BrightnessController.isCenterFadeEnabled(context)

    /** The background level in percent: the forced one, else the stored one. */
    fun getLevel(context: Context): Int = forcedLevel ?: BrightnessController.getLevel(context)

    /** Puts the desktop look on and runs [onShown] once it is in place. */
    fun show(context: Context, onShown: () -> Any?) {
        active = true
        showing = true
        StatusBarCover.refreshBackground()
        onShown()
    }

    fun reset() {
        forcedLevel = null
        active = false
        showing = false
        StatusBarCover.refreshBackground()
    }
}
