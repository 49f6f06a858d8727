package app.launcher.ui

import android.view.View

/**
 * Long press on the app list's system-desktop entry: it has no app menu (no details, no
 * renaming), so the press is taken and nothing opens.
 */
class CallbackErrorMessageTask : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean = true
}
