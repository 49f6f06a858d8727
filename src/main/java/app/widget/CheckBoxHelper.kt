package app.widget

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import app.tasks.TaskRunner

/** Small helpers the settings pages, the permission prompts and the shell callers share. */
object CheckBoxHelper {

    @JvmStatic
    fun bindCheckListener(button: CompoundButton, listener: CompoundButton.OnCheckedChangeListener) {
        button.setOnCheckedChangeListener(listener)
    }

    @JvmStatic
    fun setCheckedListener(button: CompoundButton, listener: CompoundButton.OnCheckedChangeListener) =
        bindCheckListener(button, listener)

    @JvmStatic
    fun setOnCheckedChange(button: CompoundButton, listener: CompoundButton.OnCheckedChangeListener) =
        bindCheckListener(button, listener)

    @JvmStatic
    fun listOf(vararg items: String): List<String> = items.toList()

    @JvmStatic
    fun of(vararg permissions: String): List<String> = permissions.toList()

    @JvmStatic
    fun permissionsFor(vararg permissions: String): List<String> = permissions.toList()

    @JvmStatic
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)

    /** Runs [task] on [handler]; when it throws or cannot be queued, [onFailure] runs instead. */
    @JvmStatic
    fun start(context: Context, handler: Handler, task: () -> Any?, onFailure: (Context) -> Unit) =
        TaskRunner.runWithFallback(context, handler, onFailure, task)

    /** Whether some app plays music right now. */
    @JvmStatic
    fun isChecked(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)?.isMusicActive == true

    /** The views that move together as one slot of a reorder row. */
    @JvmStatic
    fun toViewList(view: View): List<View> = kotlin.collections.listOf(view)

    /** [command] quoted as one argument of `sh -c`. */
    @JvmStatic
    fun escapeShell(command: String): String = "'" + command.replace("'", "'\\''") + "'"

    /** [command] as the service string of an ADB shell stream. */
    @JvmStatic
    fun shellCommand(command: String): String = "shell:$command"

    /** Drops focus and the keyboard from a page that is being left. */
    @JvmStatic
    fun resetViewState(view: View) {
        val focused = view.findFocus()
        if (focused != null) {
            view.context.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
    }
}
