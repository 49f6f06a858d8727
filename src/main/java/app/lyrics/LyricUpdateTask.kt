/*
 * Hides the hint in mode 0; in any other mode it reads the window's width, lines, start index and
 * visible count. It rebuilds, restyles and re-centers the lyric lines only when one of these
 * changed or needsRebuild asks for it.
 */
package app.lyrics

/** Runnable of the lyric window. [mode] selects behavior:
 *  -> 0: hide the hint
 *  -> else: refresh the lyric lines when the width, the visible count or the current line requires it */
internal class LyricUpdateTask(
    private val mode: Int,
    private val lyricWindow: LyricOverlay
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> { lyricWindow.hideHint() }
            else -> {
        if (lyricWindow.compactMode) return

        val width = lyricWindow.getWindowWidth()
        // A width of zero or less counts as unmeasured, so it neither resizes the window nor
        // overwrites cachedWidth.
        val widthChanged = width > 0 && width != lyricWindow.cachedWidth
        if (widthChanged) {
            lyricWindow.updateWindowSize(null)
            lyricWindow.cachedWidth = width
        }

        val currentLines = lyricWindow.lines
        if (currentLines.isNullOrEmpty()) return
        val start = lyricWindow.startIndex
        val safeIndex = when {
            start in currentLines.indices -> start
            lyricWindow.currentIndex in currentLines.indices -> lyricWindow.currentIndex
            else -> return
        }
        val visible = lyricWindow.computeVisibleCount()
        val countChanged = visible != lyricWindow.visibleCount
        // When nothing changed, the lines are kept and only a re-centering pass is requested.
        if (!countChanged && !widthChanged && !lyricWindow.needsRebuild(safeIndex, currentLines.size)) {
            lyricWindow.requestPreDraw(false)
            return
        }

        lyricWindow.visibleCount = visible
        lyricWindow.rebuildLines(currentLines, safeIndex)
        lyricWindow.updateCountContainer()
        // While the count row shows, -1 is passed in place of the line index.
        lyricWindow.updateLineStates(currentLines, if (lyricWindow.countVisible) -1 else safeIndex, lyricWindow.playbackTimeMs)
        lyricWindow.requestPreDraw(false)
        lyricWindow.updateHighlight(
            LyricProgress(lyricWindow.focusIndex, lyricWindow.sentenceIndex,
                lyricWindow.lineStartMs, lyricWindow.lineEndMs, lyricWindow.countVisible),
            lyricWindow.playbackTimeMs)
        // Only a width or count change posts a further pass; a rebuild asked for by needsRebuild
        // alone does not.
        if (widthChanged || countChanged) {
            lyricWindow.postUpdateInView()
        }
            }
        }
    }
}
