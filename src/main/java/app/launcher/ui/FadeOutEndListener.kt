package app.launcher.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.callback.ValueProvider
import kotlin.jvm.internal.Ref

/**
 * End of a panel animation (PanelAnimRunnable). Mode 2 ends the collapse: the scrim and panel are
 * reset and [onEnd] runs. Mode 1 ends the expand: [onEnd] runs. Either way only once, through
 * [ended].
 */
class FadeOutEndListener(
    private val ended: Ref.BooleanRef,
    private val scrim: View?,
    private val panel: View,
    private val onEnd: ValueProvider,
    private val mode: Int,
) : AnimatorListenerAdapter() {

    constructor(panel: View, scrim: View?, ended: Ref.BooleanRef, onEnd: ValueProvider) :
        this(ended, scrim, panel, onEnd, 1)

    override fun onAnimationEnd(animation: Animator) {
        if (mode == 2) {
            DockCardTransition.finishAndReset(scrim, panel, ended, onEnd)
        } else {
            DockCardTransition.runOnceGuard(ended, onEnd)
        }
    }
}
