package app.localmusic

/** Replays a library request that waited for a metadata run to finish. */
class RequestRunnable(private val request: LocalMusicState.ScanRequest, private val kind: Int) : Runnable {
    override fun run() {
        val context = request.context ?: return
        if (request.id == LocalMusicState.currentRequest.id) LocalMusicState.dispatchRequest(context, request)
    }
}
