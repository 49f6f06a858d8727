/*
 * Handles an editor action on a text field. With which 0 the target is a no-argument function run
 * on Done, and with any other which it is a LocalMusicActivity whose search runs on Search.
 */
package app.dock.pip

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class EditorActionListener(val which: Int, val target: Any) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, pos: Int, event: KeyEvent?): Boolean {
        val handler = target
        when (this.which) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val saveDialogAction = handler as () -> Unit
                // Only the matching action is consumed. Returning false for any other action
                // leaves it to the text view's default handling.
                if (pos == EditorInfo.IME_ACTION_DONE) {
                    saveDialogAction.invoke()
                    return true
                }
                return false
            }
            else -> {
                val activity = handler as LocalMusicActivity
                if (pos == EditorInfo.IME_ACTION_SEARCH) {
                    activity.runSearch()
                    return true
                }
                return false
            }
        }
    }
}
