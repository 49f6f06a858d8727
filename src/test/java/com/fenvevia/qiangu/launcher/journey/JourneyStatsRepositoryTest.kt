package com.fenvevia.qiangu.launcher.journey

import android.os.SystemClock
import app.boot.LanguageManager
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class JourneyStatsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun wantedStatsReachTheUiFromTheCore() {
        val snapshots = mutableListOf<JourneyStatsSnapshot?>()
        val callback: (JourneyStatsSnapshot?) -> Unit = { snapshots += it }
        JourneyStatsRepository.addUiCallback(callback)
        JourneyStatsRepository.setWanted(app, JourneyStatsRepository.Owner.StatusBar, true)
        try {
            assertTrue(waitFor { snapshots.any { it?.hasValue() == true } })
            // A parked car that has not moved: no mileage on this trip.
            assertEquals(0.0, snapshots.last { it?.hasValue() == true }!!.journeyMileageKm!!, 0.0)
        } finally {
            JourneyStatsRepository.setWanted(app, JourneyStatsRepository.Owner.StatusBar, false)
            JourneyStatsRepository.removeUiCallback(callback)
        }
    }

    @Test
    fun driveTimeRestartsAtBootReadyAndAfterARebootButNotOnARepeat() {
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        val prefs = LanguageManager.getPrefs(app)
        fun shown() = JourneySessionClock.formatElapsed(app)
        // A session that started 30 minutes ago keeps counting.
        prefs.edit().putLong("journey_session_start_wall_ms", System.currentTimeMillis() - 1_800_000L)
            .putLong("journey_session_start_elapsed_ms", SystemClock.elapsedRealtime() - 1_800_000L).commit()
        assertEquals(app.getString(R.string.js_minutes, "30"), shown())
        // The car reports boot-ready: a new session.
        JourneySessionClock.onVehicleBootReady(app)
        assertEquals(app.getString(R.string.js_just_started), shown())
        // A second boot-ready 10 s later keeps that session: 65 s after the first it reads one minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        JourneySessionClock.onVehicleBootReady(app)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(55))
        assertEquals(app.getString(R.string.js_minutes, "1"), shown())
        // A stored start later than the uptime means the head unit rebooted since: a new session.
        prefs.edit().putLong("journey_session_start_elapsed_ms", SystemClock.elapsedRealtime() + 60_000L).commit()
        assertEquals(app.getString(R.string.js_just_started), shown())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        assertEquals(app.getString(R.string.js_minutes, "5"), shown())
    }
}
