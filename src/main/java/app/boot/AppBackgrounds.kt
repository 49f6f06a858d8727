package app.boot

import app.overlay2.ReleaseFlags

/** The full-screen rest screen drawn over every app, while it shows. */
object AppBackgrounds {
    fun isShowing(): Boolean = ReleaseFlags.isActive()
}
