/*
 * Track fields decoded by AutoSdkClient.readTrack; a text field is null when the service sent it
 * blank.
 */
package app.music

data class TrackInfo(val rid: Long, val title: String?, val artist: String?, val album: String?) {
    override fun toString(): String {
        return "Track(rid=$rid, title=$title, artist=$artist, album=$album)"
    }
}
