package app.boot

/** State of the Core ensure rounds. */
object CoreEnsureState {
    /** Set while an ensure round must not touch the desktop UI when it finishes. */
    @Volatile @JvmField var suppressUi = false
}
