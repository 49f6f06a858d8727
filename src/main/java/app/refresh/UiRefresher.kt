package app.refresh

import android.content.Context
import app.boot.AppListOverlay
import app.statusbar.StatusBarCover

/** The launcher's overlays besides the desktop show their state again. */
object UiRefresher {
    fun refresh(context: Context) {
        StatusBarCover.scheduleRebuild(context)
        AppListOverlay.refreshIfVisible(context)
    }
}
