package app.launcher.ui

import app.lyrics.LyricController
import com.fenvevia.qiangu.launcher.MainActivity

/** Keeps the floating lyric window in the desktop's current theme. */
class LyricCardController(val activity: MainActivity) {
    /** Re-themes the lyric window while it is shown and the lyric window setting is on. */
    fun applyTheme(enabled: Boolean) {
        if (!enabled) return
        val overlay = LyricController.overlay
        val root = overlay.rootView ?: return
        overlay.applyTheme(activity, root)
    }
}
