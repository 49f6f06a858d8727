/*
 * Checks that the desktop's weather card shows the city, the current temperature and tomorrow's
 * high from a weather app's content provider. WeatherAppProvider answers every query with a
 * one-row, one-column cursor that holds a JSON document. The test registers that provider under
 * its authority before DesktopIdle.start. It waits until both the city and the first day row are
 * shown, then compares texts formatted from the activity's own resources.
 */
package app.launcher.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.fenvevia.qiangu.launcher.ac.CoreTestHost.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The weather card (named WeatherPanel by callers) on the desktop. */
@RunWith(RobolectricTestRunner::class)
class NavBarStylerTest {
    /** The car's weather app: its provider hands out the forecast it keeps. */
    class WeatherAppProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // Local midnight today, so each day's publictime falls at the start of a calendar day.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val days = JSONArray()
            // Three days from today, each 86,400,000 ms apart and stored in seconds. maxtemp runs
            // 28, 29, 30, so tomorrow (i = 1) has a high of 29.
            for (i in 0..2) days.put(JSONObject().put("publictime", (today + i * 86_400_000L) / 1000)
                .put("maxtemp", 28 + i).put("mintemp", 19).put("weathertext", "晴"))
            val json = JSONObject().put("data", JSONObject()
                .put("city", JSONObject().put("name", "Shenzhen"))
                .put("condition", JSONObject().put("weathertext", "晴").put("temperature", 23))
                .put("dailys", JSONObject().put("dailyweathers", days)))
            // The whole document is one string in a single column, whatever projection, selection
            // or sort is passed.
            return MatrixCursor(arrayOf("name")).apply { addRow(arrayOf(json.toString())) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun weatherCardShowsTheWeatherAppsForecast() {
        Robolectric.setupContentProvider(WeatherAppProvider::class.java, "com.fenvevia.weatherdata.utils.WeatherContentProvider")
        val activity = DesktopIdle.start()
        val b = activity.binding()
        // The weather app's provider is read on the weather loader's own thread.
        waitFor { b.tvWeatherCity.text.toString() == "Shenzhen" && b.llWeatherDays.getChildAt(0)?.visibility == View.VISIBLE }
        assertEquals("Shenzhen", b.tvWeatherCity.text.toString())
        assertEquals(activity.getString(2131820793, 23), b.tvWeatherTemp.text.toString())
        // Tomorrow's row shows its high.
        val tomorrow = b.llWeatherDays.getChildAt(0)
        assertEquals(View.VISIBLE, tomorrow.visibility)
        // The first child of llWeatherDays is tomorrow's row, and its high of 29 comes from the
        // provider's second day.
        assertEquals(activity.getString(2131820771, 29), tomorrow.findViewById<TextView>(2131298065).text.toString())
    }
}
