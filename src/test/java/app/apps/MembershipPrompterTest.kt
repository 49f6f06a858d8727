/*
 * Robolectric tests of the membership prompts on a fully set-up MainActivity. One checks that a
 * locked feature shows the member status and never runs. Another checks that the trial request is
 * refused on an unactivated device. A third follows the member-page path through the notice to the
 * Donate page of SettingsPanelActivity, then opens it again from the status dialog's Manage
 * button.
 */
package app.apps

import app.launcher.ui.HubType
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.SettingsPanelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MembershipPrompterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun lockedFeatureShowsTheMemberStatusAndDoesNotRun() {
        var ran = false
        // The check returns false and does not run the block.
        assertFalse(LicenseManager.runWithLicenseCheck(activity) { ran = true })
        // A single 20 ms idle step lets the posted dialog open.
        awaitMain { true }
        val dialog = PopupController.currentPromptDialog!!
        assertTrue(dialog.isOpen())
        assertEquals(activity.getString(R.string.membership_title), dialog.titleView.text.toString())
        assertEquals(activity.getString(R.string.membership_activation_message), LicenseManager.getStatusMessage(activity))
        assertFalse(ran)
    }

    @Test
    fun trialRequestOnAnUnactivatedDeviceIsRefusedAndTheFeatureStaysLocked() {
        var ran = false
        // Option 2 is the trial request, per the test name.
        DefaultOptions(activity, { ran = true }, 2).onClick(null, 0)
        // Each thread named MemberTrialManual gets up to 5 s to finish, so the trial attempt is
        // over before the asserts run.
        Thread.getAllStackTraces().keys.filter { it.name == "MemberTrialManual" }.forEach { it.join(5_000) }
        awaitMain { true }
        assertFalse(ran)
        assertFalse(LicenseManager.isAppUnlocked(activity))
        // The trial is not marked expired either, so it never started.
        assertFalse(MembershipStore.isTrialExpired(activity))
    }

    /** The hub was asked to open on its Donate page, and no prompt stands over it. */
    private fun assertDonatePageOpens() {
        awaitMain { true }
        // nextStartedActivity takes the intent off the shadow's queue, so the second call checks
        // the second start.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsPanelActivity::class.java.name, started.component!!.className)
        assertEquals(HubType.Donate.name, started.getStringExtra(SettingsPanelActivity.EXTRA_SETTINGS_NAV))
        assertEquals(HubType.Donate, activity.deskPanel().currentPage)
        // The prompt is either gone or closed.
        assertFalse(PopupController.currentPromptDialog?.isOpen() == true)
    }

    @Test
    fun openMemberPageAsksForTheNoticeThenOpensTheDonatePageAsManageDoes() {
        // "Open member page" of the member status dialog.
        DefaultOptions(activity, {}, 6).onClick(null, 0)
        awaitMain { true }
        val notice = PopupController.currentPromptDialog!!
        assertEquals(activity.getString(R.string.membership_notice_title), notice.titleView.text.toString())
        // Accepting the notice leads on to the Donate page.
        notice.binder!!.positiveButton.performClick()
        assertDonatePageOpens()

        // With the notice accepted, Manage on the member status goes to the same page, not back to
        // the prompt.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The status dialog is opened directly, after the looper has run 1 s.
        MembershipPrompter.showMemberStatusDialog(activity, {})
        val status = PopupController.currentPromptDialog!!
        // Once the notice is accepted, the positive button reads Manage.
        assertEquals(activity.getString(R.string.membership_manage), status.binder!!.positiveButton.text.toString())
        status.binder!!.positiveButton.performClick()
        assertDonatePageOpens()
        // Opening the Donate page does not unlock the app.
        assertFalse(LicenseManager.isAppUnlocked(activity))
    }
}
