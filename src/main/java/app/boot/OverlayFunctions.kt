package app.boot

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.AppRepository

/** The app-list overlay's callbacks, handed to the overlay shell. */
object OverlayFunctions {
    /** Once the overlay is hidden: package changes no longer concern it and its views let go. */
    val afterHide: () -> Any? = {
        AppListOverlay.unregisterReceiver()
        AppListOverlay.clearOverlayViews()
    }

    /**
     * Builds the overlay's own app repository when no live desktop supplies one; it is asked for
     * only while the overlay shows, so its context is set.
     */
    val repositoryFactory: () -> AppRepository = {
        AppRepository(checkNotNull(AppListOverlay.overlayState.appContext) { "app-list overlay has no context" })
    }

    /** The laid-out grid is shown; its first rows take focus order from the top. */
    val gridSetup: (RecyclerView) -> Any? = { grid ->
        grid.visibility = View.VISIBLE
        grid.scrollToPosition(0)
    }

    /** True while an app-list load for the overlay is under way. */
    @Volatile @JvmField var loading = false

    val loadStart: () -> Any? = { loading = true }

    val loadFinish: () -> Any? = { loading = false }

    /** App icons load only while the overlay shows. */
    val labelProvider: () -> Boolean = { AppListOverlay.overlayState.isVisible() }
}
