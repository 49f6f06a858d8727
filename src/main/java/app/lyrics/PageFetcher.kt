package app.lyrics

import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP GET of a web page as text; null on any failure or a non-2xx status. */
object PageFetcher {
    fun fetch(url: String, referer: String?, accept: String): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) DeskLauncher")
            setRequestProperty("Accept", accept)
            if (referer != null) setRequestProperty("Referer", referer)
        }
        try {
            if (conn.responseCode !in 200..299) return@runCatching null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
