/*
 * Flips one lyric setting per kind. Kind 0 toggles karaoke, kind 1 toggles hiding when not
 * playing, and any other kind toggles the outline. The bound TextView is then refreshed to show
 * the stored value.
 */
package app.lyrics

import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.view.View
import android.widget.TextView
import app.launcher.ui.ToastHelper

internal class SettingToggleListener(
    private val kind: Int,
    private val context: Context,
    private val textView: TextView
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Turning karaoke on while the device reports low memory still enables it, but
                // shows a warning toast.
                val newState = !LyricWindowController.isKaraokeEnabled(context)
                LyricWindowController.setKaraokeEnabled(context, newState)
                if (newState && LyricWindowController.isLowMemory(context)) {
                    ToastHelper.showResource(context, false, R.string.kuwo_lyric_low_mem_not_recommend)
                }
                // The view reads the setting back instead of using newState, so it reflects what
                // was stored.
                LyricSizeCalculator.updateToggleView(textView, LyricWindowController.isKaraokeEnabled(context))
            }

            1 -> {
                LyricWindowController.setHideWhenNotPlaying(context, !LyricWindowController.isHideWhenNotPlaying(context))
                LyricSizeCalculator.updateToggleView(textView, LyricWindowController.isHideWhenNotPlaying(context))
            }

            else -> {
                val current = LyricSizeCalculator.getOutlineEnabled(context)
                val next = !current
                // The in-memory cache is set before the asynchronous apply() write. After that a
                // redraw is requested and the outline style is applied to this view.
                LyricSizeCalculator.outlineEnabledCache = next
                context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("lyric_outline_enabled", next)
                    .apply()
                LyricWindowController.requestRedraw()
                LyricSizeCalculator.applyOutlineStyle(textView, context)
            }
        }
    }
}
