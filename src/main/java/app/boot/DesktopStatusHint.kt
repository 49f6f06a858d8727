package app.boot

import android.content.Context

/** The boot auto-launch's hints on the desktop, shown through [ComponentMonitor]. */
object DesktopStatusHint {
    private const val OPENING_MS = 6000L

    /** "Opening <app>…": shown until the app is in front, at most [OPENING_MS]. */
    fun showOpeningApp(context: Context, title: String, hint: String) {
        ComponentMonitor.handler.post(
            DesktopStatusHintRunnable(true, title, hint, true, true, context.applicationContext, OPENING_MS),
        )
    }

    fun cancelAll() {
        ComponentMonitor.handler.post { ComponentMonitor.hideHint() }
    }
}
