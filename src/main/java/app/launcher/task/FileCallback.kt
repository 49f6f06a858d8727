/*
 * Wraps DockCardController.loadFile as a (File) -> Unit callback, binding the controller and root
 * view; every kind makes the same call.
 */
package app.launcher.task

import java.io.File

internal class FileCallback internal constructor(
    private val owner: DockCardController,
    private val root: android.view.View,
    private val kind: Int
) : Function1<File, Unit> {
    override fun invoke(file: File) {
        when (kind) {
            0 -> {
                DockCardController.loadFile(owner, root, file)
            }
            else -> {
                DockCardController.loadFile(owner, root, file)
            }
        }
    }
}
