package app.launcher.ui

internal data class ImportResult(
    val importedCount: Int,
    val lastSavedPath: String?,
    val skippedCount: Int,
    val noWritableDir: Boolean
) {
    /** No folder could be written, so nothing was imported. */
    val failed: Boolean get() = noWritableDir

    /** The last file saved, which the import then applies. */
    val pendingPath: String? get() = lastSavedPath

    /**
     * Lists every field, like default data-class output, but under the name "Result".
     */
    override fun toString(): String =
        "Result(importedCount=$importedCount, lastSavedPath=$lastSavedPath, skippedCount=$skippedCount, noWritableDir=$noWritableDir)"
}
