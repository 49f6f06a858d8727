package app.update

import android.webkit.ValueCallback
import android.webkit.WebView
import kotlin.math.ceil

/**
 * Receives the content height (CSS px) that the measuring script returned and sizes [webView] to
 * it; [onHeight] gets the height in pixels. A 0 (no body yet) leaves the view as it is.
 * [attempt] counts the measurements made so far for this page.
 */
class HeightCallback(
  private val webView: WebView,
  private val onHeight: ((Int) -> Unit)?,
  val attempt: Int
) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    val cssHeight = value?.trim('"')?.toFloatOrNull() ?: return
    if (cssHeight <= 0f) return
    val px = ceil(cssHeight * webView.resources.displayMetrics.density).toInt()
    val params = webView.layoutParams
    if (params != null && params.height != px) {
      params.height = px
      webView.layoutParams = params
    }
    onHeight?.invoke(px)
  }
}

typealias SizeCallback = HeightCallback
