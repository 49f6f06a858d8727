package app.statusbar

import android.content.Context
import app.settings.PermissionUtils

/** Which items the status-bar cover shows, as the user chose them in the cover's editor. */
object DisplayItemVisibility {

    /** The journey statistics items; one shown item is enough to track the journey. */
    @JvmField
    val displayItems: List<SensorType> = listOf(SensorType.JOURNEY_MILEAGE, SensorType.JOURNEY_TIME, SensorType.FUEL_PHM)

    /** The items that need the date and time. */
    private val calendarItems = listOf(SensorType.CLOCK, SensorType.SOLAR_DATE, SensorType.LUNAR_DATE, SensorType.WEEK)

    fun isItemEnabled(context: Context, type: SensorType): Boolean = PermissionUtils.isSensorEnabled(context, type)

    fun isVisible(context: Context, type: SensorType): Boolean = isItemEnabled(context, type)

    fun isOutdoorTempEnabled(context: Context): Boolean = isItemEnabled(context, SensorType.OUTDOOR_TEMP)

    fun isOutdoorTempVisible(context: Context): Boolean = isOutdoorTempEnabled(context)

    fun hasCalendarItem(context: Context): Boolean = calendarItems.any { isItemEnabled(context, it) }
}
