package app.launcher.control

import android.support.v4.media.session.b_2
import android.view.View

class ClickGuard(val delegate: View.OnClickListener?) : View.OnClickListener {

    override fun onClick(v: View) {
        if (!b_2.a && b_2.u0(v)) {
            val context = v.context
            ClickSoundPlayer.playClick(context, false)
        }
        // The delegate runs whether or not a sound played; a null delegate is allowed.
        delegate?.onClick(v)
    }
}
