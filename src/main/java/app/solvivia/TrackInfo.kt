package app.solvivia

/** An audio-effect track count; ActionDispatcher kind 5 labels it as one track or several. */
data class TrackInfo(val plural: Boolean, val count: Int)
