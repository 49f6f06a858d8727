/*
 * Binds a list of tracks to RecyclerView rows and highlights the row whose key matches playingKey.
 * playingIndex caches that row's position. currentPlayingIndex and setPlayingKey check the cache
 * against the list and fall back to a linear scan through indexOfTrack when it is stale. Each row
 * gets click and long-click listeners built with its holder and the adapter, and submitTracks
 * replaces the whole list with a full refresh.
 */
package app.localmusic

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.launcher.control.ClickDispatcher
import com.fenvevia.qiangu.launcher.R
import java.util.Locale
import java.util.concurrent.TimeUnit

class TrackListAdapter(
    @JvmField val onItemClick: (Int) -> Unit,
    @JvmField val onItemLongClick: (Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @JvmField
    var tracks: List<LocalMusicTrack> = emptyList()
    /**
     * Empty means nothing is playing, because isPlaying never matches an empty key.
     */
    @JvmField
    var playingKey = ""
    /**
     * Cached position of the playing row, or -1 when unknown; it can go stale after submitTracks,
     * which is why readers revalidate it before use.
     */
    @JvmField
    var playingIndex = -1

    override fun getItemCount(): Int = tracks.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TrackViewHolder
        val track = tracks[position]
        val isPlaying = isPlaying(track, playingKey)

        // The playing row shows a marker glyph instead of its 1-based number.
        vh.titleView.text = if (isPlaying) "\u266a" else (position + 1).toString()
        vh.titleView.setTextColor(if (isPlaying) PLAYING_COLOR else DIM_COLOR)
        vh.subtitleView.text = track.title
        vh.subtitleView.setTextColor(if (isPlaying) PLAYING_COLOR else UNSET_COLOR)
        vh.detailView.setTextColor(if (isPlaying) PLAYING_COLOR else DIM_COLOR)
        vh.extraView.setTextColor(if (isPlaying) PLAYING_COLOR else DIM_COLOR)

        val album = track.album
        // Album text is shown only when it is not blank and differs from the placeholder also used
        // for an unknown duration.
        val hasAlbum = album.isNotBlank() && album != "\u2014"
        vh.detailView.text = if (hasAlbum) {
            track.artist + " \u00b7 " + album
        } else {
            track.artist
        }

        var duration = "\u2014"
        // Durations are shown as minutes and seconds without an hour part: 245000 ms gives 245 s
        // and "4:05", and 3725000 ms gives "62:05". Zero or a negative value keeps the
        // placeholder.
        if (track.durationMs > 0) {
            val sec = TimeUnit.MILLISECONDS.toSeconds(track.durationMs)
            duration = String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
        }
        vh.extraView.text = duration
    }

    fun submitTracks(next: List<LocalMusicTrack>) {
        tracks = next
        // The whole list is refreshed because old and new lists are not compared; playingIndex is
        // left unchanged and revalidated later.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_local_music_track, parent, false)
        val holder = TrackViewHolder(view)
        view.setOnClickListener(ClickDispatcher(holder, 4, this))
        view.setOnLongClickListener(ItemLongClickListener(holder, this))
        return holder
    }

    /**
     * Returns the first matching position found by a linear scan, or -1 for an empty or unknown
     * key.
     */
    fun indexOfTrack(key: String): Int {
        if (key.isEmpty()) return -1
        for (i in tracks.indices) {
            if (isPlaying(tracks[i], key)) return i
        }
        return -1
    }

    fun currentPlayingIndex(): Int {
        val count = tracks.size
        if (playingIndex < 0 || playingIndex >= count ||
            !isPlaying(tracks[playingIndex], playingKey)
        ) {
            playingIndex = indexOfTrack(playingKey)
        }
        return playingIndex
    }

    fun setPlayingKey(key: String) {
        if (playingKey == key) return
        val oldKey = playingKey
        val count = tracks.size
        // The old row comes from the cache when it still matches the old key; otherwise it is
        // found by a scan.
        val oldIndex = when {
            playingIndex >= 0 && playingIndex < count &&
                isPlaying(tracks[playingIndex], oldKey) -> playingIndex
            oldKey.isEmpty() -> -1
            else -> indexOfTrack(oldKey)
        }
        val newIndex = indexOfTrack(key)
        playingKey = key
        playingIndex = newIndex
        // Only the affected rows are redrawn: moving from row 3 to row 7 notifies rows 3 and 7.
        // When neither key is found in the list but the new key is not empty, the whole list is
        // refreshed instead.
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
        if (newIndex >= 0 && newIndex != oldIndex) notifyItemChanged(newIndex)
        if (oldIndex < 0 && newIndex < 0 && key.isNotEmpty()) notifyDataSetChanged()
    }

    companion object {
        @JvmField
        val PLAYING_COLOR = Color.parseColor("#FFE8C48A")
        @JvmField
        val UNSET_COLOR = -1
        @JvmField
        val DIM_COLOR = Color.parseColor("#B3FFFFFF")

        @JvmStatic
        fun isPlaying(track: LocalMusicTrack, key: String): Boolean {
            return key.isNotEmpty() && TrackKeys.matches(track, key)
        }
    }
}
