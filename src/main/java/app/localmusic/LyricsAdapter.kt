/*
 * Binds lyric lines to RecyclerView rows. The row at selectedIndex is drawn larger, bold and
 * white, and every other row is dimmed. updateLines swaps in a new list and clears the selection.
 */
package app.localmusic

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.lyrics.LyricLine
import com.fenvevia.qiangu.launcher.R

class LyricsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This must be assigned, e.g. through updateLines, before any count or bind call, or the
     * lateinit access throws.
     */
    lateinit var lines: List<LyricLine>
    var selectedIndex = 0
    override fun getItemCount() = lines.size
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = viewHolder as LineViewHolder
        val line = lines.getOrNull(i) ?: return
        val tv = holder.titleView
        // A recycled row may still carry a running animation or changed alpha and scale from
        // earlier use, so these are reset before binding.
        tv.animate().cancel()
        tv.setAlpha(1f)
        tv.setScaleX(1f)
        tv.setScaleY(1f)
        tv.setText(if (line.text.isBlank()) " " else line.text)
        val active = i == selectedIndex
        val res = tv.getResources()
        // Unit 0 means pixels, which matches the pixel value that getDimension returns.
        tv.setTextSize(0, res.getDimension(if (active) R.dimen.local_music_lyrics_active_text_size else R.dimen.local_music_lyrics_line_text_size))
        tv.setTypeface(Typeface.create(tv.getTypeface(), if (active) Typeface.BOLD else Typeface.NORMAL))
        tv.setTextColor(if (active) Color.WHITE else dimmedColor)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lyric_line_item, parent, false)
        return LineViewHolder(view)
    }
    fun updateLines(lines: List<LyricLine>) {
        this.lines = lines
        // NO_POSITION (-1) matches no row, so all lines draw dimmed until a caller sets
        // selectedIndex.
        selectedIndex = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }
    companion object {
        val dimmedColor: Int = Color.argb(0x99, 200, 200, 200)
    }
}
