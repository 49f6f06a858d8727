package com.fenvevia.qiangu.launcher

import app.boot.UploadHttpServer
import app.boot.setFileReceiveRunning
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the LAN file-receive server ([UploadHttpServer], port 8766) while the receive switch is
 * on; the state is broadcast as FILE_RECEIVE_STATE, a failed start as FILE_RECEIVE_START_FAILED.
 */
class FileReceiveUploadService : LanUploadService() {

    override val tag = "FileReceiveUpload"
    override val channelId = "file_receive"
    override val port: Int = configuredPort()
    override val actionState = ACTION_STATE
    override val actionStartFailed = ACTION_START_FAILED
    override val actionRefreshLanguage = ACTION_REFRESH_LANGUAGE
    override val errorExtra = "file_receive_error"
    override val tokenKey = "file_receive_session_token"
    override val titleRes = R.string.file_receive_upload_title
    override val runningTextRes = R.string.file_receive_running

    override fun createServer(token: String): NanoHTTPD = UploadHttpServer(token, this)

    override fun onSessionStarted() {
        sessionCounter.incrementAndGet()
        setFileReceiveRunning(true)
    }

    override fun onServerStopped(destroyed: Boolean) {
        setFileReceiveRunning(false)
    }

    companion object {
        const val ACTION_STATE = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_STATE"
        const val ACTION_START_FAILED = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_START_FAILED"
        const val ACTION_REFRESH_LANGUAGE = "com.fenvevia.qiangu.launcher.FILE_RECEIVE_REFRESH_LANGUAGE"

        /** System property that moves the server off its port 8766 (a run on another machine). */
        const val PORT_PROPERTY = "qiangu.file_receive.port"

        /** The port the server is started on, which the panels show. */
        @JvmStatic fun configuredPort(): Int = Integer.getInteger(PORT_PROPERTY, 8766)

        /** Sessions started since the last stop; stopFileReceive resets it with the token. */
        @JvmField val sessionCounter = AtomicInteger(0)

        /** Uploads being received right now. */
        @JvmField val activeUploads = AtomicInteger(0)
    }
}
