/*
 * Opens and then closes the trunk through TrunkRepository. Each write must report success, and
 * each read that follows must return the state just written. CoreTestHost starts the core before
 * each test and tears it down after.
 */
package com.fenvevia.qiangu.launcher.rentadex

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.offMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

@RunWith(RobolectricTestRunner::class)
class TrunkRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAdbd() = CoreTestHost.startAdbd(app)

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun trunkOpenedAndClosedThroughTheCoreReadsBack() {
        assertTrue(offMain { TrunkRepository.setOpen(app, true) })
        assertEquals(true, offMain { TrunkRepository.readOpen(app) })
        // Closing after opening checks that both states read back, and it leaves the trunk shut.
        assertTrue(offMain { TrunkRepository.setOpen(app, false) })
        assertEquals(false, offMain { TrunkRepository.readOpen(app) })
    }
}
