package app.launcher.ui

/** What a file-browser row stands for, which picks its icon and click handling. */
enum class RowRole {
    FOLDER,
    AUDIO,
    CHECK
}
