package com.fenvevia.qiangu.launcher

import android.content.Context
import android.util.AttributeSet
import android.widget.TextClock

/** The desktop clock (the dashboard layout names this class). */
class OutlinedTextClock @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextClock(context, attrs, defStyleAttr)
