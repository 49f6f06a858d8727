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
     * Each call repeats the load with the captured arguments.
     */
    override fun invoke(): Any {
        return W2.d_2(ExecutorHolder.loadFile(mode, startTime, endTime, file, entries))
    }
}
