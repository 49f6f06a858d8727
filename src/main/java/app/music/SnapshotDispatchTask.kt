/*
 * Delivers one playback snapshot to the listeners registered with MusicPlaybackHub, choosing
 * recipients by kind. Kinds 0 and 1 reach every entry whose audience the hub reports active, 2
 * reaches only Desktop entries and any other value only NavBar entries. Each listener call has its
 * own try/catch.
 */
package app.music

class SnapshotDispatchTask(
    private val snapshot: MusicPlaybackSnapshot,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                for (entry in MusicPlaybackHub.listeners) {
                    if (MusicPlaybackHub.isAudienceActive(entry.audience)) {
                        try {
                            entry.listener.onMusicChanged(snapshot)
                        } catch (e: Throwable) {
                            // a failing listener must not stop the others
                        }
                    }
                }
                // Only kind 0 reschedules the hub's progress dispatch, and only after every
                // listener has been called.
                MusicPlaybackHub.rescheduleProgressDispatch()
            }
            1 -> {
                for (entry in MusicPlaybackHub.listeners) {
                    if (MusicPlaybackHub.isAudienceActive(entry.audience)) {
                        try {
                            entry.listener.onMusicChanged(snapshot)
                        } catch (e: Throwable) {
                            // a failing listener must not stop the others
                        }
                    }
                }
            }
            2 -> {
                for (entry in MusicPlaybackHub.listeners) {
                    // The audience is compared directly here, with no isAudienceActive test.
                    if (entry.audience == DisplayTarget.Desktop) {
                        try {
                            entry.listener.onMusicChanged(snapshot)
                        } catch (e: Throwable) {
                            // a failing listener must not stop the others
                        }
                    }
                }
            }
            else -> {
                // Any kind other than 0, 1 or 2 lands here.
                for (entry in MusicPlaybackHub.listeners) {
                    if (entry.audience == DisplayTarget.NavBar) {
                        try {
                            entry.listener.onMusicChanged(snapshot)
                        } catch (e: Throwable) {
                            // a failing listener must not stop the others
                        }
                    }
                }
            }
        }
    }
}
