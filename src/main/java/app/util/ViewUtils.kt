package app.util

import android.view.View

object ViewUtils {

    /** Stops whatever animation runs on [view] before it is rebound. */
    @JvmStatic
    fun clear(view: View?) {
        if (view == null) return
        view.animate().cancel()
        view.clearAnimation()
    }
}
