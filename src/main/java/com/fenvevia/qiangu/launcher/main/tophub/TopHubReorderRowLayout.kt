package com.fenvevia.qiangu.launcher.main.tophub

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** Container row of the desktop top hub (inflated from dashboard.xml); its cards are bound by the dock cards controller. */
class TopHubReorderRowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs)
