/*
 * Handles a click according to kind. Kinds 0 and 1 first dismiss and clear the shared popup held
 * in LyricSizeCalculator, then either switch the display mode to Desktop or apply the Lyric hub
 * panel. Any other kind only shows a short resource toast.
 */
package app.lyrics

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.view.View
import app.launcher.ui.HubPanel
import app.launcher.ui.ToastHelper
import app.settings.PanelController

/**
 * 统一的点击监听器，按 kind 区分：切换到桌面模式、打开歌词面板、显示提示
 */
internal class NavigationClickListener(
    private val context: Context,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Errors from dismiss are swallowed, so the reference is still cleared and the
                // mode change still runs.
                try {
                    LyricSizeCalculator.activePopup?.dismiss()
                } catch (_: Throwable) {
                }
                LyricSizeCalculator.activePopup = null
                LyricWindowController.setDisplayMode(context, NavBarMode.Desktop)
            }

            1 -> {
                try {
                    LyricSizeCalculator.activePopup?.dismiss()
                } catch (_: Throwable) {
                }
                LyricSizeCalculator.activePopup = null
                PanelController.applyMode(context, HubPanel.Lyric)
            }

            2 -> {
                ToastHelper.showResource(context, false, R.string.kuwo_nav_simple_done)
            }

            else -> {
                ToastHelper.showResource(context, false, R.string.kuwo_nav_simple_done)
            }
        }
    }
}
