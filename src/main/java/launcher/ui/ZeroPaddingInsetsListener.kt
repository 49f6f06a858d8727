package launcher.ui

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class ZeroPaddingInsetsListener : O2.e_2, OnApplyWindowInsetsListener {
    override fun apply(arg: Any?): Any? {
        return (arg as X0.a_2).c
    }

    /** Clears the view's padding and consumes the insets. */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Padding is zeroed on every insets dispatch, overriding any padding set elsewhere.
        view.setPadding(0, 0, 0, 0)
        // Consumed insets are not passed on to children.
        return WindowInsetsCompat.CONSUMED
    }
}
