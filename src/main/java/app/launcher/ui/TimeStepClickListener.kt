/*
 * Steps an hour or minute value held in a shared IntRef, then redraws both text views through
 * DeskPanelController.formatTime. The two secondary constructors differ only in the order of
 * minuteView and minuteHolder, and both store the same fields.
 */
package app.launcher.ui

import android.view.View
import android.widget.TextView

// Kinds 0 and 1 step the hour; kinds 2 and 3 are built with the minute in hourHolder
// and the hour in minuteHolder, and step the minute in five-minute steps.
class TimeStepClickListener private constructor(
    private val kind: Int,
    private val hourHolder: kotlin.jvm.internal.Ref.IntRef,
    private val hourView: TextView?,
    private val minuteView: TextView?,
    private val minuteHolder: kotlin.jvm.internal.Ref.IntRef,
) : View.OnClickListener {

    constructor(
        hourHolder: kotlin.jvm.internal.Ref.IntRef,
        hourView: TextView?,
        minuteView: TextView?,
        minuteHolder: kotlin.jvm.internal.Ref.IntRef,
        kind: Int,
    ) : this(kind, hourHolder, hourView, minuteView, minuteHolder)

    constructor(
        hourHolder: kotlin.jvm.internal.Ref.IntRef,
        hourView: TextView?,
        minuteHolder: kotlin.jvm.internal.Ref.IntRef,
        minuteView: TextView?,
        kind: Int,
    ) : this(kind, hourHolder, hourView, minuteView, minuteHolder)

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // Kotlin's mod stays non-negative for a positive divisor, so hour 0 becomes -1 and
                // then 23.
                hourHolder.element = hourHolder.element.mod(24).plus(-1).mod(24)
                DeskPanelController.formatTime(hourView, hourHolder, minuteView, minuteHolder)
            }
            1 -> {
                // Hour 23 becomes 24 and wraps to 0.
                hourHolder.element = hourHolder.element.mod(24).plus(1).mod(24)
                DeskPanelController.formatTime(hourView, hourHolder, minuteView, minuteHolder)
            }
            2 -> {
                // The minute snaps down to a multiple of five before stepping. For example, 37
                // becomes 35 and then 30, while 2 becomes 0, then -5, then 55.
                hourHolder.element = hourHolder.element.mod(60).div(5).times(5).plus(-5).mod(60)
                // The holders are swapped back here, so formatTime receives the hour holder second
                // and the minute holder fourth, as in kinds 0 and 1.
                DeskPanelController.formatTime(hourView, minuteHolder, minuteView, hourHolder)
            }
            else -> {
                // A minute of 58 snaps to 55, steps to 60 and wraps to 0.
                hourHolder.element = hourHolder.element.mod(60).div(5).times(5).plus(5).mod(60)
                DeskPanelController.formatTime(hourView, minuteHolder, minuteView, hourHolder)
            }
        }
    }
}
