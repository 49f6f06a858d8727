/*
 * Draws one lyric line with a karaoke fill. The base text is drawn in fillPaint, with an optional
 * contrasting outline. highlightPaint is then drawn clipped to the played width, and an optional
 * pulsing glow is drawn over the active word. setLine supplies text, colours, size, typeface and
 * karaoke state, and it clears the caches and requests layout only when a layout-affecting value
 * changes. In followScroll mode the view is one line tall and scrolls horizontally to keep the
 * played part visible. Otherwise the text wraps into at most lineLimit centred lines, and the
 * played width is spread across them in order. layoutLines and measureProgressX keep single-entry
 * caches keyed on the text plus buildCacheKey, and clearCache empties both.
 */
package app.lyrics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import app.boot.LauncherHelper
import app.fileimport.CustomFontManager
import app.util.LauncherUtils
import karaoke.ProgressSpan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Built from code only; the null attribute set means no XML attributes are read.
 */
internal class LyricLineView(context: Context) : View(context, null) {

    /**
     * All measuring (wrapping, line widths, prefix widths) uses this paint, so setLine gives the
     * highlight and outline paints the same size and typeface to keep their glyphs aligned with
     * it.
     */
    private val fillPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    private val highlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    /**
     * The stroke is drawn beneath the fill, and round joins and caps keep sharp glyph corners from
     * producing mitred spikes.
     */
    private val outlinePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Switching modes changes which onMeasure branch runs, so a new layout pass is requested.
     */
    var followScroll = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * Caps how many lines wrapText produces; values below 1 become 1, and the value is part of
     * buildCacheKey.
     */
    var lineLimit = 2
        set(value) {
            val clamped = value.coerceAtLeast(1)
            if (field == clamped) return
            field = clamped
            clearCache()
            requestLayout()
        }

    /**
     * Zero means no width cap; negative values are stored as zero.
     */
    var maxContentWidth = 0
        set(value) {
            val clamped = value.coerceAtLeast(0)
            if (field == clamped) return
            field = clamped
            clearCache()
            requestLayout()
        }

    /**
     * Optional 0..1 override for time-based scrolling; null falls back to karaoke.fraction. It
     * only invalidates in followScroll mode, because the wrapped branch never reads it.
     */
    var followLineProgress: Float? = null
        set(value) {
            val clamped = value?.coerceIn(0f, 1f)
            if (field == clamped) return
            field = clamped
            if (followScroll) {
                invalidate()
            }
        }

    private var text = ""
    private var bold: Boolean? = null
    private var outlined = false
    private var shadowEnabled = false
    private var karaoke = LyricLineState(0f)
    /**
     * layoutKey and the three cached* fields belong to layoutLines; cacheKey and charWidths belong
     * to measureProgressX.
     */
    private var layoutKey: String? = null
    private var cachedLines: List<String> = emptyList()
    private var cachedLineWidths = FloatArray(0)
    private var cachedWidth = 0f
    private var cacheKey: String? = null
    private var charWidths: FloatArray? = null

    fun clearCache() {
        layoutKey = null
        cachedLines = emptyList()
        cachedLineWidths = FloatArray(0)
        cachedWidth = 0f
        cacheKey = null
        charWidths = null
    }

    /**
     * The outline colour is chosen per call from the fill's luminance. For example, yellow
     * 0xFFFF00 gives 255*0.299 + 255*0.587 = 225.9, which is at least 128, so the outline is
     * black.
     */
    fun drawTextWithOutline(canvas: Canvas, line: String, x: Float, y: Float, paint: TextPaint) {
        if (outlined && outlinePaint.strokeWidth > 0.01f) {
            val fillColor = paint.color
            // Dark outline for light text, light outline for dark text
            val weighted = Color.red(fillColor) * 0.299 + Color.green(fillColor) * 0.587 + Color.blue(fillColor) * 0.114
            outlinePaint.color = if (weighted >= 128.0) Color.BLACK else Color.WHITE
            canvas.drawText(line, x, y, outlinePaint)
        }
        canvas.drawText(line, x, y, paint)
    }

    /**
     * segmentStart is this segment's offset within the unwrapped line, and the lead and trail
     * values bound the active word in those same coordinates. The glow therefore lands only on the
     * segment that contains the word.
     */
    fun drawHighlight(
        canvas: Canvas,
        line: String,
        x: Float,
        y: Float,
        width: Float,
        segmentStart: Float,
        segmentStartWithLead: Float,
        segmentEndWithTrail: Float
    ) {
        if (!shadowEnabled || !karaoke.active || karaoke.text.isEmpty()) return

        // The elapsed time is clamped to one second. For example, 580 ms gives progress 0.58, so
        // (0.58-0.16)/0.84 = 0.5 and sin(0.5π) = 1, the peak. At 1000 ms the sine is 0 and nothing
        // is drawn.
        val elapsedSeconds = karaoke.elapsedMs / 1000f
        val progress = elapsedSeconds.coerceIn(0f, 1f)
        val restGlow = 0.16f
        // Glow pulses once over the first second of the active word
        val normalized = if (progress < restGlow) {
            0f
        } else {
            val activeProgress = (progress - restGlow) / 0.84f
            sin(activeProgress * Math.PI).toFloat()
        }
        if (normalized <= 0f) return

        // Intersects the word range with this segment's range; a word on another wrapped line
        // gives end <= start and is skipped.
        val start = max(segmentStart, segmentStartWithLead)
        val end = min(segmentStart + width, segmentEndWithTrail)
        if (end <= start) return

        // Converts from line coordinates to canvas x by removing the segment offset and adding the
        // draw origin.
        val screenStart = start - segmentStart + x
        val screenEnd = end - segmentStart + x
        val highlightBasePaint = highlightPaint
        val originalSize = highlightBasePaint.textSize
        val originalColor = highlightBasePaint.color
        val metrics = highlightBasePaint.fontMetrics
        // The clip and scale below are undone by restoreToCount at the end.
        val save = canvas.save()
        val horizontalPadding = originalSize * 0.14f
        val verticalPadding = originalSize * 0.12f
        // Confines the glow to the active word plus margins of 14% and 12% of the text size, so
        // the scaled glyphs and shadow are not cut off at the word's edge.
        canvas.clipRect(
            screenStart - horizontalPadding,
            y + metrics.ascent - verticalPadding,
            screenEnd + horizontalPadding,
            y + metrics.descent + verticalPadding
        )
        // Grows the word by up to 5.5% at the pulse peak, pivoting on the word's centre at about
        // 0.38 of the text size above the baseline.
        val highlightScale = 1f + (normalized * 0.055f)
        canvas.scale(
            highlightScale,
            highlightScale,
            (screenStart + screenEnd) * 0.5f,
            y - originalSize * 0.38f
        )
        // Text alpha runs from 125 to 255 and shadow alpha from 105 to 215 as normalized goes from
        // 0 to 1. The shadow radius is the larger of 3dp and 22% to 50% of the text size, and the
        // RGB is kept from the highlight colour.
        val coreAlpha = (125 + 130 * normalized).toInt().coerceIn(0, 255)
        val highlightRgb = originalColor and 0x00FFFFFF
        highlightBasePaint.color = (coreAlpha shl 24) or highlightRgb
        highlightBasePaint.setShadowLayer(
            max(LauncherHelper.scaleDp(context, 3f), originalSize * (0.22f + 0.28f * normalized)),
            0f,
            0f,
            (((105 + 110 * normalized).toInt().coerceIn(0, 255)) shl 24) or highlightRgb
        )
        canvas.drawText(line, x, y, highlightBasePaint)
        // highlightPaint is shared with the fill pass in onDraw, so its shadow and colour must be
        // restored here.
        highlightBasePaint.clearShadowLayer()
        highlightBasePaint.color = originalColor
        canvas.restoreToCount(save)
    }

    /**
     * Returns the wrapped lines, their widths and the full unwrapped width, reusing the last
     * result while text, width and style key match. The returned array is the cache itself.
     */
    fun layoutLines(maxWidth: Int): Triple<List<String>, FloatArray, Float> {
        val key = text + "|" + maxWidth + "|" + buildCacheKey()
        if (key == layoutKey) {
            return Triple(cachedLines, cachedLineWidths, cachedWidth)
        }

        // Text wider than a positive maxWidth is wrapped to that width.
        val lines = if (maxWidth > 0) wrapText(maxWidth, text) else listOf(text)
        val widths = FloatArray(lines.size) { fillPaint.measureText(lines[it]) }
        // The unwrapped width is the reference that karaoke positions are measured against.
        val fullWidth = if (text.isEmpty()) 0f else fillPaint.measureText(text)
        layoutKey = key
        cachedLines = lines
        cachedLineWidths = widths
        cachedWidth = fullWidth
        return Triple(lines, widths, fullWidth)
    }

    /**
     * Returns the x offset, within the unwrapped line, of the playback position. It uses a prefix
     * table where widths[i] is the width of the first i chars and widths[0] is 0. The table is
     * rebuilt only when the line or style key changes.
     */
    fun measureProgressX(line: String, k: LyricLineState): Float {
        if (line.isEmpty()) return 0f

        // Prefix widths for every character count, cached per line and text style
        val key = line + "|" + buildCacheKey()
        val widths = if (charWidths == null || key != cacheKey) {
            FloatArray(line.length + 1).also { array ->
                for (index in 1..line.length) {
                    array[index] = fillPaint.measureText(line, 0, index)
                }
            }.also {
                cacheKey = key
                charWidths = it
            }
        } else {
            charWidths!!
        }

        // Treats one second as the active word's duration and splits it evenly over code points.
        // For "hello" at 500 ms: 5*500 = 2500 units, so 2 code points are done, the active span is
        // [2,3) and the fraction is 0.5. offsetByCodePoints keeps surrogate pairs whole, and a
        // finished word gives a zero-width span at its end.
        val info = if (k.text.isEmpty() || k.elapsedMs <= 0) {
            ProgressSpan.NONE
        } else {
            val elapsed = k.elapsedMs.coerceAtMost(1000)
            val activeCodePoints = k.text.codePointCount(0, k.text.length)
            val completedUnits = activeCodePoints.toLong() * elapsed
            val completedCount = (completedUnits / 1000L).toInt()
            if (completedCount >= activeCodePoints) {
                ProgressSpan(k.text.length, k.text.length, 0f)
            } else {
                val activeStart = k.text.offsetByCodePoints(0, completedCount)
                val activeEnd = k.text.offsetByCodePoints(activeStart, 1)
                ProgressSpan(activeStart, activeEnd, (completedUnits % 1000L) / 1000f)
            }
        }

        // The length of the text before the active word is its char offset into the line, clamped
        // to the line length.
        val reference = k.prefix
        val completedStart = reference.length.coerceAtMost(line.length)
        val start = (completedStart + info.startOffset).coerceAtMost(line.length)
        val end = (completedStart + info.endOffset).coerceAtMost(line.length)
        // Indices are clamped so that spans running past a shorter line cannot index outside the
        // table.
        val startWidth = widths[start.coerceIn(0, widths.size - 1)]
        // A zero fraction or empty span returns the start width directly; otherwise
        // LauncherUtils.mapRange combines the two widths with the fraction.
        if (info.fraction <= 0f || end <= start) return startWidth
        val endWidth = widths[end.coerceIn(0, widths.size - 1)]
        return LauncherUtils.mapRange(endWidth, startWidth, info.fraction, startWidth)
    }

    /**
     * The typeface is not part of this key, but setLine clears both caches whenever the typeface
     * changes.
     */
    fun buildCacheKey(): String {
        return fillPaint.textSize.toString() + "|" + (bold == true) + "|" + lineLimit + "|" + maxContentWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The natural single-line width is rounded up, so the text is never clipped by a
        // fractional pixel.
        val singleLineWidth = if (text.isEmpty()) 0 else Math.ceil(fillPaint.measureText(text).toDouble()).toInt()
        val singleLineRequired = paddingLeft + singleLineWidth + paddingRight

        // Always one line tall. EXACTLY takes the given width; otherwise a positive
        // maxContentWidth caps it, AT_MOST fills the available width, and UNSPECIFIED uses the
        // natural width.
        if (followScroll) {
            val width = when (mode) {
                MeasureSpec.EXACTLY -> availableWidth
                else -> {
                    if (maxContentWidth > 0) {
                        if (mode == MeasureSpec.UNSPECIFIED) maxContentWidth else min(availableWidth, maxContentWidth)
                    } else if (mode == MeasureSpec.AT_MOST) {
                        availableWidth
                    } else {
                        singleLineRequired
                    }
                }
            }
            val height = paddingTop + paddingBottom + Math.ceil(fillPaint.fontSpacing.toDouble()).toInt()
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
            return
        }

        // With no cap and a non-exact spec, the view reports its natural single-line size.
        if (maxContentWidth <= 0 && mode != MeasureSpec.EXACTLY) {
            val fixedHeight = paddingTop + paddingBottom + Math.ceil(fillPaint.fontSpacing.toDouble()).toInt()
            setMeasuredDimension(singleLineRequired, resolveSize(fixedHeight, heightMeasureSpec))
            return
        }

        // Example: a cap of 300 with AT_MOST 500 gives 300, a cap of 300 with UNSPECIFIED gives
        // 300, and no cap with UNSPECIFIED gives Int.MAX_VALUE.
        val constrainedWidth = when {
            maxContentWidth > 0 -> min(if (mode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else availableWidth, maxContentWidth)
            mode == MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE
            else -> availableWidth
        }

        // Wraps within the constrained content width to find the widest line the text needs.
        val textWidth = if (text.isEmpty() || constrainedWidth - paddingLeft - paddingRight <= 0) {
            emptyList()
        } else {
            wrapText(constrainedWidth - paddingLeft - paddingRight, text)
        }
        val maxLineWidth = if (textWidth.isEmpty()) {
            0
        } else {
            var currentWidth = fillPaint.measureText(textWidth[0])
            for (index in 1 until textWidth.size) {
                currentWidth = max(currentWidth, fillPaint.measureText(textWidth[index]))
            }
            Math.ceil(currentWidth.toDouble()).toInt()
        }
        val requiredWidth = paddingLeft + maxLineWidth + paddingRight
        val preferredWidth = when (mode) {
            MeasureSpec.EXACTLY -> availableWidth
            MeasureSpec.AT_MOST -> min(requiredWidth, availableWidth)
            else -> requiredWidth
        }
        // Example: EXACTLY 500 with a cap of 300 resolves to 300, because the cap wins over an
        // exact spec.
        val resolvedWidth = when {
            preferredWidth > constrainedWidth -> constrainedWidth
            else -> preferredWidth
        }
        val contentWidth = (resolvedWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        // Re-wraps at the final content width to count lines. Because wrapText stops at lineLimit,
        // the height is never more than lineLimit lines, and empty text still takes one line.
        val lineCount = if (text.isEmpty() || contentWidth <= 0) 1 else wrapText(contentWidth, text).size.coerceAtLeast(1)
        val measuredHeight = paddingTop + paddingBottom + Math.ceil((fillPaint.fontSpacing * lineCount).toDouble()).toInt()
        setMeasuredDimension(resolvedWidth, resolveSize(measuredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (text.isEmpty()) return

        val line = text
        val paint = fillPaint

        if (followScroll) {
            val contentWidth = (width - paddingLeft - paddingRight).toFloat()
            if (contentWidth <= 0f) return

            // Only the unwrapped width is used here, floored at 1 pixel.
            val lineWidth = max(layoutLines(contentWidth.toInt()).third, 1f)
            val metrics = fillPaint.fontMetrics
            // Places the font's ascent at the top padding; getBaseline reports this same value.
            val baseline = paddingTop - metrics.ascent
            val overflowWidth = (lineWidth - contentWidth).coerceAtLeast(0f)
            // Keeps the active word about 64% of the width from the left edge, with a minimum of
            // 12dp.
            val leadIn = max(LauncherHelper.scaleDp(context, 12f), contentWidth * 0.64f)
            // Horizontal scroll offset so the active part stays in view
            val playProgress = when {
                overflowWidth <= 0f -> 0f
                karaoke.wordTimed -> {
                    val activeX = measureProgressX(line, karaoke)
                    ((activeX - leadIn).coerceAtLeast(0f)).coerceIn(0f, overflowWidth)
                }
                else -> {
                    val timeProgress = followLineProgress ?: karaoke.fraction
                    ((((timeProgress - 0.06f) / 0.82f).coerceIn(0f, 1f)) * overflowWidth)
                }
            }
            // A line that fits is centred; a longer one starts at the left padding and shifts left
            // as playback advances.
            val drawX = if (lineWidth <= contentWidth) {
                paddingLeft + (contentWidth - lineWidth) / 2f
            } else {
                paddingLeft - playProgress
            }
            val highlightWidth = if (karaoke.wordTimed) {
                measureProgressX(line, karaoke)
            } else {
                lineWidth * karaoke.fraction
            }
            // Elapsed 0 and 1000 ms give the start and end of the active word, which bound the
            // glow.
            val overlayStartWithLead = if (karaoke.wordTimed) measureProgressX(line, karaoke.copy(elapsedMs = 0)) else 0f
            val overlayEndWithTrail = if (karaoke.wordTimed && karaoke.text.isNotEmpty()) {
                measureProgressX(line, karaoke.copy(elapsedMs = 1000))
            } else {
                overlayStartWithLead
            }

            val save = canvas.save()
            // Keeps the scrolled text out of the left and right padding.
            canvas.clipRect(paddingLeft.toFloat(), 0f, (width - paddingRight).toFloat(), height.toFloat())
            drawTextWithOutline(canvas, line, drawX, baseline, paint)

            if (highlightWidth > 0f) {
                val highlightSave = canvas.save()
                // The highlight copy is clipped to the played width; the extra pixel below the
                // descent keeps low glyph edges inside the clip.
                canvas.clipRect(drawX, baseline + metrics.ascent, drawX + highlightWidth, baseline + metrics.descent + 1f)
                canvas.drawText(line, drawX, baseline, highlightPaint)
                canvas.restoreToCount(highlightSave)
            }

            drawHighlight(
                canvas = canvas,
                line = line,
                x = drawX,
                y = baseline,
                width = lineWidth,
                segmentStart = 0f,
                segmentStartWithLead = overlayStartWithLead,
                segmentEndWithTrail = overlayEndWithTrail
            )

            canvas.restoreToCount(save)
            return
        }

        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        if (contentWidth <= 0) return

        val layout = layoutLines(contentWidth)
        val lines = layout.first
        val widths = layout.second
        val layoutFullWidth = max(layout.third, 1f)
        val metrics = fillPaint.fontMetrics
        var baseline = paddingTop - metrics.ascent
        // The wrapped widths can sum to less than the full width, for example when lineLimit drops
        // trailing text. widthScale maps unwrapped positions onto the wrapped run. For example, a
        // full width of 600 with lines of 300 and 200 gives a scale of about 0.833.
        var renderedWidth = widths.fold(0f) { total, value -> total + value }
        renderedWidth = max(renderedWidth, 1f)
        val playedWidth = when {
            karaoke.wordTimed -> measureProgressX(line, karaoke)
            else -> layoutFullWidth * karaoke.fraction
        }
        val highlightWidth = playedWidth * (renderedWidth / layoutFullWidth)
        val widthScale = renderedWidth / layoutFullWidth
        val overlayStartWithLead = if (karaoke.wordTimed) {
            measureProgressX(line, karaoke.copy(elapsedMs = 0)) * widthScale
        } else {
            0f
        }
        val overlayEndWithTrail = if (karaoke.wordTimed && karaoke.text.isNotEmpty()) {
            measureProgressX(line, karaoke.copy(elapsedMs = 1000)) * widthScale
        } else {
            overlayStartWithLead
        }
        // The played width is consumed line by line. With 250 played over lines of 300 and 200,
        // the first line is covered to 250, remaining becomes -50, and later lines get no fill.
        var remaining = highlightWidth
        var segmentStart = 0f

        for (index in lines.indices) {
            val segment = lines[index]
            val segmentWidth = widths[index]
            // Each wrapped line is centred on its own.
            val drawX = paddingLeft + (contentWidth - segmentWidth) / 2f
            drawTextWithOutline(canvas, segment, drawX, baseline, paint)

            if (remaining > 0f) {
                val coveredWidth = remaining.coerceAtMost(segmentWidth)
                val highlightSave = canvas.save()
                canvas.clipRect(drawX, baseline + metrics.ascent, drawX + coveredWidth, baseline + metrics.descent + 1f)
                canvas.drawText(segment, drawX, baseline, highlightPaint)
                canvas.restoreToCount(highlightSave)
                remaining -= segmentWidth
            }

            drawHighlight(
                canvas = canvas,
                line = segment,
                x = drawX,
                y = baseline,
                width = segmentWidth,
                segmentStart = segmentStart,
                segmentStartWithLead = overlayStartWithLead,
                segmentEndWithTrail = overlayEndWithTrail
            )

            // Accumulating segmentStart lets drawHighlight find the line that holds the active
            // word.
            segmentStart += segmentWidth
            baseline += fillPaint.fontSpacing
        }
    }

    fun setLine(
        text: String,
        fillColor: Int,
        highlightColor: Int,
        textSizeDp: Float,
        bold: Boolean,
        karaoke: LyricLineState,
        outlined: Boolean,
        shadowEnabled: Boolean
    ) {
        // Surrounding whitespace is trimmed before comparing and measuring, so padded input lays
        // out the same as bare text.
        val normalizedText = text.trim()
        val size = LauncherHelper.scaleFontSize(context, textSizeDp)
        val customFont = CustomFontManager.loadCustomTypeface(context)
        // A custom font wins over the bold flag. Derived typefaces are kept in LyricCipher and
        // reused, and the custom one is rebuilt only when the source instance changes.
        val targetTypeface = when {
            customFont != null -> {
                val cache = LyricCipher.cachedTypeface
                if (cache == null || customFont !== LyricCipher.cachedSource) {
                    Typeface.create(customFont, Typeface.NORMAL).also {
                        LyricCipher.cachedSource = customFont
                        LyricCipher.cachedTypeface = it
                    }
                } else {
                    cache
                }
            }
            bold -> LyricCipher.cachedMedium ?: Typeface.create("sans-serif-medium", Typeface.NORMAL).also {
                LyricCipher.cachedMedium = it
            }
            else -> LyricCipher.cachedRegular ?: Typeface.create("sans-serif", Typeface.NORMAL).also {
                LyricCipher.cachedRegular = it
            }
        }
        val karaokeChanged = LyricUtils.hasChanged(this.karaoke, karaoke)
        // Typefaces are compared by identity, which the shared typeface caches keep stable between
        // calls.
        val layoutChanged = this.text != normalizedText ||
            fillPaint.textSize != size ||
            this.bold != bold ||
            fillPaint.typeface !== targetTypeface

        // When nothing differs, the call returns without invalidating, so repeated identical calls
        // cost no redraw.
        if (!layoutChanged &&
            fillPaint.color == fillColor &&
            highlightPaint.color == highlightColor &&
            this.outlined == outlined &&
            this.shadowEnabled == shadowEnabled &&
            !karaokeChanged
        ) {
            return
        }

        // Caches are cleared before the new text and size are applied, since both cache keys
        // depend on them.
        if (layoutChanged) {
            clearCache()
        }

        this.text = normalizedText
        this.bold = bold
        this.karaoke = karaoke
        this.outlined = outlined
        this.shadowEnabled = shadowEnabled
        fillPaint.color = fillColor
        fillPaint.textSize = size
        fillPaint.setTypeface(targetTypeface)
        highlightPaint.color = highlightColor
        highlightPaint.textSize = size
        highlightPaint.setTypeface(targetTypeface)
        outlinePaint.textSize = size
        outlinePaint.setTypeface(targetTypeface)
        // The stroke is the larger of 2dp and 8% of the text size; for example, a 40px size gives
        // a 3.2px stroke when 2dp is smaller.
        outlinePaint.strokeWidth = max(
            LauncherHelper.scaleDp(context, 2f),
            size * 8 / 100f
        )

        // Colour or karaoke changes only need a redraw; text, size, bold or typeface changes also
        // need re-measuring.
        if (layoutChanged) requestLayout()
        invalidate()
    }

    /**
     * Matches the first baseline that onDraw uses, so parents can align this view by its text
     * baseline.
     */
    override fun getBaseline(): Int {
        return paddingTop + (-fillPaint.fontMetricsInt.ascent)
    }

    /**
     * Wraps greedily with breakText and stops at lineLimit, so text past the last allowed line is
     * dropped. A zero-width limit or text that already fits returns the input as one line.
     */
    fun wrapText(maxWidth: Int, text: String): List<String> {
        if (maxWidth <= 0) return listOf(text)

        val paint = this.fillPaint
        val limit = maxWidth.toFloat()
        if (paint.measureText(text) <= limit) return listOf(text)

        val lines = ArrayList<String>(2)
        var index = 0
        val textLength = text.length

        while (index < textLength && lines.size < lineLimit) {
            val charCount = paint.breakText(text, index, textLength, true, limit, null)
            // If not even one char fits, the index would not advance, so the loop stops.
            if (charCount <= 0) break
            val next = index + charCount
            lines.add(text.substring(index, next))
            index = next
        }

        // If no line was produced, the whole text is returned, so callers always get at least one
        // line.
        if (lines.isEmpty()) lines.add(text)
        return lines
    }
}
