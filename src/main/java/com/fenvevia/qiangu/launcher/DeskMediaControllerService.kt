package com.fenvevia.qiangu.launcher

import android.service.notification.NotificationListenerService

/**
 * Notification-listener component of the desktop's media card. While the user has enabled it,
 * MediaSessionManager.getActiveSessions hands this component's owner the active media sessions,
 * which the music card and its cover loader read.
 */
class DeskMediaControllerService : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
    }

    override fun onListenerDisconnected() {
        connected = false
        super.onListenerDisconnected()
    }

    companion object {
        /** True while the system has this listener bound. */
        @Volatile @JvmField var connected = false
    }
}
