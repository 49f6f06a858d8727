/*
 * Checks that an energy feedback level set through EnergyFeedbackRepository reads back as the
 * matching strong flag. CoreTestHost starts the core before each test and tears it down after. The
 * writes and reads go through offMain, while the sentinel write is called directly.
 */
package com.fenvevia.qiangu.launcher.setting

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class EnergyFeedbackRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun strongFeedbackWrittenThroughTheCoreReadsBack() {
        // Strong is written first and standard after it. The read flag must flip from true to
        // false, so a read that ignored the last write would fail.
        assertTrue(offMain { EnergyFeedbackRepository.setLevel(app, EnergyFeedbackValues.sdkStrongForWrite()) })
        assertEquals(true, offMain { EnergyFeedbackRepository.readStrong(app) })
        assertTrue(offMain { EnergyFeedbackRepository.setLevel(app, EnergyFeedbackValues.sdkStandardForWrite()) })
        assertEquals(false, offMain { EnergyFeedbackRepository.readStrong(app) })
        // The "no value" sentinel is never written.
        assertFalse(EnergyFeedbackRepository.setLevel(app, Int.MIN_VALUE))
    }
}
