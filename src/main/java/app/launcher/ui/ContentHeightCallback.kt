package app.launcher.ui

import android.webkit.ValueCallback
import android.webkit.WebView
import app.callback.ValueProvider
import kotlin.math.ceil

/**
 * Receives the content height (CSS px) that DispatchTask 27 measured in [webView], sizes the view
 * to it and then runs [listener]. A non-positive or unreadable result leaves the view as it is.
 * [attempt] counts the measurements of this page.
 */
class ContentHeightCallback(
    val webView: WebView,
    val listener: ValueProvider?,
    val attempt: Int,
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val cssHeight = value?.trim('"')?.toDoubleOrNull() ?: return
        if (cssHeight <= 0.0) return
        val density = webView.resources.displayMetrics.density
        val heightPx = ceil(cssHeight * density).toInt()
        val params = webView.layoutParams
        if (params != null && params.height != heightPx) {
            params.height = heightPx
            webView.layoutParams = params
        }
        listener?.invoke()
    }
}
