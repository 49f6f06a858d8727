package app.solvivia

import android.content.Context
import app.apps.isAutomationUnlocked
import app.boot.ThemeCallback

/**
 * Gate for an automatic climate write: asked before the final write, it cancels the write once
 * the membership is locked or the required gear is gone, and has no opinion while the gear is
 * still unread.
 */
class AcConnectedCallback(private val context: Context, private val requireGear: Int?) : ThemeCallback {
    override fun isOpen(): Boolean? {
        if (!isAutomationUnlocked(context)) return false
        return when (SolviViaAct.checkGear(context, requireGear)) {
            GearResult.OK -> true
            GearResult.ABORT -> false
            GearResult.RETRY -> null
        }
    }
}
