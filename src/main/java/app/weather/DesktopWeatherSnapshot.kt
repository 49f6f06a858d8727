/*
 * Holds one parsed weather reading, with defaults meaning absent. hasDisplayableData counts only
 * city, text, temperatures and forecast days, so humidity, wind, feel temperature, weatherId or an
 * alert alone do not qualify.
 */
package app.weather

data class DesktopWeatherSnapshot(
    val cityName: String = "",
    val weatherText: String = "",
    val temperatureC: Int? = null,
    val minTempC: Int? = null,
    val maxTempC: Int? = null,
    val feelTempC: Int? = null,
    val humidityPercent: Int? = null,
    val windDirText: String = "",
    val windLevel: Int? = null,
    val weatherId: Int? = null,
    val skyStyle: WeatherCondition = WeatherCondition.UNKNOWN,
    val alertText: String = "",
    val nextDays: List<DesktopWeatherDayItem> = emptyList()
) {
    fun hasDisplayableData(): Boolean {
        return cityName.isNotBlank() ||
            weatherText.isNotBlank() ||
            temperatureC != null ||
            minTempC != null ||
            maxTempC != null ||
            nextDays.isNotEmpty()
    }
}
