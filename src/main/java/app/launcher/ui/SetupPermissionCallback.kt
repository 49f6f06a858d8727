package app.launcher.ui

/**
 * The end of the self-permission process started from the setup wizard: kind 0 when it
 * succeeded, 1 when it failed. Either way the setup hint goes away and the wizard, which was
 * suspended meanwhile, goes on; a success first rechecks the setup state.
 */
class SetupPermissionCallback(private val owner: FirstLaunchSetup, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val activity = owner.activity
        activity.showSetupHint = false
        activity.refreshSetupHint()
        owner.suspended = false
        if (kind == 0) owner.checkSetupState()
        owner.advanceSetup()
    }
}
