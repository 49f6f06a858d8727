package app.music

/** What one cover request gave: the image bytes, a clean miss, or a failure worth retrying later. */
sealed class CoverFetchResult

class CoverData(val bytes: ByteArray) : CoverFetchResult()

object CoverNotFound : CoverFetchResult()

object CoverFetchError : CoverFetchResult()
