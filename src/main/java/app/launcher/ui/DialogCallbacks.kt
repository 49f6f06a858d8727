package app.launcher.ui

import app.boot.LauncherHelper

/** The two answers of the hub's "run the first-launch setup" prompt. */
object DialogCallbacks {
    /** The setup guide starts now on the desktop. */
    @JvmField val CONFIRM: () -> Unit = {
        LauncherHelper.mainActivity()?.takeIf { it.isAlive() }?.firstLaunchSetup?.scheduleGuideStep()
    }

    /** The setup is put off: the prompt just closes. */
    @JvmField val CANCEL: () -> Unit = {}
}
