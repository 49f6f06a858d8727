package com.fenvevia.qiangu.launcher.battprobe

import com.fenvevia.qiangu.launcher.ac.CoreTestHost
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class BatteryProbeModuleTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = CoreTestHost.tearDown()

    @Test
    fun detailFetchShowsEachPartAsItArrivesThenReportsSuccess() {
        CoreTestHost.startAdbd(app)
        val parts = mutableListOf<JSONObject>()
        val results = mutableListOf<Pair<Boolean, String?>>()
        BatteryProbeModule.fetch(app, "detail", AtomicBoolean(false), { parts += it }, { ok, msg -> results += ok to msg })
        assertTrue(waitFor { results.isNotEmpty() })
        assertEquals(true to null, results.single())
        assertTrue(parts.isNotEmpty())

        // A fetch cancelled from the page reports "cancelled", never success.
        val cancel = AtomicBoolean(false)
        val cancelled = mutableListOf<Pair<Boolean, String?>>()
        BatteryProbeModule.fetch(app, "detail", cancel, {}, { ok, msg -> cancelled += ok to msg })
        BatteryProbeModule.cancelActiveFetch()
        assertTrue(waitFor { cancelled.isNotEmpty() })
        assertEquals(false to null, cancelled.single())
    }
}
