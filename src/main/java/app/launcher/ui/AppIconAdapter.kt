/*
 * Builds one row per media source for an adapter-backed list or grid, where each item is a source
 * key string or null. getView picks the row's icon, label and subtitle from the key. It marks the
 * row that matches activePackageSource with a check icon and a rounded highlight background. Rows
 * are recycled through convertView, so the icon, background, check-mark visibility and padding are
 * set on every bind rather than only once. The host controller supplies the Context used for
 * inflation, package lookups and drawables.
 */
package app.launcher.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import app.fileimport.CustomFontManager
import app.music.AppLabelFormatter
import com.fenvevia.qiangu.launcher.R

class AppIconAdapter(
    val items: List<String?>,
    val host: MusicCoverController,
    val tintColor: Int,
    val activePackageSource: String?,
    val cellPaddingH: Int,
    val cellPaddingV: Int,
    val outlineRadius: Float,
    val highlightCornerRadius: Float,
    val highlightColor: Int,
    val highlightInset: Int,
) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any? = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row if one is given; otherwise it inflates a new one with
        // attachToRoot false, so the parent AdapterView attaches it itself.
        val view = convertView ?: LayoutInflater.from(host.host).inflate(R.layout.item_dev_source, parent, false)
        val item = items[position]
        val iconView = view.findViewById<ImageView>(R.id.source_icon)
        val nameView = view.findViewById<TextView>(R.id.source_name)
        val usingView = view.findViewById<ImageView>(R.id.source_using)

        nameView.setTextColor(tintColor)
        CustomFontManager.applyFontOnMainThread(nameView)
        nameView.includeFontPadding = false

        var subtitle = ""
        // Trimmed key, with null mapped to empty; only the first two branches compare this trimmed
        // form, and the last branch passes the untrimmed item on.
        val source = item?.trim().orEmpty()
        // Both media-center keys show the bundled media-center icon and no subtitle.
        if (source == "__vehicle_multimedia__" || source == "com.fenvevia.mediacenter") {
            // 车机媒体中心
            iconView.setImageResource(R.drawable.dev_icon_media_center)
            subtitle = ""
        } else if ((item?.trim() ?: "") == "__builtin_local_music__") {
            // 内置本地播放器：显示 app 自身图标
            val selfIcon = runCatching {
                // Looks up this app's own icon; runCatching turns any exception into null, so the
                // bundled default icon is used instead.
                host.host.packageManager.getApplicationIcon(host.host.packageName)
            }.getOrNull()
            if (selfIcon != null) {
                iconView.setImageDrawable(selfIcon)
            } else {
                iconView.setImageResource(R.drawable.local_music_default_icon)
            }
            subtitle = ""
        } else {
            // A null or blank item yields no icon. A package lookup that throws also yields null,
            // and both cases fall back to the media-center drawable.
            val icon = if (!item.isNullOrBlank()) {
                when {
                    AppLabelFormatter.isBuiltInPlayer(host.host, item) -> {
                        AppCompatResources.getDrawable(host.host, R.drawable.builtin_source_icon)
                    }
                    else -> runCatching { host.host.packageManager.getApplicationIcon(item) }.getOrNull()
                }
            } else {
                null
            }
            if (icon != null) iconView.setImageDrawable(icon) else iconView.setImageResource(R.drawable.dev_icon_media_center)
            // Only this branch computes a subtitle; a null item is passed as the empty string.
            subtitle = AppLabelFormatter.subtitleOf(host.host, item.orEmpty())
        }

        // 圆角裁剪
        if (iconView.tag != MusicCoverController.LOCK) {
            // The tag guard installs the outline, clipping and layout listener once per view;
            // without it, every rebind of a recycled view would add another listener.
            iconView.tag = MusicCoverController.LOCK
            iconView.outlineProvider = RoundOutline(0, outlineRadius)
            iconView.clipToOutline = true
            // The outline depends on the view's bounds, so it is recomputed after each layout
            // change.
            iconView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> iconView.invalidateOutline() }
        }

        // labelFor receives every item key, with nulls as empty strings, alongside this row's key
        // and subtitle.
        nameView.text = AppLabelFormatter.labelFor(host.host, item.orEmpty(), subtitle, items.map { it.orEmpty() })

        // 高亮当前使用的源
        val highlighted = when {
            // With no active source, nothing is highlighted. Self and built-in player keys match
            // by category, so any two keys both recognised as the built-in player count as the
            // same source. Other keys must be exactly equal, untrimmed.
            activePackageSource == null -> false
            AppLabelFormatter.isSourceSelf(item) -> AppLabelFormatter.isSourceSelf(activePackageSource)
            AppLabelFormatter.isBuiltInPlayer(host.host, item) -> AppLabelFormatter.isBuiltInPlayer(host.host, activePackageSource)
            else -> activePackageSource == item
        }
        // INVISIBLE, unlike GONE, keeps the check mark's layout space whether or not it is shown.
        usingView.visibility = if (highlighted) View.VISIBLE else View.INVISIBLE
        usingView.setColorFilter(tintColor)

        if (highlighted) {
            // The rounded fill is wrapped in a LayerDrawable so setLayerInset can shrink it on all
            // four sides; an inset of 4 leaves a 4-pixel gap around the fill.
            view.background = LayerDrawable(arrayOf<Drawable>(GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = highlightCornerRadius
                setColor(highlightColor)
            })).apply {
                setPaddingMode(LayerDrawable.PADDING_MODE_STACK)
                setLayerInset(0, highlightInset, highlightInset, highlightInset, highlightInset)
            }
        } else {
            view.background = null
        }

        // Padding is reapplied after the background on every bind, so the cell keeps the same
        // padding whichever background was set.
        view.setPaddingRelative(cellPaddingH, cellPaddingV, cellPaddingH, cellPaddingV)
        return view
    }
}
