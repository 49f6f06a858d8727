package app.launcher.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvevia.qiangu.launcher.R
import java.util.concurrent.ExecutorService

/**
 * The main-thread handler and the state of the running-apps grid: which fill request is current,
 * the list deferred until the grid is attached, and the package whose tile was just removed.
 */
object LauncherHandlers {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** The current fill request; a deferred fill runs only while its request is still current. */
    @JvmField var requestId = 0

    /** The list a deferred fill will show, compared by identity. */
    @JvmField var pendingDeferred: List<*>? = null

    /** The package whose tile was removed last; the next fill leaves it out. */
    @JvmField var pendingRemovedPackage: String? = null

    /**
     * Fills [host] with one tile per [RecentItem] of [items]: icon and label (in [labelColor]),
     * tagged with the package. A click runs [onBeforeLeave] and opens the app; a long press opens
     * the running-app menu. Icons load on [iconExecutor] when one is given.
     */
    fun populate(
        host: GridLayout,
        context: Context,
        repo: AppRepository,
        labelColor: Int,
        onBeforeLeave: () -> Unit,
        iconExecutor: ExecutorService?,
        items: List<*>,
    ) {
        val removed = pendingRemovedPackage
        pendingRemovedPackage = null
        host.removeAllViews()
        val pm = context.packageManager
        val size = AppUtils.dpToPx(context, 48)
        for (item in items) {
            if (item !is RecentItem) continue
            val pkg = item.component.packageName
            if (pkg == removed) continue
            val tile = LinearLayout(context)
            tile.orientation = LinearLayout.VERTICAL
            tile.gravity = Gravity.CENTER_HORIZONTAL
            tile.tag = pkg
            val icon = ImageView(context)
            tile.addView(icon, LinearLayout.LayoutParams(size, size))
            val label = TextView(context)
            label.text = item.label
            label.setTextColor(labelColor)
            label.maxLines = 1
            label.gravity = Gravity.CENTER
            tile.addView(label)
            val loadIcon = Runnable {
                val drawable = runCatching { pm.getActivityIcon(item.component) }.getOrNull()
                    ?: runCatching { pm.getApplicationIcon(pkg) }.getOrNull()
                if (drawable != null) mainHandler.post { icon.setImageDrawable(drawable) }
            }
            if (iconExecutor != null) runCatching { iconExecutor.execute(loadIcon) }.onFailure { loadIcon.run() }
            else loadIcon.run()
            tile.setOnClickListener {
                onBeforeLeave()
                val intent = Intent(Intent.ACTION_MAIN).setComponent(item.component)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
                    .onFailure { ToastHelper.showResource(context, false, R.string.applist_error_open_app_settings) }
            }
            tile.setOnLongClickListener(
                RunningAppLongClickListener(item, context, tile, host, repo, labelColor, { onBeforeLeave() }, iconExecutor ?: BackgroundExecutors.primaryExecutor)
            )
            host.addView(tile, GridLayout.LayoutParams().apply { width = 0; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f) })
        }
    }

    /** Brings the app grid of [view] back to its start: scrolling stops and the first row shows. */
    fun resetView(view: View?) {
        val grid = view?.findViewById<RecyclerView>(R.id.filter_grid_recycler) ?: return
        grid.stopScroll()
        grid.scrollToPosition(0)
    }

    /** Gives [view] the background colour [color] of the rows it holds. */
    fun applyColor(view: View, color: Int) {
        view.setBackgroundColor(color)
    }
}
