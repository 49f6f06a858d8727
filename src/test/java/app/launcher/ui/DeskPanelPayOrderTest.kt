/*
 * Creates a pay order through the desk panel against a LicenseServer running in the same process,
 * then checks the QR prompt. Asking for the payment result of an unpaid order must keep the prompt
 * open and the app locked. The URL property is set before the activity is built and cleared after
 * each test, when the server stops.
 */
package app.launcher.ui

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.apps.LicenseManager
import app.apps.PayPackage
import app.apps.awaitMain
import app.apps.giveDeviceAnId
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.LicenseServer

@RunWith(RobolectricTestRunner::class)
class DeskPanelPayOrderTest {
    private val server = LicenseServer().apply { start() }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY)
    }

    @Test
    fun payOrderShowsItsQrCodeAndThePaymentAnswersUnpaid() {
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, server.url())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        giveDeviceAnId(activity)
        val panel = activity.deskPanel
        panel.createPayOrder(View(activity), PayPackage("month", "Month", 30, "9.90", 10), 1)
        // Waits until the order number is stored and the panel is not cancelled; the prompt dialog
        // is read only after that.
        assertTrue(awaitMain { panel.payOrderNo != null && !panel.cancelled })
        assertEquals("standin-1", panel.payOrderNo)
        val dialog = PopupController.currentPromptDialog!!
        // The prompt's content is read by child position: the QR image first, then the status
        // text.
        val content = dialog.binder!!.contentView as ViewGroup
        val qr = content.getChildAt(0) as ImageView
        val status = content.getChildAt(1) as TextView
        // The QR bitmap can arrive later than the order number, so it gets its own wait.
        assertTrue(awaitMain { (qr.drawable as? BitmapDrawable)?.bitmap != null })

        // The positive button asks for the payment state. For an unpaid order the status shows
        // order_not_paid, and the dialog and order number both stay.
        dialog.binder!!.positiveButton.performClick()
        assertTrue(awaitMain { status.text.toString() == activity.getString(R.string.order_not_paid) })
        assertTrue(dialog.isOpen())
        assertEquals("standin-1", panel.payOrderNo)
        assertFalse(LicenseManager.isAppUnlocked(activity))
    }
}
