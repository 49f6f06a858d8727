/*
 * Checks that once DeskMediaControllerService is connected as a notification listener,
 * MediaControlGate.findSessionController returns the controller registered for the vehicle
 * player's package. The controller is added to the MediaSessionManager shadow with its package
 * name set, and must come back as the same instance, compared by identity.
 */
package com.fenvevia.qiangu.launcher

import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import app.music.MediaControlGate
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeskMediaControllerServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun boundListenerLetsTheDesktopSeeTheVehiclePlayer() {
        val service = Robolectric.buildService(DeskMediaControllerService::class.java).create().get()
        // The system binds the enabled listener.
        service.onListenerConnected()
        assertTrue(DeskMediaControllerService.connected)

        // The vehicle player publishes its media session.
        val controller = MediaController(app, MediaSession(app, "vehicle").sessionToken)
        shadowOf(controller).setPackageName("com.fenvevia.mediacenter")
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)

        assertSame(controller, MediaControlGate.findSessionController(app))
    }
}
