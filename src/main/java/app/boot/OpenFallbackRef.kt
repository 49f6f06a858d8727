package app.boot

import android.view.View

/** The view that popups of other screens anchor to when their own window has none: the desktop's. */
object OpenFallbackRef {
    fun anchorView(): View? {
        val activity = mainActivityRef?.get() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        return activity.window?.decorView?.takeIf { it.isAttachedToWindow }
    }
}
