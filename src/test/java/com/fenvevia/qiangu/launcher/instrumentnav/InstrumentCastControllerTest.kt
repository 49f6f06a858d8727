package com.fenvevia.qiangu.launcher.instrumentnav

import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

// Off the car no cluster display exists and the stand-in adbd knows no `am`: the cast is refused.
@RunWith(RobolectricTestRunner::class)
class InstrumentCastControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun castFromTheAppMenuThatDoesNotReachTheClusterTellsTheUser() {
        CoreTestHost.startAdbd(app)
        assertFalse(InstrumentCastModule.projectApp(app, "  "))

        assertTrue(InstrumentCastModule.projectApp(app, "com.example.maps"))
        // The core tries its shell steps before it answers: that can take longer than one wait.
        assertTrue((1..3).any { waitFor { ShadowToast.getTextOfLatestToast() != null } })
        val refused = setOf(app.getString(R.string.overview_toast_instrument_cast_failed), app.getString(R.string.instrument_cast_single_os))
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().toString() in refused)
        assertFalse(InstrumentCastModule.isProjecting(app, "com.example.maps"))
    }
}
