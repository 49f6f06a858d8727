/*
 * Applies the result of an app lookup to one launcher shortcut slot. run first checks that the
 * activity UI is active and that the icon view is still tagged with pkgKey. It then either shows
 * the found icon and label untinted or turns the slot back into an add placeholder.
 */
package app.launcher.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.launcher.nav.NavShortcuts
import app.settings.SettingsTheme
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R

class AppIconUpdater(
    val host: MainActivity,
    val iconView: ImageView,
    val pkgKey: String,
    val icon: Drawable?,
    val label: String?,
    val labelView: TextView,
    val index: Int,
    val tint: Int,
    val badgeButton: ImageButton,
) : Runnable {

    override fun run() {
        // A view now tagged for another package is left alone, so a late result never overwrites a
        // slot that has been reused.
        if (host.isActiveUi() && iconView.tag == pkgKey) {
            if (icon != null && label != null && !label.isBlank()) {
                iconView.setImageDrawable(icon)
                iconView.imageTintList = null
                labelView.text = label
                labelView.setTextColor(SettingsTheme.getThemedColor(host, R.color.settings_text_primary))
            } else {
                // A null icon, a null label or a blank label all mean no app. The shortcut at
                // index gets a null package, and the placeholder is tinted, resized square to
                // boot_gif_horizontal_margin and given the settings badge.
                NavShortcuts.setShortcutPackage(index, host, null)
                iconView.setImageResource(R.drawable.ic_app_add)
                iconView.imageTintList = ColorStateList.valueOf(tint)
                labelView.setText(R.string.hint_search)
                labelView.setTextColor(SettingsTheme.getThemedColor(host, R.color.settings_text_primary))
                val dimensionPixelSize = host.resources.getDimensionPixelSize(R.dimen.boot_gif_horizontal_margin)
                val layoutParams = iconView.layoutParams.also {
                    it.width = dimensionPixelSize
                    it.height = dimensionPixelSize
                }
                iconView.layoutParams = layoutParams
                iconView.scaleType = ImageView.ScaleType.FIT_CENTER
                badgeButton.setImageResource(R.drawable.ic_settings)
            }
        }
    }
}
