package app.localmusic

/** Hands [snapshot] to the library listeners again, so lists re-render (kind 2: after a sort change). */
class SnapshotRunnable(private val snapshot: LibrarySnapshot, private val kind: Int) : Runnable {
    override fun run() {
        for (listener in LocalMusicState.listeners) {
            // A throwing listener is skipped so the rest still run.
            try {
                listener.invoke(snapshot)
            } catch (_: Throwable) {
            }
        }
    }
}
