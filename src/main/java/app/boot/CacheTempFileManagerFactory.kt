package app.boot

import fi.iki.elonen.NanoHTTPD
import java.io.File

/**
 * Keeps the upload servers' temporary request bodies in a folder of the app cache ([kind] 0 the
 * file-receive server, 1 the wallpaper server), so a large upload never lands in /data/local/tmp.
 * The files of one request are deleted when NanoHTTPD clears its manager after the request.
 */
class CacheTempFileManagerFactory(val cacheDir: File, val kind: Int) : NanoHTTPD.TempFileManagerFactory {

    override fun create(): NanoHTTPD.TempFileManager {
        val dir = File(cacheDir, if (kind == 1) "wallpaper_upload_tmp" else "file_receive_tmp")
        return object : NanoHTTPD.TempFileManager {
            private val files = ArrayList<NanoHTTPD.TempFile>()

            override fun clear() {
                for (file in files) runCatching { file.delete() }
                files.clear()
            }

            override fun createTempFile(filenameHint: String?): NanoHTTPD.TempFile {
                if (!dir.isDirectory) dir.mkdirs()
                return NanoHTTPD.DefaultTempFile(dir).also { files.add(it) }
            }
        }
    }
}
