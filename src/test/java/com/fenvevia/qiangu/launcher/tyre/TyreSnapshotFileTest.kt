/*
 * Checks that TyreSnapshotFile keeps the last useful snapshot across writes and that parsePayload
 * turns stale or empty payloads into null.
 */
package com.fenvevia.qiangu.launcher.tyre

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TyreSnapshotFileTest {
    @Test
    fun cachedSnapshotSurvivesAndEmptyOrStaleOnesAreNotUsed() {
        val app = RuntimeEnvironment.getApplication()
        val saved = TyrePressureSnapshot(true, null, 250, null, 240, 245, rightFrontTempC = 30)
        TyreSnapshotFile.writeFromApp(app, saved)
        // Writing the empty snapshot after saved must not replace it, so read still returns saved.
        TyreSnapshotFile.writeFromApp(app, TyrePressureSnapshot.empty())
        assertEquals(saved, TyreSnapshotFile.read(app))
        // A timestamp three minutes old makes the payload stale. A pressure of -1 and a
        // temperature of -1000 leave nothing usable, so that payload also gives null.
        val old = System.currentTimeMillis() - 3 * 60_000L
        assertNull(TyreSnapshotFile.parsePayload("""{"fl":250,"ts":$old}"""))
        assertNull(TyreSnapshotFile.parsePayload("""{"fl":-1,"tfl":-1000}"""))
    }
}
