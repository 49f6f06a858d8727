/*
 * Drives the activation dialog's positive button against a LicenseServer running in the same
 * process and checks that a refused code leaves the app locked. The steps go in a fixed order: the
 * URL property is set, then the activity is built, then the listener is clicked. The property is
 * cleared after each test.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.apps.LicenseManager
import app.apps.awaitMain
import app.apps.giveDeviceAnId
import app.apps.goOnline
import app.apps.lastToastText
import com.fenvevia.qiangu.launcher.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.LicenseServer
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class AppActivateDialogListenerTest {
    /**
     * Started in the field initializer, so each test instance has its own running server before
     * the test body runs.
     */
    private val server = LicenseServer().apply { start() }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property keeps later tests in the same JVM from reaching this test's
        // stopped server.
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY)
    }

    @Test
    fun activationCodeIsRefusedAndTheAppStaysLocked() {
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, server.url())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        giveDeviceAnId(activity)
        goOnline(activity)
        val submitting = AtomicBoolean(false)
        val input = EditText(activity).apply { setText(" ABCD-1234 ") }
        var dismissed = false
        // A minimal DialogInterface that only records dismiss, so the test can see that a refusal
        // keeps the dialog open.
        val dialog = object : DialogInterface {
            override fun cancel() = Unit
            override fun dismiss() { dismissed = true }
        }
        AppActivateDialogListener(input, activity.deskPanel, submitting, View(activity), 0)
            .onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        // onClick sets the flag before the request finishes, and awaitMain waits until it is
        // cleared again.
        assertTrue(submitting.get())
        assertTrue(awaitMain { !submitting.get() })
        assertEquals("refused", lastToastText())
        assertFalse(dismissed)
        assertFalse(LicenseManager.isActivated(activity))
        assertFalse(LicenseManager.isAppUnlocked(activity))
    }
}
