/*
 * Handles the back key for an overlay on the window-manager route.
 */
package overlay

import android.view.KeyEvent
import android.view.View

class KeyDismissListener(val owner: OverlayShell) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val ls = owner
        if (ls.usingWindowManager && ls.visible && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                val backAction = ls.onBackPressed
                if (backAction != null) {
                    backAction.invoke()
                } else {
                    ls.hide(true, UnitAction)
                }
            }
            // The down event is consumed as well, so that only the matching up event acts and
            // neither reaches other handlers.
            return true
        }
        return false
    }
}
