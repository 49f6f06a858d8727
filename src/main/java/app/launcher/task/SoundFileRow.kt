package app.launcher.task

import android.content.Context
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.R
import java.io.File
import java.util.Locale

/** Binds one row of a custom-sound file list (layout item_sound_file). */
object SoundFileRow {
    /**
     * Shows [file]'s name, length and size; the file already imported into [slot] is marked
     * selected. A tap hands the file to [onPick], then [onRefresh] updates the list around it.
     */
    @JvmStatic
    fun bind(
        host: Context,
        row: View,
        file: File,
        durationMs: Long,
        slot: GearState?,
        onPick: (File) -> Any?,
        onRefresh: () -> Any?,
    ) {
        val seconds = (durationMs / 1000L).coerceAtLeast(0L)
        val length = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
        val size = Formatter.formatShortFileSize(host, file.length())
        row.findViewById<TextView>(R.id.sound_file_state_label)?.text = "${file.name}  $length  $size"
        row.isSelected = slot != null && CustomSounds.isImportedFrom(host, slot, file)
        row.setOnClickListener {
            onPick(file)
            onRefresh()
        }
    }
}
