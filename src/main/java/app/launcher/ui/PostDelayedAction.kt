/*
 * When invoked, posts task on owner.handler after delayMillis, and does nothing while handler is
 * null.
 */
package app.launcher.ui

class PostDelayedAction(
    private val owner: DeskPanelController,
    private val task: AppLaunchWaiter,
    private val delayMillis: Long,
) : () -> Unit {

    override fun invoke() {
        owner.handler?.postDelayed(task, delayMillis)
    }
}
