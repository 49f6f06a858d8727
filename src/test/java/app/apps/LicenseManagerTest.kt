/*
 * Robolectric tests of the licence checks. They cover expiry parsing, membership validity judged
 * by the server clock, refused, expired and copied activation data, and order requests when no
 * licence server answers.
 */
package app.apps

import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The server clock that updateServerTime sets is reset after each test so it does not shift
     * validity in the next one.
     */
    @After
    fun forgetServerClock() {
        LicenseManager.serverClockBase = 0L
        LicenseManager.serverClockElapsedAt = 0L
    }

    @Test
    fun expiryFormatsAndTheServerClockDecideValidity() {
        // Ten digits are read as seconds and multiplied by 1000; thirteen digits are kept as
        // milliseconds.
        assertEquals(1_700_000_000_000L, LicenseManager.parseExpiryMillis("1700000000"))
        assertEquals(1_700_000_000_123L, LicenseManager.parseExpiryMillis("1700000000123"))
        assertEquals(1_704_038_400_000L, LicenseManager.parseExpiryMillis("2024-01-01"))
        // The date-only form comes out 28,800,000 ms earlier than the same midnight written with
        // Z.
        assertEquals(1_704_067_200_000L, LicenseManager.parseExpiryMillis("2024-01-01T00:00:00Z"))
        assertNull(LicenseManager.parseExpiryMillis("soon"))
        // Unparseable text, the literal "null" included, gives null.
        assertNull(LicenseManager.parseExpiryMillis("null"))

        // An expiry five days ahead of the device clock, in seconds.
        val inFiveDays = (System.currentTimeMillis() + 5 * 86_400_000L) / 1000
        val membership = JSONObject().put("status", "active").put("expires_at", inFiveDays.toString())
        assertEquals(true, HeartbeatManager.isMembershipValid(membership))
        // The server's clock, not the device's, decides: ten days on, the membership is over.
        LicenseManager.updateServerTime(System.currentTimeMillis() / 1000 + 10 * 86_400L)
        assertFalse(HeartbeatManager.isMembershipValid(membership))
        // A status other than active is invalid even with no expires_at.
        assertFalse(HeartbeatManager.isMembershipValid(JSONObject().put("status", "revoked")))
    }

    @Test
    fun refusedOrExpiredAnswersAndCopiedLicenceDataLeaveTheAppLocked() {
        giveDeviceAnId(app)
        // An answer with ok false yields no parsed result and leaves the device unactivated.
        assertNull(HeartbeatManager.parseResponse(app, """{"ok":false,"message":"refused"}"""))
        assertFalse(LicenseManager.isActivated(app))

        // An expired membership resolves to EXPIRED and keeps the app locked.
        HeartbeatManager.parseResponse(app, """{"ok":true,"memberNo":"M1","membership":{"status":"expired","active":false}}""")
        assertEquals(FormatKind.EXPIRED, LicenseManager.resolveLicenseStatus(app))
        assertFalse(LicenseManager.isAppUnlocked(app))

        // Licence data carried over from another head unit: bound to a device id that is not this one.
        LanguageManager.defaultInstance.getPrefs(app).edit()
            .putBoolean(DeviceIdentity.activatedKey(), true)
            .putString(DeviceIdentity.boundDeviceKey(), "another-device")
            .commit()
        // The bound id differs from the ANDROID_ID given above, so the activated flag alone does
        // not unlock the app.
        assertFalse(LicenseManager.isBoundToDevice(app))
        assertFalse(LicenseManager.isAppUnlocked(app))
        // Copied data blocks the trial as well.
        assertFalse(MembershipStore.canStartTrial(app))
        assertEquals(app.getString(R.string.membership_activation_message), LicenseManager.getStatusMessage(app))
    }

    @Test
    fun withoutALicenceServerNoOrderIsMadeAndNothingCountsAsPaid() {
        // Spaces, the ASCII hyphen and the full-width hyphen are all dropped.
        assertEquals("ABCD1234", HeartbeatManager.normalizeActivationCode(" AB CD-12－34 "))
        // No licence server answers in the test, so no order is made and the request-failed
        // message comes back.
        val (order, error) = LicenseManager.requestPayQrCode(1, app, "month")
        assertNull(order)
        assertEquals(app.getString(R.string.activation_request_failed), error)
        // The second value of the pair, paid, is false.
        assertFalse(LicenseManager.checkOrderPaid(app, "standin-1").second)
    }
}
