/*
 * Plays a click sound when the view allows sound effects, then calls the optional delegate, even
 * if it is null-safe skipped.
 */
package app.launcher.control

import android.view.View

class ClickGuard(val delegate: View.OnClickListener?) : View.OnClickListener {

    override fun onClick(v: View) {
        if (v.isSoundEffectsEnabled) {
            val context = v.context
            ClickSoundPlayer.playClick(context, false)
        }
        delegate?.onClick(v)
    }
}
