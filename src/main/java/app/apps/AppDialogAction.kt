package app.apps

import android.app.Activity
import android.content.DialogInterface

/** Dialog button actions; [kind] selects the job. 7: the setup prompt was confirmed, so [callback] starts the setup guide. */
class AppDialogAction(
    private val callback: () -> Unit,
    private val activity: Activity,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            7 -> {
                // Nothing starts once the activity that asked is gone.
                if (!activity.isFinishing && !activity.isDestroyed) callback()
            }
            else -> throw IllegalStateException("AppDialogAction kind $kind")
        }
    }
}
