package app.util

import android.content.Context
import app.boot.LauncherHelper

/** Sizes for view effects, in the launcher's scaled dp. */
object EffectUtils {
    fun scaleDp(context: Context, dp: Float): Float = LauncherHelper.scaleDp(context, dp)
}
