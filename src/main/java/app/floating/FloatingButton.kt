package app.floating

import android.content.Context
import android.util.Log
import android.view.View
import android.view.WindowManager

/** The floating button window over other apps, while it is up. */
object FloatingButton {
    @JvmField var view: View? = null
    @JvmField var context: Context? = null

    /** Puts the button's window back on top of windows that opened after it, with its params. */
    fun reattach(context: Context, view: View) {
        val lp = view.layoutParams as? WindowManager.LayoutParams ?: return
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        runCatching {
            if (view.isAttachedToWindow) wm.removeViewImmediate(view)
            wm.addView(view, lp)
            this.view = view
            this.context = context
        }.onFailure { Log.w("FloatingButton", "reattach failed: ${it.message}") }
    }
}
