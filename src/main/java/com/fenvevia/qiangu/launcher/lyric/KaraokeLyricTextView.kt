/*
 * Draws a lyric line with a progress highlight, either as centered wrapped lines or, in
 * follow-scroll mode, as one line that slides left to keep the sung part in view. setLyric and the
 * setters store state and request layout or redraw only when something actually changed. onMeasure
 * picks the layout mode and records singleLineLayout for onDraw, so both passes split the text the
 * same way. Highlight width comes from measureKaraokeWidth for karaoke lines, otherwise from
 * progress times text width, and drawSweepHighlight adds a pulsing band on top.
 */
package com.fenvevia.qiangu.launcher.lyric

import karaoke.KaraokeLine
import karaoke.ProgressSpan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * 逐字进度高亮歌词。
 * 支持 sungText/lineText + positionMs 形态；非 K 歌时按 progress 比例高亮。
 */
class KaraokeLyricTextView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs) {

    /**
     * Base paint for unsung text. highlightPaint draws the same glyphs clipped to the progress
     * width, and drawSweepHighlight changes it temporarily.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    private val highlightPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
    }
    /** 描边画笔 */
    private val strokePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private var lyricText: String = ""
    private var karaokeLine: KaraokeLine = KaraokeLine(progress = 0f)
    private var outlineEnabled: Boolean = false
    private var sweepEnabled: Boolean = false
    /**
     * Zero means no width cap; onMeasure applies the cap only when it is positive.
     */
    private var maxContentWidth: Int = 0
    /**
     * Upper bound on wrapped lines; text past this many lines is neither laid out nor drawn.
     */
    private var lineLimit: Int = 2
    private var followScroll: Boolean = false
    /**
     * Replaces karaokeLine.progress for scrolling, but only for non-karaoke lines in follow mode;
     * null falls back to the line's own progress.
     */
    private var followLineProgress: Float? = null
    private var singleLineLayout: Boolean = false

    fun setMaxContentWidth(value: Int) {
        // Negative values clamp to 0, which turns the cap off; an unchanged value skips
        // requestLayout.
        val next = value.coerceAtLeast(0)
        if (maxContentWidth == next) return
        maxContentWidth = next
        requestLayout()
    }

    fun setLineLimit(value: Int) {
        val next = value.coerceAtLeast(1)
        if (lineLimit == next) return
        lineLimit = next
        requestLayout()
    }

    fun setFollowScroll(enabled: Boolean) {
        if (followScroll == enabled) return
        followScroll = enabled
        requestLayout()
    }

    fun setFollowLineProgress(progress: Float?) {
        val next = progress?.let { it.coerceIn(0f, 1f) }
        val current = followLineProgress
        // The value counts as equal when both are null or both hold the same number; only then is
        // the update skipped.
        if (if (current == null) next == null else next != null && current == next) return
        followLineProgress = next
        // Only the follow-scroll draw path reads this value, so other modes need no redraw.
        if (followScroll) invalidate()
    }

    fun setLyric(
        text: String,
        textColor: Int,
        highlightColor: Int,
        sizeSp: Float,
        bold: Boolean,
        karaoke: KaraokeLine,
        outlineEnabled: Boolean,
        sweepEnabled: Boolean,
    ) {
        val safeText = text.trim()
        val density = resources.displayMetrics
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sizeSp,
            density,
        )
        val tf = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        val keyChanged = karaokeLine.isKaraoke != karaoke.isKaraoke
        // For non-karaoke lines, a progress change under 0.003 (for example 0.500 to 0.502) counts
        // as no change, which saves redraws for tiny steps. Karaoke lines compare sung text, line
        // text and position exactly.
        val lineChanged = keyChanged ||
            karaokeLine.sweepActive != karaoke.sweepActive ||
            if (karaoke.isKaraoke) {
                karaokeLine.sungText != karaoke.sungText ||
                    karaokeLine.lineText != karaoke.lineText ||
                    karaokeLine.positionMs != karaoke.positionMs
            } else {
                abs(karaokeLine.progress - karaoke.progress) > 0.003f
            }
        val textChanged = lyricText != safeText
        // A text change also counts as a size change because it alters the measured width, so both
        // lead to requestLayout.
        val textSizeChanged = textChanged || textPaint.textSize != px
        val styleChanged = textSizeChanged ||
            textPaint.typeface != tf ||
            textPaint.color != textColor ||
            highlightPaint.color != highlightColor ||
            this.outlineEnabled != outlineEnabled ||
            this.sweepEnabled != sweepEnabled ||
            lineChanged
        lyricText = safeText
        karaokeLine = karaoke
        this.outlineEnabled = outlineEnabled
        this.sweepEnabled = sweepEnabled
        textPaint.color = textColor
        textPaint.textSize = px
        textPaint.typeface = tf
        highlightPaint.color = highlightColor
        highlightPaint.textSize = px
        highlightPaint.typeface = tf
        // 描边画笔：字号的 8%，至少 2px
        strokePaint.textSize = px
        strokePaint.typeface = tf
        // For example, 24px text gives 1.92, which is raised to 2, and 40px text gives 3.2.
        strokePaint.strokeWidth = max(2f, px * 8 / 100f)
        if (styleChanged) {
            if (textSizeChanged) requestLayout()
            invalidate()
        }
    }

    /**
     * There are three outcomes. Follow mode gives one line in a width chosen from the spec and the
     * cap. No cap and no exact width gives one unwrapped line at its natural width. Otherwise the
     * text wraps within the spec and the cap.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val intrinsicWidth = if (lyricText.isEmpty()) {
            0
        } else {
            kotlin.math.ceil(textPaint.measureText(lyricText).toDouble()).toInt()
        }
        val singleLineWidth = paddingLeft + intrinsicWidth + paddingRight
        if (followScroll) {
            // EXACTLY wins. Next, a positive cap limits AT_MOST or replaces UNSPECIFIED. AT_MOST
            // alone uses its size, and with neither the natural one-line width is used.
            val follow = when {
                widthMode == MeasureSpec.EXACTLY -> widthSize
                maxContentWidth > 0 -> {
                    if (widthMode == MeasureSpec.UNSPECIFIED) maxContentWidth
                    else minOf(widthSize, maxContentWidth)
                }
                widthMode == MeasureSpec.AT_MOST -> widthSize
                else -> singleLineWidth
            }
            val lineHeight = kotlin.math.ceil(textPaint.fontSpacing.toDouble()).toInt()
            val height = paddingTop + lineHeight + paddingBottom
            setMeasuredDimension(follow, resolveSize(height, heightMeasureSpec))
            return
        }
        singleLineLayout = maxContentWidth <= 0 && widthMode != MeasureSpec.EXACTLY
        if (singleLineLayout) {
            val lineHeight = kotlin.math.ceil(textPaint.fontSpacing.toDouble()).toInt()
            val height = paddingTop + lineHeight + paddingBottom
            setMeasuredDimension(singleLineWidth, resolveSize(height, heightMeasureSpec))
            return
        }
        // With no bound from the spec, the cap alone limits width. For example, AT_MOST 500 with
        // cap 400 and padding 10+10 gives outer 400 and inner 380.
        var outerWidth = when (widthMode) {
            MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> widthSize
            else -> Int.MAX_VALUE
        }
        if (maxContentWidth > 0) {
            outerWidth = minOf(outerWidth, maxContentWidth)
        }
        val innerWidth = (outerWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        val lines = if (lyricText.isEmpty() || innerWidth <= 0) {
            emptyList()
        } else {
            splitLines(innerWidth, lyricText)
        }
        val contentWidth = if (lines.isEmpty()) {
            0
        } else {
            kotlin.math.ceil(lines.maxOf { textPaint.measureText(it) }.toDouble()).toInt()
        }
        val desiredWidth = paddingLeft + contentWidth + paddingRight
        val measuredWidth = when (widthMode) {
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.AT_MOST -> desiredWidth.coerceAtMost(widthSize)
            else -> desiredWidth
        }.coerceAtMost(outerWidth)
        // Lines are split again at the final width, because shrinking to the widest line can move
        // where the breaks fall.
        val finalInnerWidth =
            (measuredWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        val finalLineCount = if (lyricText.isEmpty() || finalInnerWidth <= 0) {
            1
        } else {
            splitLines(finalInnerWidth, lyricText).size.coerceAtLeast(1)
        }
        val finalHeight =
            paddingTop + kotlin.math.ceil((textPaint.fontSpacing * finalLineCount).toDouble()).toInt() + paddingBottom
        setMeasuredDimension(measuredWidth, resolveSize(finalHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (lyricText.isEmpty()) return
        if (followScroll) {
            val availableWidth = (width - paddingLeft - paddingRight).toFloat().coerceAtLeast(0f)
            if (availableWidth <= 0f) return
            val textWidth = textPaint.measureText(lyricText).coerceAtLeast(1f)
            val fm = textPaint.fontMetrics
            // ascent is negative, so this puts the glyph tops at the top padding; getBaseline
            // returns the same value.
            val baseline = paddingTop - fm.ascent
            val overflow = textWidth - availableWidth
            // Karaoke example: available 300, text 500, overflow 200 and sung width 350 give 350 −
            // max(12dp, 192) = 158, which keeps the sung edge about 64% across the view.
            val scroll = if (overflow <= 0f) {
                0f
            } else if (karaokeLine.isKaraoke) {
                val focusX = measureKaraokeWidth(lyricText, karaokeLine, textPaint)
                val focusRatio = 0.64f
                (focusX - max(resources.displayMetrics.density * 12f, availableWidth * focusRatio)).coerceIn(0f, overflow)
            } else {
                // Non-karaoke scrolling starts at 6% progress and reaches the end at 88%. For
                // example, progress 0.47 gives 0.41 / 0.82 = 0.5, so the text shifts by half the
                // overflow.
                val progress = followLineProgress ?: karaokeLine.progress
                val startAfter = 0.06f
                ((progress - startAfter) / 0.82f).coerceIn(0f, 1f) * overflow
            }
            val x = if (textWidth <= availableWidth) {
                paddingLeft + (availableWidth - textWidth) / 2f
            } else {
                paddingLeft - scroll
            }
            val fullProgress = if (karaokeLine.isKaraoke) {
                measureKaraokeWidth(lyricText, karaokeLine, textPaint)
            } else {
                karaokeLine.progress * textWidth
            }
            // sweepStart and sweepEnd are the sung widths measured for the line shifted by 0 and
            // by 1000, and together they bound the band that drawSweepHighlight pulses.
            // Non-karaoke lines get an empty band.
            val sweepStart = if (karaokeLine.isKaraoke) {
                measureKaraokeWidth(lyricText, KaraokeLine.shiftedBy(karaokeLine, 0), textPaint)
            } else {
                0f
            }
            val sweepEnd = if (karaokeLine.isKaraoke && karaokeLine.lineText.isNotEmpty()) {
                measureKaraokeWidth(lyricText, KaraokeLine.shiftedBy(karaokeLine, 1000), textPaint)
            } else {
                sweepStart
            }
            val clipSave = canvas.save()
            canvas.clipRect(paddingLeft.toFloat(), 0f, (width - paddingRight).toFloat(), height.toFloat())
            drawTextWithOutline(canvas, lyricText, x, baseline, textPaint)
            if (fullProgress > 0f) {
                val highlightSave = canvas.save()
                // The highlight clip runs from ascent to descent plus 1px, so the coloured overlay
                // covers the base glyphs fully up to the progress edge.
                canvas.clipRect(x, baseline + fm.ascent, x + fullProgress, baseline + fm.descent + 1f)
                canvas.drawText(lyricText, x, baseline, highlightPaint)
                canvas.restoreToCount(highlightSave)
            }
            drawSweepHighlight(canvas, lyricText, x, baseline, textWidth, lineStartX = 0f, sweepStart, sweepEnd)
            canvas.restoreToCount(clipSave)
            return
        }
        val innerWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        if (innerWidth <= 0) return
        // Matches onMeasure: without a max width or exact width the text is laid out as one line.
        val lines = if (singleLineLayout) {
            listOf(lyricText)
        } else {
            splitLines(innerWidth, lyricText)
        }
        val fm = textPaint.fontMetrics
        var baseline = paddingTop - fm.ascent
        val lineWidths = FloatArray(lines.size) { index -> textPaint.measureText(lines[index]) }
        var contentWidth = 0f
        for (index in lineWidths.indices) contentWidth += lineWidths[index]
        contentWidth = contentWidth.coerceAtLeast(1f)
        val sourceTextWidth = textPaint.measureText(lyricText).coerceAtLeast(1f)
        val fullProgress = if (karaokeLine.isKaraoke) {
            measureKaraokeWidth(lyricText, karaokeLine, textPaint)
        } else {
            karaokeLine.progress * sourceTextWidth
        }
        // Widths measured on the whole text are scaled to the summed line widths, so progress
        // lines up with the lines as drawn.
        val widthScale = contentWidth / sourceTextWidth
        var progressLeft = fullProgress * widthScale
        val sweepStart = if (karaokeLine.isKaraoke) {
            measureKaraokeWidth(lyricText, KaraokeLine.shiftedBy(karaokeLine, 0), textPaint) * widthScale
        } else {
            0f
        }
        val sweepEnd = if (karaokeLine.isKaraoke && karaokeLine.lineText.isNotEmpty()) {
            measureKaraokeWidth(lyricText, KaraokeLine.shiftedBy(karaokeLine, 1000), textPaint) * widthScale
        } else {
            sweepStart
        }
        // 已绘制行的累计宽度，作为当前行在整句中的起点
        var lineStartX = 0f
        // progressLeft is used up line by line. With lines of 300 and 200 and progress 380, the
        // first line is fully highlighted and the second up to 80.
        for ((index, line) in lines.withIndex()) {
            val lineWidth = lineWidths[index]
            val x = paddingLeft + (innerWidth - lineWidth) / 2f
            drawTextWithOutline(canvas, line, x, baseline, textPaint)
            if (progressLeft > 0f) {
                val progressWidth = progressLeft.coerceAtMost(lineWidth)
                val save = canvas.save()
                canvas.clipRect(x, baseline + fm.ascent, x + progressWidth, baseline + fm.descent + 1f)
                canvas.drawText(line, x, baseline, highlightPaint)
                canvas.restoreToCount(save)
                progressLeft -= lineWidth
            }
            drawSweepHighlight(canvas, line, x, baseline, lineWidth, lineStartX, sweepStart, sweepEnd)
            lineStartX += lineWidth
            baseline += textPaint.fontSpacing
        }
    }

    private fun drawTextWithOutline(canvas: Canvas, text: String, x: Float, baseline: Float, paint: TextPaint) {
        // The stroke is drawn before the fill, so the fill covers its inner half and only an outer
        // rim shows.
        if (outlineEnabled && strokePaint.strokeWidth > 0.01f) {
            val base = paint.color
            // Brightness uses the 0.299/0.587/0.114 weights. White gives 255 and a black stroke;
            // pure blue gives 29 and a white stroke.
            val r = (Color.red(base) * 0.299 + Color.green(base) * 0.587 + Color.blue(base) * 0.114).toInt()
            strokePaint.color = if (r >= 128) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            canvas.drawText(text, x, baseline, strokePaint)
        }
        canvas.drawText(text, x, baseline, paint)
    }

    /**
     * 从左到右扫过当前字：中间放大并加发光，限定在当前字的裁剪高光带内。
     */
    private fun drawSweepHighlight(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        textWidth: Float,
        lineStartX: Float,
        sweepStart: Float,
        sweepEnd: Float,
    ) {
        // Draws only when sweeping is on for the view and active on the line, and the line has
        // current line text.
        if (!sweepEnabled || !karaokeLine.sweepActive || karaokeLine.lineText.isEmpty()) return
        val progress = (karaokeLine.positionMs / 1_000f).coerceIn(0f, 1f)
        val activeStart = 0.16f
        // Opacity stays 0 until 16% of the second, then follows a sine hump that peaks at 58%. For
        // example, positionMs 580 gives sin(0.5π) = 1, and 1000 gives 0 again.
        val activeAlpha = if (progress < activeStart) {
            0f
        } else {
            sin(((progress - activeStart) / 0.84f) * Math.PI).toFloat()
        }
        if (activeAlpha <= 0f) return
        // Intersects this line's span, in sentence coordinates, with the sweep range, then
        // converts the result to screen x by offsetting from the line's x.
        val segmentStart = lineStartX
        val segmentEnd = segmentStart + textWidth
        val currentStart = max(segmentStart, sweepStart)
        val currentEnd = minOf(segmentEnd, sweepEnd)
        if (currentEnd <= currentStart) return
        val currentLineStart = x + (currentStart - segmentStart)
        val currentLineEnd = x + (currentEnd - segmentStart)
        val fullSize = highlightPaint.textSize
        val fullColor = highlightPaint.color
        val fm = highlightPaint.fontMetrics
        val save = canvas.save()
        // The clip is widened by 14% of the text size sideways and 12% vertically, so the enlarged
        // glyph and its glow are not cut flush.
        val clipOutset = fullSize * 0.14f
        canvas.clipRect(
            currentLineStart - clipOutset,
            baseline + fm.ascent - fullSize * 0.12f,
            currentLineEnd + clipOutset,
            baseline + fm.descent + fullSize * 0.12f,
        )
        val pivotX = (currentLineStart + currentLineEnd) / 2f
        val pivotY = baseline - fullSize * 0.38f
        val scale = 1f + 0.055f * activeAlpha
        canvas.scale(scale, scale, pivotX, pivotY)
        // As activeAlpha goes from 0 to 1, fill alpha runs from 125 to 255 and shadow alpha from
        // 105 to 215; the shadow radius is at least 3px.
        val alpha = (125f + 130f * activeAlpha).toInt().coerceIn(0, 255).coerceIn(0, 255)
        highlightPaint.color = (fullColor and 0x00FFFFFF) or (alpha shl 24)
        highlightPaint.setShadowLayer(
            max(3f, fullSize * (0.22f + 0.28f * activeAlpha)),
            0f,
            0f,
            ((105 + 110 * activeAlpha).toInt().coerceIn(0, 255).coerceIn(0, 255) shl 24) or (fullColor and 0x00FFFFFF),
        )
        canvas.drawText(text, x, baseline, highlightPaint)
        // highlightPaint is shared with the regular highlight, so its shadow and colour are reset
        // before returning.
        highlightPaint.clearShadowLayer()
        highlightPaint.color = fullColor
        canvas.restoreToCount(save)
    }

    private fun splitLines(width: Int, text: String): List<String> {
        if (width <= 0) return listOf(text)
        if (textPaint.measureText(text) <= width) return listOf(text)
        val result = ArrayList<String>(2)
        var start = 0
        val end = text.length
        // Breaks greedily going forward: each line takes as many characters as fit in width, and
        // the loop stops after lineLimit lines, so the rest of the text is left out.
        while (start < end && result.size < lineLimit) {
            val count = textPaint.breakText(text, start, end, true, width.toFloat(), null)
            // A zero count, such as a single character wider than width, ends the loop; if nothing
            // was added, the whole text is returned as one line.
            if (count <= 0) break
            result.add(text.substring(start, start + count))
            start += count
        }
        if (result.isEmpty()) result.add(text)
        return result
    }

    override fun getBaseline(): Int {
        return paddingTop - textPaint.fontMetricsInt.ascent
    }

    companion object {
        /**
         * Returns the pixel width of text that counts as sung. That is the sungText length as a
         * prefix of text, plus a fraction of lineText set by positionMs per 1000. The position is
         * clamped at 1000 and counted in code points, so a surrogate pair advances as one
         * character.
         */
        fun measureKaraokeWidth(text: String, karaoke: KaraokeLine, paint: TextPaint): Float {
            if (text.isEmpty()) return 0f
            // Example: a 4-code-point lineText at positionMs 625 gives 2500 units, which is 2
            // whole code points plus the next one at 0.5. A positionMs of 0 or less, or an empty
            // lineText, gives ProgressSpan.NONE.
            val span = karaoke.lineText
                .takeIf { it.isNotEmpty() && karaoke.positionMs > 0 }
                ?.let {
                    val codePoints = it.codePointCount(0, it.length)
                    val ms = karaoke.positionMs.takeIf { value -> value <= 1000 } ?: 1000
                    val totalUnits = codePoints.toLong() * ms
                    val fullUnits = (totalUnits / 1_000L).toInt()
                    if (fullUnits >= codePoints) {
                        ProgressSpan(it.length, it.length, 0f)
                    } else {
                        val fullEnd = it.offsetByCodePoints(0, fullUnits)
                        val partialEnd = it.offsetByCodePoints(fullEnd, 1)
                        ProgressSpan(fullEnd, partialEnd, (totalUnits % 1_000L) / 1_000f)
                    }
                } ?: ProgressSpan.NONE
            // Offsets inside lineText are added to the length of sungText and applied to text, so
            // they line up when text holds sungText followed by lineText. Both ends are capped at
            // the length of text.
            val structuredFullEnd = minOf(
                text.length,
                minOf(text.length, karaoke.sungText.length) + span.fullEnd,
            )
            val structuredPartialEnd = minOf(
                text.length,
                minOf(text.length, karaoke.sungText.length) + span.partialEnd,
            )
            val full = if (structuredFullEnd <= 0) {
                0f
            } else {
                paint.measureText(text, 0, structuredFullEnd)
            }
            val partial = if (span.partialFraction > 0f && structuredPartialEnd > structuredFullEnd) {
                paint.measureText(text, structuredFullEnd, structuredPartialEnd) * span.partialFraction
            } else {
                0f
            }
            return full + partial
        }
    }
}
