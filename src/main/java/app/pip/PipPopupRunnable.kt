/*
 * Carries out deferred PIP overlay actions on the controller, selected by kind. Kind 0 schedules
 * the reshow after 220 ms, kind 1 shows the hint, kind 2 relaunches the remembered package and
 * kind 3 hides the overlay. Any other kind hides the hint unless the title is visible. Every kind
 * except 3 first returns early when the controller is destroyed.
 */
package app.pip

import android.view.View
import app.anim.PipAnimatorListener

internal class PipPopupRunnable(
    private val owner: PipSurfaceController,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                if (owner.destroyed.get()) return
                owner.mainHandler.postDelayed(owner.reshowRunnable, 220L)
            }
            1 -> {
                if (owner.destroyed.get()) return
                owner.setHintShown(true)
            }
            // Launch the remembered package on the remembered display
            2 -> {
                // A context, a package and a non-negative display id are all required; if any is
                // missing, the run ends without launching.
                val triggerContext = owner.appContext ?: return
                val launchPackage = owner.packageName ?: return
                if (owner.destroyed.get()) return
                val targetDisplayId = owner.displayId
                if (targetDisplayId < 0) return
                owner.launchApp(targetDisplayId, triggerContext, launchPackage)
            }
            3 -> owner.hideOverlay()
            else -> {
                if (owner.destroyed.get()) return
                val title = owner.titleView
                // The hint is hidden only while the title is absent or not visible; if the
                // MotionInjector popup is showing, hiding is rescheduled through scheduleHintHide
                // instead of fading.
                if (title == null || title.visibility != View.VISIBLE) {
                    val menuVisible = MotionInjector.popupWindow?.isShowing == true
                    if (menuVisible) {
                        owner.scheduleHintHide()
                    } else {
                        // Fade out the hint view
                        val view = owner.actionView
                        if (view != null) {
                            // Cancelling first stops any running animation so the 180 ms fade
                            // starts from the current alpha; PipAnimatorListener kind 2 receives
                            // the animation's end.
                            view.animate().cancel()
                            view.animate()
                                .alpha(0f)
                                .setDuration(180L)
                                .setListener(PipAnimatorListener(owner, 2, view))
                                .start()
                        }
                    }
                }
            }
        }
    }
}
