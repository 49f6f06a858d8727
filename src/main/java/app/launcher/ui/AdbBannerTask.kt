/*
 * Runnable that AdbConnectController posts on the activity's uiHandler. Kind 0 is the connect
 * timeout, which switches a visible banner to the manual hint. Any other kind hides the banner
 * through hideBanner.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import com.google.android.material.card.MaterialCardView

class AdbBannerTask(
    private val owner: AdbConnectController,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (!owner.isStarted() || owner.polling) return
                // While the overlay blocks, the flag is still set, so a later showConnecting picks
                // the manual hint.
                if (OverlayStateHelper.isBlocked) {
                    owner.promptShown = true
                    return
                }
                val a = owner.activity
                val card = a.desktopBinding().desktopAdbConnectBanner.desktopAdbConnectCard as MaterialCardView
                if (card.visibility != View.VISIBLE) return
                owner.promptShown = true
                (a.desktopBinding().desktopAdbConnectBanner.desktopAdbConnectHint as TextView).setText(R.string.desktop_adb_manual_hint)
            }
            else -> owner.hideBanner()
        }
    }
}
