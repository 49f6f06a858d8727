/*
 * Finds lyric text for a track by first looking beside known files and then scanning lyric
 * folders. findLyricFile calls findInMediaStore, which tries a lyric next to lrcPath, then one
 * next to the media file, then one next to the newest MediaStore row matching the title. If none
 * is found, findLyricFile builds normalized candidate names and walks each lyric folder with
 * findLrcInDir, which matches .lrc base names against that set. Every found file goes through
 * readLyricText, which bounds the size and picks a charset. Interrupt checks let a worker thread
 * stop the search early.
 */
package app.lyrics

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.launcher.ui.DialogHelper
import java.io.File
import java.nio.charset.Charset

private val audioSuffixRegex = Regex("\\.(mp3|flac|wav|m4a|aac|ogg|wma|ape|lrc)$", RegexOption.IGNORE_CASE)
private val trackPrefixRegex = Regex("^\\d{1,3}[\\.\\-_\\s]+")

// 先查找曲目旁的同名歌词，找不到再按候选名扫描歌词目录。
fun findLyricFile(
    context: Context,
    mediaPath: String?,
    title: String,
    artist: String,
    rawName: String,
    lrcPath: String?
): String? {
    // 优先使用曲目旁的同名歌词，避免目录扫描和标题猜测。
    val mediaLyric = findInMediaStore(context, mediaPath, title, artist, rawName, lrcPath)
    if (mediaLyric != null) return mediaLyric
    // Candidate name set
    val nameSet = LinkedHashSet<String>()
    // The set drops names that normalize alike, e.g. "01. Song" and "song.mp3" both become "song";
    // only membership matters to findLrcInDir.
    addCandidate(nameSet, title)
    addCandidate(nameSet, rawName)
    if (artist.isNotBlank() && title.isNotBlank()) {
        addCandidate(nameSet, "$artist - $title")
        addCandidate(nameSet, "$title - $artist")
        addCandidate(nameSet, "${artist}_$title")
    }
    if (mediaPath != null) {
        val f = toLocalFile(mediaPath)
        // For "/music/03_Track.flac" the base name "03_Track" normalizes to "track".
        if (f != null) addCandidate(nameSet, f.nameWithoutExtension)
    }
    // Reached when every input is blank after normalization, so no file name could match.
    if (nameSet.isEmpty()) return null

    // Lyric directories to scan, in order: the fixed folder first, then the folders on each flagged storage root.
    val dirs = ArrayList<File>(8)
    // This folder is always listed first, and a missing folder is simply skipped by findLrcInDir.
    dirs += File("/storage/emulated/0/QGZM/Lyrics")
    for (root in DialogHelper.getStorageRoots(context)) {
        // Only roots whose removable flag is set add their three folder names.
        if (!root.removable) continue
        val d = root.dir
        dirs += File(d, "Lyrics")
        dirs += File(d, "lyrics")
        dirs += File(d, "歌词")
    }

    // 路径按不区分大小写去重。
    for (dir in dirs.distinctBy { it.absolutePath.lowercase() }) {
        if (Thread.currentThread().isInterrupted) return null
        // Each folder starts at depth 0 with a fresh counter, so the 400-entry budget applies per
        // listed folder.
        val lyric = findLrcInDir(dir, nameSet, 0, intArrayOf(0))
        if (lyric != null) return lyric
    }
    return null
}

// 查找与曲目同名的歌词文件，必要时通过媒体库按标题定位曲目。
fun findInMediaStore(
    context: Context,
    mediaPath: String?,
    title: String,
    artist: String,
    rawName: String,
    lrcPath: String?
): String? {
    // 先检查显式给出的路径旁是否有同名歌词。
    val trackDir = lrcPath?.trim()?.takeIf { trackPathDir ->
        trackPathDir.isNotEmpty()
    }
    // lrcPath is treated as a file path, and findSiblingLyric returns null unless it names an
    // existing file.
    if (trackDir != null) {
        val trackParent = File(trackDir)
        val sibling = trackParent.findSiblingLyric()
        if (sibling != null) return sibling
    }
    // Only plain paths and file URIs resolve here; content URIs give null.
    val mediaFile = toLocalFile(mediaPath)

    val siblingLyric = mediaFile?.findSiblingLyric()
    if (siblingLyric != null) return siblingLyric

    val matchTitle = title.trim()
    if (matchTitle.isBlank()) return null
    // 兜底查询媒体库，支持带后缀或自定义命名的歌词匹配。
    val audioRowFile = runCatching {
        val resolver = context.contentResolver
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val selection: String
        val selectionArgs: Array<String>
        val artistGuard = artist.trim()
        // A non-blank artist adds an exact artist match. For title "Song", a blank rawName and
        // artist "A", the arguments are "Song", "Song%", "Song%", "A".
        if (artistGuard.isNotEmpty()) {
            selection =
                "(title=? OR _display_name LIKE ? OR _display_name LIKE ?) AND artist=?"
            selectionArgs = arrayOf(
                matchTitle,
                "$matchTitle%",
                "${rawName.trim()
                    .ifBlank { matchTitle }}%",
                artistGuard
            )
        } else {
            selection = "title=? OR _display_name LIKE ? OR _display_name LIKE ?"
            selectionArgs =
                arrayOf(
                    matchTitle, "$matchTitle%", "${rawName.trim()
                        .ifBlank { matchTitle }}%"
                )
        }
        // Rows are ordered by descending _id, so the newest matching row is used. A null cursor,
        // an empty result, a missing path or a thrown query error all end with null.
        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            "_id DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.trim()?.let(::File)?.takeIf { it.isFile }
            } else {
                null
            }
        }
    }.getOrNull()
    return audioRowFile?.findSiblingLyric()
}

private fun addCandidate(nameSet: LinkedHashSet<String>, raw: String) {
    val normalizeTitle = normalizeTitle(raw)
    // Names that normalize to an empty string are never added.
    if (normalizeTitle.isEmpty()) return
    nameSet += normalizeTitle
}

// 递归扫描目录（最多三层、共 400 项），查找归一化文件名在候选集合中的 .lrc。
private fun findLrcInDir(
    dir: File, nameSet: Set<String>, depth: Int, scanned: IntArray
): String? {
    // Depths 0, 1 and 2 are searched, so at most three folder levels.
    if (depth > 2 || !dir.isDirectory) return null
    val children = dir.listFiles() ?: return null
    for (child in children) {
        if (Thread.currentThread().isInterrupted) return null
        // The post-increment counts files and folders alike, and the counter is shared with nested
        // calls. Once it reaches 400, each remaining level returns null.
        if (scanned[0]++ >= 400) return null
        if (child.isDirectory) {
            // A hit in a subfolder returns at once, before later entries of this folder.
            findLrcInDir(child, nameSet, depth + 1, scanned)?.let { return it }
            continue
        }
        if (!child.name.endsWith(".lrc", ignoreCase = true)) continue
        val normalizeTitle = normalizeTitle(child.nameWithoutExtension)
        if (normalizeTitle.isEmpty() || normalizeTitle !in nameSet) continue
        // An unreadable, empty or oversized match does not stop the scan.
        readLyricText(child)?.let { return it }
    }
    return null
}

// 把普通路径或 file:// URI 转为存在的本地文件。
private fun toLocalFile(path: String?): File? {
    if (path == null || path.isBlank()) return null
    val uri = runCatching { Uri.parse(path) }.getOrNull()
    if (uri == null) return File(path).takeIf { it.isFile }
    // With no scheme, as in "/sdcard/a%20b.mp3", the path is decoded to "/sdcard/a b.mp3". Other
    // schemes give null.
    if (uri.scheme.isNullOrEmpty() || uri.scheme == "file") {
        // 没有可用的路径部分时沿用原字符串。
        val candidatePath =
            uri.path?.takeUnless { it.isBlank() } ?: path
        val decodedPath =
            runCatching { Uri.decode(candidatePath) }.getOrDefault(candidatePath)
        return File(decodedPath).takeIf { it.isFile }
    }
    return null
}

// 将任意命名规则归一化为便于匹配的歌词查询词。
private fun normalizeTitle(raw: String): String {
    // "【Live】Song (Remix).flac" becomes "live song remix". The suffix is removed first, then the
    // bracket characters turn into spaces, and the spaces are collapsed.
    val normalized = raw.trim().lowercase()
        .replace(audioSuffixRegex, "")
        .replace(trackPrefixRegex, "")
        .replace(Regex("[\\\\/:*?\"<>|\\[\\]()（）【】]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    return normalized
}

private fun File.findSiblingLyric(): String? {
    if (!isFile) return null
    val base = nameWithoutExtension
    if (base.isBlank()) return null
    val parent = parentFile ?: return null
    // For /m/a.flac, /m/a.spl is tried before /m/a.lrc.
    for (ext in listOf("spl", "lrc")) {
        readLyricText(File(parent, "$base.$ext"))?.let { return it }
    }
    return null
}

private fun readLyricText(file: File): String? {
    // Files that are empty, unreadable or larger than 512 KiB are skipped without being read.
    if (!file.isFile || !file.canRead() || file.length() <= 0L || file.length() > 512L * 1024L) return null
    val content = runCatching { file.readBytes() }.getOrNull() ?: return null
    if (content.isEmpty()) return null

    val decoded = when {
        // UTF-8 BOM.
        content.size >= 3 && content[0] == 0xEF.toByte() && content[1] == 0xBB.toByte() && content[2] == 0xBF.toByte() ->
            String(content, 3, content.size - 3, Charsets.UTF_8)
        // UTF-16 LE BOM.
        content.size >= 2 && content[0] == 0xFF.toByte() && content[1] == 0xFE.toByte() ->
            String(content, 2, content.size - 2, Charsets.UTF_16LE)
        // UTF-16 BE BOM.
        content.size >= 2 && content[0] == 0xFE.toByte() && content[1] == 0xFF.toByte() ->
            String(content, 2, content.size - 2, Charsets.UTF_16BE)
        else -> {
            val utf8 = content.toString(Charsets.UTF_8)
            // A replacement character in the UTF-8 result is taken as a sign of invalid UTF-8.
            if (utf8.contains('\uFFFD')) {
                // UTF-8 decode failed; fall back to GB18030/GBK for local lrc.
                val gb = runCatching { Charset.forName("GB18030") }
                    .getOrElse { runCatching { Charset.forName("GBK") }.getOrNull() }
                // GB18030 is preferred, and GBK is used if GB18030 is unavailable. If neither
                // exists, the UTF-8 text is kept with its replacement characters.
                if (gb != null) content.toString(gb) else utf8
            } else {
                utf8
            }
        }
    }
    // Text that is only whitespace is treated as no lyric.
    return decoded.trim().takeIf { it.isNotEmpty() }
}
