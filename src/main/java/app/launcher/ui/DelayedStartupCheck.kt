/*
 * Runnable for first-launch setup. Kind 0 clears the delay-scheduled flag and advances setup if
 * the UI is active. Other kinds stop once setup is marked complete, then either advance setup or
 * schedule the guide step.
 */
package app.launcher.ui

class DelayedStartupCheck(
    val owner: FirstLaunchSetup,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                owner.launcherDelayScheduled = false
                if (!owner.activity.isUiActive()) return
                owner.advanceSetup()
            }
            else -> {
                val setup = owner
                if (!setup.activity.isUiActive() ||
                    setup.activity.prefs().getBoolean("first_launch_setup_complete", false)
                ) {
                    return
                }

                // Advancing happens only when no dialog or ADB prompt is up, setup is not
                // suspended and ADB is not yet authorized. In every other case the guide step is
                // rescheduled.
                val skipStep = setup.dialogShowing ||
                    setup.adbPromptShown ||
                    setup.suspended ||
                    setup.adbStatusProvider().isAuthorized()

                if (!skipStep) {
                    setup.advanceSetup()
                    return
                }

                setup.scheduleGuideStep()
            }
        }
    }
}
