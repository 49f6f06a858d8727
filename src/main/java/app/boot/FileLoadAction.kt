package app.boot

import java.io.File

class FileLoadAction(
    val mode: Int,
    val startTime: Long,
    val endTime: Long,
    val file: File,
    val entries: List<*>
) : () -> Any {
    /**
     * Each call runs the ADB shell session [mode] again with the captured arguments: [file] is the
     * key folder, [entries] the commands, [startTime]/[endTime] the connect and total timeouts.
     */
    override fun invoke(): Any {
        return AdbExecutor.runShell(file, mode, entries.map { it as String }, startTime, endTime)
    }
}
