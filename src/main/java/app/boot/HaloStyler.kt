/*
 * Draws a contrast halo around bar icons and a contrast outline around bar text, and one boolean
 * preference switches both on or off. applyHalo wraps an ImageView's drawable in a HaloDrawable,
 * or unwraps it when the preference is off. It stores a fingerprint of the halo values in a view
 * tag, so a repeat call with equal values only updates the existing wrapper. applyOutline sets the
 * outline width and colour on the two outlined text view types. contrastTextColor chooses
 * near-black or near-white from the tint's luma, and setHaloEnabled saves the preference and then
 * runs BootReadyTask on the main thread.
 */
package app.boot

import androidx.core.graphics.drawable.DrawableCompat
import com.fenvevia.qiangu.launcher.R
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.OutlinedTextClock
import com.fenvevia.qiangu.launcher.OutlinedTextView

object HaloStyler {
    private const val KEY_BAR_CONTENT_HALO_ENABLED = "bar_content_halo_enabled"
    private const val OUTLINE_ON_DP = 0.5f
    private const val HALO_TINT_ALPHA = 242
    /**
     * Cut-off on the 0–255 luma scale used by contrastTextColor.
     */
    private const val LUMA_THRESHOLD = 140f
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A null view, or a view with no drawable, is left unchanged. When the halo is off, the view
     * ends with a plain copy of the base drawable and a view tint of tintColor only if tinted is
     * true. When the halo is on, the view tint is cleared and the tint lives inside the
     * HaloDrawable.
     */
    fun applyHalo(view: ImageView?, tintColor: Int, tinted: Boolean) {
        if (view == null) return
        // An Int in the signature tag marks a view that was given a halo by an earlier call.
        val hadHalo = view.getTag(R.id.music_halo_tint_signature) is Int
        if (hadHalo && view.layerType == View.LAYER_TYPE_SOFTWARE) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        val context = view.context
        // The tag is cleared here, so a later enable never takes the in-place update path and
        // always builds a new wrapper. An existing HaloDrawable is replaced by a fresh, untinted
        // copy of the drawable it wraps.
        if (!isHaloEnabled(context)) {
            val currentDrawable = view.drawable ?: return
            view.setTag(R.id.music_halo_tint_signature, null)
            if (currentDrawable is HaloDrawable) {
                val baseDrawable = currentDrawable.drawable
                val clone = baseDrawable.constantState?.newDrawable()?.mutate()
                    ?: baseDrawable.mutate()
                DrawableCompat.setTintList(clone, null)
                view.setImageDrawable(clone)
            }
            view.setImageTintList(if (tinted) ColorStateList.valueOf(tintColor) else null)
            return
        }
        val currentDrawable = view.drawable ?: return
        // For example, a white tint gives a near-black halo, and a tint of (128,128,128) gives a
        // near-white one.
        val haloColor = contrastTextColor(tintColor)
        val widthPx = context.scaleDpDensityOnly(0.18f)
        // Fingerprint of the halo parameters; an existing HaloDrawable with the same one is updated
        // in place.
        val signature = tintColor xor haloColor xor (if (tinted) 1 else 0) xor widthPx.toBits()
        // The tint goes to HaloDrawable, so the view's tint list is cleared.
        view.setImageTintList(null)
        val oldTrack = currentDrawable as? HaloDrawable
        // Same signature: the existing HaloDrawable is updated and redrawn instead of being
        // rebuilt.
        if (oldTrack != null && view.getTag(R.id.music_halo_tint_signature) == signature) {
            oldTrack.color = tintColor
            oldTrack.contrast = haloColor
            oldTrack.width = widthPx
            oldTrack.tinted = tinted
            oldTrack.invalidateSelf()
            return
        }
        // An existing HaloDrawable is unwrapped so a HaloDrawable never wraps another one.
        val baseDrawable = oldTrack?.drawable ?: currentDrawable
        // A new mutated copy from the constant state keeps the halo's changes away from other
        // users of the same drawable. A drawable without a constant state is mutated directly.
        val baseCopy = baseDrawable.constantState?.newDrawable()?.mutate()
            ?: (oldTrack?.drawable ?: currentDrawable).mutate()
        view.setTag(R.id.music_halo_tint_signature, signature)
        view.setImageDrawable(HaloDrawable(baseCopy, tintColor, haloColor, widthPx, tinted))
    }

    /**
     * The three music text views are skipped completely, so they keep any shadow they already
     * have. Every other view loses its shadow layer. Only OutlinedTextView and OutlinedTextClock
     * then get an outline, whose width is 0 while the halo preference is off.
     */
    fun applyOutline(view: TextView?, tintColor: Int) {
        if (view == null) return
        if (view.id == R.id.music_source_text ||
            view.id == R.id.music_artist_text ||
            view.id == R.id.music_state_text
        ) return
        view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        val context = view.context
        val outlineWidth = if (isHaloEnabled(context)) {
            context.scaleDpDensityOnly(OUTLINE_ON_DP)
        } else {
            0f
        }
        val outlineColor = contrastTextColor(tintColor)
        when (view) {
            is OutlinedTextView -> {
                view.outlineWidthPx = outlineWidth
                view.outlineColor = outlineColor
            }
            is OutlinedTextClock -> {
                view.outlineWidthPx = outlineWidth
                view.outlineColor = outlineColor
            }
        }
    }

    fun applyOutlineAll(tintColor: Int, vararg views: TextView) {
        for (view in views) {
            applyOutline(view, tintColor)
        }
    }

    fun isHaloEnabled(context: Context): Boolean {
        return LanguageManager.getPrefs(context).getBoolean(KEY_BAR_CONTENT_HALO_ENABLED, false)
    }

    /**
     * The preference is written asynchronously with apply(). BootReadyTask(appContext, 1) runs at
     * once on the main thread, or is posted to the main handler when called from another thread.
     */
    fun setHaloEnabled(context: Context, enabled: Boolean) {
        LanguageManager.getPrefs(context).edit()
            .putBoolean(KEY_BAR_CONTENT_HALO_ENABLED, enabled)
            .apply()
        val appContext = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BootReadyTask(appContext, 1).run()
        } else {
            mainHandler.post(BootReadyTask(appContext, 1))
        }
    }

    /**
     * Uses weighted RGB luma and ignores alpha. Pure red gives 0.299 × 255 ≈ 76, which is below
     * 140, so the result is white at alpha 242. Pure yellow gives about 226, so the result is
     * black.
     */
    fun contrastTextColor(color: Int): Int {
        val luma = 0.299f * Color.red(color) +
            0.587f * Color.green(color) +
            0.114f * Color.blue(color)
        return if (luma >= LUMA_THRESHOLD) {
            Color.argb(HALO_TINT_ALPHA, 0, 0, 0)
        } else {
            Color.argb(HALO_TINT_ALPHA, 255, 255, 255)
        }
    }
}

// The nav-bar climate block calls the styler as extensions.
fun ImageView.applyHalo(tintColor: Int, forceUnsharp: Boolean) = HaloStyler.applyHalo(this, tintColor, forceUnsharp)

fun TextView.applyOutline(tintColor: Int) = HaloStyler.applyOutline(this, tintColor)

fun applyOutlineToAll(tintColor: Int, views: Array<out TextView>) = HaloStyler.applyOutlineAll(tintColor, *views)

/** True when the bar content is drawn dark (the light card theme), see [CardAppearance.isDarkTheme]. */
fun Context.isDarkSurface(): Boolean = CardAppearance.isDarkTheme(this)

fun Context.getPrimaryTextColor(): Int = getPrimaryTextColor(this)

val Context.isDarkTheme: Boolean get() = CardAppearance.isDarkTheme(this)
