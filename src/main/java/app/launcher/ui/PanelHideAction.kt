/*
 * For kind 0, lastKey is cleared first. Then one of three things happens: the pending switch is
 * simply cancelled, the icon fades out over 1100 ms with LauncherTask2 finishing the switch, or
 * the path is saved and the overlay, layer and swipe state are reset at once. Every kind 0 run
 * ends with precacheCurrent.
 */
package app.launcher.ui

import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import app.localmusic.LauncherTask2

/**
 * Kind 0 switches the panel to [path], fading [icon] out first when the switch can be animated;
 * any other kind hands a kind 0 action to the activity to run.
 */
internal class PanelHideAction(
    private val panel: DynamicWallpaperController,
    private val path: String,
    private val icon: ImageView,
    private val container: FrameLayout,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                panel.lastKey = null
                // Without animation, the busy flag is dropped and no path is saved here.
                if (!panel.activity.canAnimateWallpaper()) {
                    panel.busy = false
                    panel.cancelPendingSwitch()
                } else {
                    panel.cancelPendingSwitch()
                    // The fade runs only while the panel is both active and busy; otherwise the
                    // path is saved immediately.
                    if (panel.active && panel.busy) {
                        // The icon is brought to the front and hardware layers are enabled so it
                        // stays above its siblings while fading.
                        container.bringChildToFront(icon)
                        panel.enableHardwareLayers()
                        // Cancelling first lets this fade start from the icon's current alpha.
                        icon.animate().cancel()
                        icon.animate()
                            .alpha(0f)
                            .setDuration(1100)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .withEndAction(LauncherTask2(panel, icon, path, 6))
                            .start()
                    } else {
                        panel.savePath(path)
                        panel.resetOverlayOrder()
                        panel.busy = false
                        panel.lastSetPath = null
                        panel.clearLayerType()
                        panel.clearSwipe()
                    }
                }
                panel.precacheCurrent()
            }
            else -> {
                val owner = panel
                val host = owner.activity
                // Any other kind rebuilds the action as kind 0 and defers it through runOnUiReady.
                val next = PanelHideAction(owner, path, icon, container, 0)
                host.runOnUiReady(next)
            }
        }
    }
}
