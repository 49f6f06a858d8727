package app.update

import android.widget.ProgressBar
import android.widget.TextView

/**
 * The two views reportProgress updates for one download overlay.
 */
data class ProgressHandle(
  val progressBar: ProgressBar,
  val percentText: TextView
)
