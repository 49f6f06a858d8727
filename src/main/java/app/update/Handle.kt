/*
 * Pairs the progress bar with the percent label that download progress updates.
 */
package app.update

import android.widget.ProgressBar
import android.widget.TextView

data class ProgressHandle(
  @JvmField val progressBar: ProgressBar,
  @JvmField val percentText: TextView
)
