package app.apps

import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipPrompterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun lockedFeatureShowsTheMemberStatusAndDoesNotRun() {
        var ran = false
        assertFalse(LicenseManager.runWithLicenseCheck(activity) { ran = true })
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
        DefaultOptions(activity, { ran = true }, 2).onClick(null, 0)
        Thread.getAllStackTraces().keys.filter { it.name == "MemberTrialManual" }.forEach { it.join(5_000) }
        awaitMain { true }
        assertFalse(ran)
        assertFalse(LicenseManager.isAppUnlocked(activity))
        assertFalse(MembershipStore.isTrialExpired(activity))
    }

    @Test
    fun openMemberPageAsksForTheNoticeThenShowsTheMembershipToManage() {
        // "Open member page" of the member status dialog.
        DefaultOptions(activity, {}, 6).onClick(null, 0)
        awaitMain { true }
        val notice = PopupController.currentPromptDialog!!
        assertEquals(activity.getString(R.string.membership_notice_title), notice.titleView.text.toString())

        notice.binder!!.positiveButton.performClick()
        awaitMain { true }
        // Accepted: the locked app's membership status follows, offering to manage it.
        val status = PopupController.currentPromptDialog!!
        assertTrue(status.isOpen())
        assertEquals(activity.getString(R.string.membership_title), status.titleView.text.toString())
        assertEquals(activity.getString(R.string.membership_manage), status.binder!!.positiveButton.text.toString())
        assertFalse(LicenseManager.isAppUnlocked(activity))
    }
}
