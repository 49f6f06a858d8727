/*
 * Checks that AlarmParser.extractAlarmText removes the colour word from an alert name and skips an
 * entry with a past expiretime. It also checks that an alerts object with a title is read, and
 * that an empty alarm array gives an empty string even when an alert object is present.
 */
package app.weather

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmParserTest {
    @Test
    fun alarmTextDropsColourAndExpiredAlerts() {
        val json = JSONObject(
            """{"alarm":[{"name":"大风蓝色预警","expiretime":1},
                {"type":"3","typeName":"暴雨红色预警信号"}]}"""
        )
        assertEquals("暴雨预警", AlarmParser.extractAlarmText(json))
        assertEquals("高温预警", AlarmParser.extractAlarmText(JSONObject("""{"alerts":{"title":"高温橙色"}}""")))
        assertEquals("", AlarmParser.extractAlarmText(JSONObject("""{"alarm":[],"alert":{"name":"x"}}""")))
    }
}
