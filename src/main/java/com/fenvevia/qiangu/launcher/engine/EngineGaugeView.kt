package com.fenvevia.qiangu.launcher.engine

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** A gauge slot of the engine card on the desktop (left and right of the card). */
class EngineGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr)
