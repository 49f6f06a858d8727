package app.overlay2

import app.boot.LauncherHelper

/** Dismiss callbacks of the rest screen. */
internal object TimeOverlayCallbacks {

    /** The rest screen closed: its scheduled work ends and the nav bar comes back. */
    val onDismissPrimary: () -> Unit = {
        ReleaseFlags.scheduled = false
        ReleaseFlags.active = false
        ReleaseFlags.scheduleCount++
        LauncherHelper.requestNavRecheck()
    }

    /** For an overlay reused without its callback: the state is dropped with the instance. */
    val onDismissFallback: () -> Unit = {
        ReleaseFlags.resetState()
        LauncherHelper.requestNavRecheck()
    }
}
