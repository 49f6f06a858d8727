package app

import android.content.Context
import android.os.Build
import android.view.WindowManager

/** Window settings shared by the launcher's overlay windows. */
object OverlayWindows {
    /** Lets the overlay reach into display cutouts, so a saved position is not shifted by them. */
    fun applyDisplay(context: Context, params: WindowManager.LayoutParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        params.title = context.packageName + ":overlay"
    }
}
