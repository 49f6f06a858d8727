/*
 * A deferred load that calls load with the stored uri, duration hint and refresh flag, but only if
 * the controller is not released and its generation still matches.
 */
package app.localmusic

import android.net.Uri

internal class UriLoadAction(private val owner: PlayerController, private val generation: Int, private val uri: Uri, private val durationHint: Long, private val forceRefresh: Boolean) :
    Function0<Unit> {
    override fun invoke(): Unit {
        val controller = owner
        if (!controller.released && generation == owner.generation) {
            owner.load(uri, durationHint, forceRefresh)
        }
        return Unit
    }
}
