package com.fenvevia.qiangu.launcher

import app.boot.UploadHttpServer2
import app.boot.setWallpaperLanRunning
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the LAN wallpaper-upload server ([UploadHttpServer2], port 8765) while the wallpaper
 * upload switch is on; the state is broadcast as WALLPAPER_LAN_STATE, a failed start as
 * WALLPAPER_LAN_START_FAILED.
 */
class WallpaperUploadService : LanUploadService() {

    override val tag = "WallpaperUpload"
    override val channelId = "wallpaper_lan"
    override val port: Int = configuredPort()
    override val actionState = ACTION_STATE
    override val actionStartFailed = ACTION_START_FAILED
    override val actionRefreshLanguage = ACTION_REFRESH_LANGUAGE
    override val errorExtra = "wallpaper_lan_error"
    override val tokenKey = "wallpaper_lan_session_token"
    override val titleRes = R.string.wallpaper_upload_from_phone
    override val runningTextRes = R.string.wallpaper_upload_from_phone

    override fun createServer(token: String): NanoHTTPD = UploadHttpServer2(token, this)

    override fun onSessionStarted() {
        state.incrementAndGet()
        enabled = true
        setWallpaperLanRunning(true)
    }

    override fun onServerStopped(destroyed: Boolean) {
        if (destroyed) enabled = false
        setWallpaperLanRunning(false)
    }

    companion object {
        const val ACTION_STATE = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_STATE"
        const val ACTION_START_FAILED = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_START_FAILED"
        const val ACTION_REFRESH_LANGUAGE = "com.fenvevia.qiangu.launcher.WALLPAPER_LAN_REFRESH_LANGUAGE"

        /** System property that moves the server off its port 8765 (a run on another machine). */
        const val PORT_PROPERTY = "qiangu.wallpaper_upload.port"

        /** The port the server is started on, which the panels show. */
        @JvmStatic fun configuredPort(): Int = Integer.getInteger(PORT_PROPERTY, 8765)

        /** Sessions started in this process. */
        @JvmField val state = AtomicInteger(0)

        /** True while the upload server is running. */
        @Volatile @JvmField var enabled = false
    }
}
