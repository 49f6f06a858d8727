/*
 * Saves or applies three wallpaper toggles when a switch changes, with two kinds per toggle. Kinds
 * 0 and 3 save "wallpaper_swipe_enabled" and call resetCache. Kinds 1 and 4 call setFullColor.
 * Kind 2, kind 5 and any other value save "video_wallpaper_auto_enabled" and call updatePlayback.
 * Each branch is skipped while its DeskPanelController flag (drawPending, fullColorBound or
 * cardVisible2) is true, so a change made then is neither saved nor applied.
 */
package app.launcher.ui

import android.widget.CompoundButton

class WallpaperSwitchListener(
    private val settings: DeskPanelController,
    private val wallpaperCtrl: DynamicWallpaperController,
    private val switchKind: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (switchKind) {
            0 -> {
                if (!settings.drawPending) {
                    // commit() writes the preference synchronously on the calling thread, and its
                    // Boolean result is ignored.
                    wallpaperCtrl.activity.prefs().edit()
                        .putBoolean("wallpaper_swipe_enabled", isChecked).commit()
                    wallpaperCtrl.resetCache()
                }
            }
            1 -> {
                if (!settings.fullColorBound) {
                    wallpaperCtrl.setFullColor(isChecked)
                }
            }
            2 -> {
                if (!settings.cardVisible2) {
                    wallpaperCtrl.activity.prefs().edit()
                        .putBoolean("video_wallpaper_auto_enabled", isChecked).commit()
                    wallpaperCtrl.updatePlayback(isChecked)
                }
            }
            3 -> {
                if (!settings.drawPending) {
                    wallpaperCtrl.activity.prefs().edit()
                        .putBoolean("wallpaper_swipe_enabled", isChecked).commit()
                    wallpaperCtrl.resetCache()
                }
            }
            4 -> {
                if (!settings.fullColorBound) {
                    wallpaperCtrl.setFullColor(isChecked)
                }
            }
            else -> {
                if (!settings.cardVisible2) {
                    wallpaperCtrl.activity.prefs().edit()
                        .putBoolean("video_wallpaper_auto_enabled", isChecked).commit()
                    wallpaperCtrl.updatePlayback(isChecked)
                }
            }
        }
    }
}
