/*
 * Serves two unrelated interfaces. As a Guava Function, it casts its argument to CuesWithTiming
 * and returns durationUs, failing on any other type. As an insets listener, it zeroes the view's
 * padding and returns CONSUMED.
 */
package launcher.ui

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.extractor.text.CuesWithTiming
import com.google.common.base.Function

class ZeroPaddingInsetsListener : Function<Any?, Any?>, OnApplyWindowInsetsListener {
    override fun apply(arg: Any?): Any? {
        return (arg as CuesWithTiming).durationUs
    }

    /** Clears the view's padding and consumes the insets. */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view.setPadding(0, 0, 0, 0)
        return WindowInsetsCompat.CONSUMED
    }
}
