/*
 * Runs the hub's Donate page against a local LicenseServer and checks that activation, trial,
 * purchase and status checks all end with the app still locked. openDonate points LicenseManager
 * at the server through a system property, opens the hub, gives the device an id and brings it
 * online. It then opens the Donate entry and returns that page's frame. Each test taps a page
 * button, answers the prompt reachable through PopupController.currentPromptDialog, and uses
 * awaitMain to wait for a toast, a status text or a flag.
 */
package app.launcher.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.apps.DeviceIdentity
import app.apps.LicenseManager
import app.apps.awaitMain
import app.apps.giveDeviceAnId
import app.apps.goOnline
import app.apps.lastToastText
import app.boot.LauncherPrefs
import app.launcher.nav.NavBarActionGate
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LicenseServer

@RunWith(RobolectricTestRunner::class)
class HubMembershipDialogsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * stopServer shuts down afterwards.
     */
    private val server = LicenseServer().apply { start() }

    @Before
    fun freshThrottle() = NavBarActionGate.lastActionTimes.fill(0L)

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property keeps this test's server URL from reaching later tests in the same
        // JVM.
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY)
    }

    /** The desktop opens the hub, online with the licence stand-in, and the hub's Donate entry its page. */
    private fun openDonate(): Pair<MainActivity, View> {
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, server.url())
        val (main, hub) = HubIdle.open()
        giveDeviceAnId(main)
        goOnline(main)
        hub.findViewById<View>(R.id.hub_entry_donate).performClick()
        HubIdle.drain()
        // The settings page frame is returned instead of the hub root, so later lookups find the
        // page's member buttons.
        return main to hub.findViewById(R.id.settings_page_frame)
    }

    private fun dialog() = PopupController.currentPromptDialog!!.binder!!

    @Test
    fun anActivationCodeIsRefusedAndAnEmptyOneIsNotSent() {
        val (main, page) = openDonate()
        page.findViewById<View>(R.id.member_activate).performClick()
        val codeDialog = PopupController.currentPromptDialog!!
        dialog().positiveButton.performClick()
        assertTrue(awaitMain { lastToastText() == main.getString(R.string.nav_hub_apps_activate_code_empty) })
        // The empty code only raises a toast, and activationSubmitting is false, so no submission
        // is in flight.
        assertFalse(main.deskPanel.activationSubmitting.get())
        (dialog().contentView as EditText).setText("ABCD-1234")
        dialog().positiveButton.performClick()
        // Waiting on the flag to clear ensures the refusal has been handled before its toast is
        // checked and before the dialog is checked to still be open.
        assertTrue(awaitMain { !main.deskPanel.activationSubmitting.get() })
        assertEquals("refused", lastToastText())
        assertTrue(codeDialog.isOpen())
        assertFalse(LicenseManager.isAppUnlocked(main))
    }

    @Test
    fun aTrialOnAnUnactivatedUnitIsRefused() {
        val (main, page) = openDonate()
        page.findViewById<View>(R.id.member_trial).performClick()
        assertTrue(awaitMain { lastToastText() == main.getString(R.string.membership_not_activated) })
        assertFalse(LicenseManager.isAppUnlocked(main))
    }

    @Test
    fun aChosenPayPackageShowsItsQrAndTheOrderStaysUnpaid() {
        val (main, page) = openDonate()
        // The server offers scan pay on this unit.
        LauncherPrefs.get(main).edit().putBoolean(DeviceIdentity.payEnabledKey(), true).commit()
        page.findViewById<View>(R.id.member_buy).performClick()
        assertTrue(awaitMain { PopupController.currentPromptDialog?.binder?.contentView?.findViewById<View>(R.id.pay_days_balance) != null })
        dialog().positiveButton.performClick()
        // The pay-type chooser: the first type makes the order.
        dialog().contentView!!.findViewById<ViewGroup>(R.id.actions_layout).getChildAt(0).performClick()
        assertTrue(awaitMain { main.deskPanel.payOrderNo != null && PopupController.currentPromptDialog?.isOpen() == true })
        val qr = PopupController.currentPromptDialog!!
        dialog().positiveButton.performClick()
        // The QR dialog's status line is the second child of its content view. The positive click
        // above is expected to set it to order_not_paid.
        val status = (qr.binder!!.contentView as ViewGroup).getChildAt(1) as TextView
        assertTrue(awaitMain { status.text.toString() == main.getString(R.string.order_not_paid) })
        assertFalse(LicenseManager.isAppUnlocked(main))
    }

    @Test
    fun theStatusShowsAndItsChecksAskTheServerWhichRefuses() {
        val (main, page) = openDonate()
        assertTrue(awaitMain { page.findViewById<TextView>(R.id.tv_status).text.toString() == main.getString(R.string.off) })
        page.findViewById<View>(R.id.member_refresh).performClick()
        assertTrue(awaitMain { lastToastText() == main.getString(R.string.membership_check_failed) })
        page.findViewById<View>(R.id.member_sync).performClick()
        // Sync asks for confirmation first. Its positive button starts the check, and the
        // unchanged toast shows the server's answer left the state as it was.
        dialog().positiveButton.performClick()
        assertTrue(awaitMain { lastToastText() == main.getString(R.string.stage_online_check_unchanged) })
        assertFalse(LicenseManager.isAppUnlocked(main))
    }
}
