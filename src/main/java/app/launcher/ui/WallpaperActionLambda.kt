/*
 * A function object that carries out one wallpaper-panel action, chosen by the actionId given at
 * construction, so it can be passed wherever a () -> Any is expected. Most ids call one
 * DynamicWallpaperController method or remove the wallpaper_path preference and return Unit. Any
 * id outside 0 to 10 instead builds and returns a new BitmapLruCache.
 */
package app.launcher.ui

import app.boot.LauncherHelper
import app.widget.ToggleSwitch
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import kotlin.math.max
import kotlin.math.min

class WallpaperActionLambda(
    val wallpaperPanel: DynamicWallpaperController,
    val actionId: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (actionId) {
            0 -> {
                // Clearing lastKey before precacheCurrent means the current wallpaper is not taken
                // as already handled; id 7 clears it without precaching.
                wallpaperPanel.lastKey = null
                wallpaperPanel.precacheCurrent()
                return Unit
            }
            1 -> {
                // Ids 1 and 2 do nothing unless the activity's UI state allows a dialog.
                if (wallpaperPanel.activity.uiState().canShowDialog()) {
                    wallpaperPanel.showManageDialog()
                }
                return Unit
            }
            2 -> {
                if (wallpaperPanel.activity.uiState().canShowDialog()) {
                    wallpaperPanel.openManageList()
                }
                return Unit
            }
            3 -> {
                val view = wallpaperPanel.getView()
                if (view != null) {
                    val toggle = view.findViewById<ToggleSwitch?>(R.id.wallpaper_upload_close_toggle)
                    if (toggle != null) {
                        // hasWallpaper is raised only while the toggle is switched here
                        wallpaperPanel.hasWallpaper = true
                        toggle.setChecked(true)
                        wallpaperPanel.hasWallpaper = false
                    }
                    val enabled = WallpaperUploadService.enabled
                    // The upload starts and a refresh is scheduled whenever the panel view exists,
                    // even if the toggle is missing.
                    LauncherHelper.startWallpaperUpload(wallpaperPanel.activity)
                    wallpaperPanel.refreshLater(view)
                }
                return Unit
            }
            4 -> {
                wallpaperPanel.applyRandomWallpaper()
                return Unit
            }
            5 -> {
                // Id 5 forgets the saved path and resets the display; id 6 only removes the path.
                wallpaperPanel.activity.prefs.edit().remove("wallpaper_path").apply()
                wallpaperPanel.resetDisplay(false)
                return Unit
            }
            6 -> {
                wallpaperPanel.activity.prefs.edit().remove("wallpaper_path").apply()
                return Unit
            }
            7 -> {
                wallpaperPanel.lastKey = null
                return Unit
            }
            8 -> {
                wallpaperPanel.scheduleNextSwitch()
                return Unit
            }
            9 -> {
                wallpaperPanel.resetWallpaper(true)
                return Unit
            }
            10 -> {
                // Acts only in the foreground with dynamic wallpaper on, auto video on and more
                // than one file. An inactive, busy or mid-swipe panel gets resumePending set, plus
                // a scheduled video start if it is active; otherwise the flag is cleared and the
                // panel advances.
                if (wallpaperPanel.activity.isInForeground() && wallpaperPanel.isDynamicEnabled()) {
                    if (wallpaperPanel.isVideoAutoEnabled() && wallpaperPanel.getWallpaperFiles().size > 1) {
                        if (!wallpaperPanel.active || wallpaperPanel.busy || wallpaperPanel.swipeDirection != 0) {
                            wallpaperPanel.resumePending = true
                            if (wallpaperPanel.active) {
                                wallpaperPanel.scheduleVideoStart()
                            }
                        } else {
                            wallpaperPanel.resumePending = false
                            wallpaperPanel.switchToNext()
                        }
                    }
                    return Unit
                }
                return Unit
            }
            else -> {
                // One eighth of the heap in KB, clamped to 8192..24576; e.g. a 256 MB heap gives
                // 262144 / 8 = 32768, capped to 24576.
                val cacheSizeKb = ((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()
                return BitmapLruCache(max(8192, min(24576, cacheSizeKb)), 0)
            }
        }
    }
}
