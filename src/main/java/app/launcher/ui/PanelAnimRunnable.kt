/*
 * Runs a panel transition scaled relative to the anchor, with the scrim fading alongside the
 * panel. Both animations last 120 ms and use DockCardTransition's interpolator. The shared ended
 * flag and onEnd are handed to every completion path, the animation listener as well as the direct
 * reset.
 */
package app.launcher.ui

import android.view.View
import app.callback.ValueProvider
import kotlin.jvm.internal.Ref

/**
 * mode 0 播放面板收起动画，其余播放展开动画；无法动画时直接复位并结束。
 */
internal class PanelAnimRunnable(
    private val panel: View,
    private val anchor: View,
    private val scrim: View?,
    private val ended: Ref.BooleanRef,
    private val onEnd: ValueProvider,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Collapse needs a scrim; the !! throws if mode 0 was built with a null scrim.
                val scrim = scrim!!
                // A detached panel, or one DockCardTransition reports it cannot animate, skips the
                // animation and goes straight to the reset-and-finish path.
                if (!panel.isAttachedToWindow || !DockCardTransition.canAnimate(panel, anchor)) {
                    DockCardTransition.finishAndReset(scrim, panel, ended, onEnd)
                } else {
                    // scaleFor gives the anchor-relative scale; the panel shrinks toward it while
                    // fading to 0.
                    val scale = DockCardTransition.scaleFor(panel, anchor)
                    scrim.animate().alpha(0.0f).setDuration(120L).setInterpolator(DockCardTransition.interpolator).start()
                    panel.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .alpha(0.0f)
                        .setDuration(120L)
                        .setInterpolator(DockCardTransition.interpolator)
                        .setListener(FadeOutEndListener(ended, scrim, panel, onEnd, 2))
                        .start()
                }
            }
            else -> {
                if (!panel.isAttachedToWindow || !DockCardTransition.canAnimate(panel, anchor)) {
                    DockCardTransition.resetViews(scrim, panel)
                    DockCardTransition.runOnceGuard(ended, onEnd)
                } else {
                    val scale = DockCardTransition.scaleFor(panel, anchor)
                    // Expand starts from the anchor-relative scale and grows back to 1, so the
                    // scale is set on the panel before animating; the scrim is optional here.
                    panel.scaleX = scale
                    panel.scaleY = scale
                    scrim?.animate()?.alpha(1.0f)?.setDuration(120L)?.setInterpolator(DockCardTransition.interpolator)?.start()
                    panel.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .alpha(1.0f)
                        .setDuration(120L)
                        .setInterpolator(DockCardTransition.interpolator)
                        .setListener(FadeOutEndListener(panel, scrim, ended, onEnd))
                        .start()
                }
            }
        }
    }
}
