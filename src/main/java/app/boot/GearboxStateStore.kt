package app.boot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils

/**
 * Two small stores the desktop shares. The last gearbox value the vehicle reported, and the
 * "glass" card backgrounds: cards draw the part of a blurred copy of the wallpaper layer
 * ([coverBitmap], captured from [coverView]) that lies under them, while the setting is on and the
 * wallpaper is not animating.
 */
object GearboxStateStore {
    private const val PREFS = "launcher_prefs"
    private const val GLASS_KEY = "desktop_card_glass_enabled"

    /** Captures are a quarter of the layer's size; blur works on that. */
    private const val CAPTURE_SCALE = 4
    private const val BLUR_RADIUS = 8

    // ---- gearbox ----

    @JvmField @Volatile var lastValue = 0
    @JvmField @Volatile var lastUpdateUptime = 0L
    @JvmField @Volatile var lastDispatched = 0

    @JvmStatic
    fun dispatch(value: Int) {
        lastDispatched = value
    }

    // ---- glass card backgrounds ----

    /** The wallpaper layer the blurred copy is taken from. */
    @JvmField @Volatile var coverView: View? = null
    @JvmField @Volatile var coverBitmap: Bitmap? = null
    @JvmField val lastCoverLocation = IntArray(2)
    @JvmField @Volatile var lastCoverWidth = 0
    @JvmField @Volatile var lastCoverHeight = 0

    /** Drawing from the copy is off (while updates are suspended). */
    @JvmField @Volatile var disableState = false
    @JvmField @Volatile var wallpaperAnimating = false

    /** The view whose drawing the copy follows, and whether it is hidden. */
    @JvmField @Volatile var hostView: View? = null
    @JvmField @Volatile var hidden = false

    /** Captures asked for and skipped while suspended. */
    @JvmField @Volatile var pendingCount = 0
    @JvmField @Volatile var skipCount = 0

    /** While locked, posted refreshes do nothing; only the latest [pendingView] may refresh. */
    @JvmField @Volatile var locked = false
    @JvmField @Volatile var pendingView: View? = null

    @Volatile private var refreshed = false

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isOn(context: Context): Boolean = prefs(context).getBoolean(GLASS_KEY, false)

    fun setOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(GLASS_KEY, on).apply()
        if (on) resumeUpdates(true) else recycleCopy()
        hostView?.rootView?.invalidate()
    }

    fun isEnabledFor(context: Context): Boolean = isOn(context) && !wallpaperAnimating

    fun shouldResume(context: Context): Boolean = isOn(context)

    fun shouldShowRefresh(context: Context): Boolean = isOn(context) && !wallpaperAnimating && !disableState

    fun isRefreshAllowed(context: Context): Boolean {
        val host = hostView ?: return false
        return !hidden && host.isAttachedToWindow && host.width > 0 && host.height > 0
    }

    fun setRefreshed(done: Boolean) {
        refreshed = done
        if (done) {
            pendingView = null
            capture()
        }
    }

    fun attachWallpaperLayer(layer: View) {
        coverView = layer
        hostView = layer
        hidden = false
        if (isOn(layer.context)) resumeUpdates(true)
    }

    fun suspendUpdates() {
        disableState = true
    }

    fun resumeUpdates(captureNow: Boolean) {
        disableState = false
        pendingCount = 0
        skipCount = 0
        if (captureNow) capture()
    }

    /** Takes a new blurred copy of the wallpaper layer and redraws what draws from it. */
    private fun capture() {
        val layer = coverView ?: return
        if (disableState || wallpaperAnimating) {
            skipCount++
            return
        }
        val width = layer.width
        val height = layer.height
        if (width <= 0 || height <= 0) {
            pendingCount++
            return
        }
        val bitmap = runCatching {
            Bitmap.createBitmap(
                (width / CAPTURE_SCALE).coerceAtLeast(1),
                (height / CAPTURE_SCALE).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
        }.getOrNull() ?: return
        val canvas = Canvas(bitmap)
        canvas.scale(1f / CAPTURE_SCALE, 1f / CAPTURE_SCALE)
        layer.draw(canvas)
        stackBlur(bitmap, BLUR_RADIUS)
        layer.getLocationOnScreen(lastCoverLocation)
        lastCoverWidth = width
        lastCoverHeight = height
        val old = coverBitmap
        coverBitmap = bitmap
        old?.recycle()
        layer.rootView?.invalidate()
    }

    private fun recycleCopy() {
        coverBitmap?.recycle()
        coverBitmap = null
    }

    /** A card moved: it draws its part of the copy again. */
    fun refreshView(view: View) {
        view.background?.invalidateSelf()
        view.invalidate()
    }

    fun commit(view: View) = refreshView(view)

    fun applyToRow(row: ViewGroup) {
        for (i in 0 until row.childCount) refreshView(row.getChildAt(i))
    }

    fun restoreTileOrder(grid: ViewGroup) = applyToRow(grid)

    /** Gives [view] a plain background of [color] at [alpha] (0 to 1). */
    fun applyBackgroundWithAlpha(view: View, color: Int, alpha: Float) {
        view.setBackgroundColor(ColorUtils.setAlphaComponent(color, (alpha.coerceIn(0f, 1f) * 255).toInt()))
    }
}
