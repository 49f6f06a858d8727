package app.launcher.ui

import android.view.View

/** A click that runs [action]; [kind] is kept as the callers pass it. */
class InvokeClick(val kind: Int, val action: () -> Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        action()
    }
}
