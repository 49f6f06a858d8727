/*
 * Provides one callable per kind. Some kinds test that a target's or snapshot's list is non-empty,
 * and some turn text into a trimmed string or null. The rest act on the runtime: refreshing it,
 * posting a runnable to the main handler, or clearing all caches and the loaded state when passed
 * true.
 */
package app.boot

import app.launcher.LauncherSnapshot
import app.launcher.nav.NavAppPickerSnapshot
import app.launcher.ui.AcTarget
import app.music.MusicAppPickerSnapshot
import app.launcher.control.MainThreadTask
import app.launcher.ui.CacheCleaner

class ValueFilter(private val kind: Int) : (Any?) -> Any? {
  override fun invoke(pkg: Any?): Any? {
    return when (kind) {
      0 -> { val e = pkg as AcTarget; !e.items.isEmpty() }
      1 -> { LauncherRuntime.refresh()
      Unit
      }
      2 -> {
        // Only true triggers the reset; false does nothing and returns Unit, while a null or
        // non-Boolean argument makes the cast throw.
        if (pkg as Boolean) {
          CacheCleaner.clearAllCaches()
          LauncherRuntime.cachedState = null
          LauncherRuntime.loaded = false
          LauncherRuntime.mainHandler.post(MainThreadTask(19))
        }
        Unit
      }
      3 -> { LauncherRuntime.mainHandler.post(pkg as Runnable)
      Unit
      }
      4 -> { val e = pkg as AcTarget; !e.items.isEmpty() }
      // trimmed text, or null when missing or blank
      5 -> (pkg as CharSequence?)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
      6 -> (pkg as CharSequence?)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
      7 -> (pkg as CharSequence?)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
      8 -> (pkg as String?)?.trim()?.takeIf { it.isNotEmpty() }
      9 -> { val e = pkg as LauncherSnapshot; !e.apps.isEmpty() }
      10 -> { val e = pkg as NavAppPickerSnapshot; !e.apps.isEmpty() }
      11 -> {
        // trimmed id, or null when blank or one of the built-in multimedia entries
        val trimmed = (pkg as String?)?.trim()?.takeIf { it.isNotEmpty() }
        // The second trim changes nothing, so key equals trimmed; for example, " a.b " yields
        // "a.b" and "   " yields null.
        val key = trimmed?.trim() ?: ""
        if (trimmed != null && key != "__vehicle_multimedia__" && key != "com.fenvevia.mediacenter") trimmed else null
      }
      else -> { val e = pkg as MusicAppPickerSnapshot; !e.apps.isEmpty() }
    }
  }

  companion object {
    /** Run when the app-list overlay is opened again: reloads its list. */
    val FILTER_1 = ValueFilter(1)
  }
}
