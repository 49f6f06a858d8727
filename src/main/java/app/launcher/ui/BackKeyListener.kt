/*
 * Consumes the back key's release for a dialog view and, when dismissOnBack is set, dismisses the
 * dialog held in handleRef.
 */
package app.launcher.ui

import android.view.KeyEvent
import android.view.View
import kotlin.jvm.internal.Ref

class BackKeyListener(
    val dismissOnBack: Boolean,
    val handleRef: Ref.ObjectRef<AppDialog>
) : View.OnKeyListener {

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val handle = handleRef
        // Other keys and the back key's press return false, so other handlers still see them.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
            return false
        }
        // The release is consumed even when dismissOnBack is false; an unset handle throws only
        // when a dismiss is needed.
        if (dismissOnBack) {
            (handle.element
                ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized"))
                .dismiss()
        }
        return true
    }
}
