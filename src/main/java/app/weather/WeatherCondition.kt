package app.weather

import com.fenvevia.qiangu.launcher.R

/**
 * Sky style of a weather snapshot (drives the desktop weather art and nav-bar tint). The order
 * matters: mapWeatherToCondition lets a precipitation code (ordinals 5..9 and 11) refine text that
 * only says rain (RAIN, 10).
 */
enum class WeatherCondition {
    UNKNOWN,
    CLEAR_DAY,
    CLEAR_NIGHT,
    CLOUDY,
    CLOUDY_NIGHT,
    SHOWER,
    THUNDER,
    SLEET,
    SNOW,
    RAIN_LIGHT,
    RAIN,
    RAIN_HEAVY,
    OVERCAST,
    FOG;

    /** Left colour of the weather card's gradient. */
    val gradientStart: Int
        get() = when (this) {
            UNKNOWN -> 0xFF607D8B.toInt()
            CLEAR_DAY -> 0xFFFFB300.toInt()
            CLEAR_NIGHT, CLOUDY_NIGHT -> 0xFF3949AB.toInt()
            CLOUDY, OVERCAST -> 0xFF78909C.toInt()
            SHOWER, RAIN_LIGHT, RAIN, RAIN_HEAVY -> 0xFF1E88E5.toInt()
            THUNDER -> 0xFF5E35B1.toInt()
            SLEET, SNOW -> 0xFF81D4FA.toInt()
            FOG -> 0xFF9E9E9E.toInt()
        }

    /** Right colour of the weather card's gradient, before it fades out. */
    val gradientEnd: Int
        get() = when (this) {
            UNKNOWN -> 0xFF455A64.toInt()
            CLEAR_DAY -> 0xFFFF7043.toInt()
            CLEAR_NIGHT, CLOUDY_NIGHT -> 0xFF1A237E.toInt()
            CLOUDY, OVERCAST -> 0xFF546E7A.toInt()
            SHOWER, RAIN_LIGHT, RAIN, RAIN_HEAVY -> 0xFF0D47A1.toInt()
            THUNDER -> 0xFF311B92.toInt()
            SLEET, SNOW -> 0xFF4FC3F7.toInt()
            FOG -> 0xFF616161.toInt()
        }

    /** Icon of this sky style on the weather card and in the forecast rows. */
    val iconRes: Int
        get() = when (this) {
            UNKNOWN -> R.drawable.ic_weather_unknown
            CLEAR_DAY -> R.drawable.ic_weather_clear_day
            CLEAR_NIGHT -> R.drawable.ic_weather_clear_night
            CLOUDY -> R.drawable.ic_weather_cloudy
            CLOUDY_NIGHT -> R.drawable.ic_weather_cloudy_night
            SHOWER -> R.drawable.ic_weather_shower
            THUNDER -> R.drawable.ic_weather_thunder
            SLEET -> R.drawable.ic_weather_sleet
            SNOW -> R.drawable.ic_weather_snow
            RAIN_LIGHT -> R.drawable.ic_weather_rain_light
            RAIN -> R.drawable.ic_weather_rain
            RAIN_HEAVY -> R.drawable.ic_weather_rain_heavy
            OVERCAST -> R.drawable.ic_weather_overcast
            FOG -> R.drawable.ic_weather_fog
        }

    companion object {
        @JvmStatic
        fun mapWeatherToCondition(weatherText: String, weatherCode: Int?, currentHour: Int): WeatherCondition {
            val text = weatherText.trim()
            // Hours 19 to 23 and 0 to 5 count as night, as does any text containing the night
            // character. For example, hour 19 is night and hour 6 is day.
            val isNight = (currentHour !in 6..<19) || text.contains("夜")

            var codeCondition: WeatherCondition? = null
            if (weatherCode != null) {
                // Codes not listed map to null, so only the text can decide for them.
                codeCondition = when (weatherCode) {
                    0 -> if (isNight) WeatherCondition.CLEAR_NIGHT else WeatherCondition.CLEAR_DAY
                    1 -> if (isNight) WeatherCondition.CLOUDY_NIGHT else WeatherCondition.CLOUDY
                    2 -> WeatherCondition.OVERCAST
                    3 -> WeatherCondition.SHOWER
                    4, 5 -> WeatherCondition.THUNDER
                    6, 19 -> WeatherCondition.SLEET
                    7, 21 -> WeatherCondition.RAIN_LIGHT
                    8, 22 -> WeatherCondition.RAIN
                    9, 10, 11, 12, 23, 24, 25 -> WeatherCondition.RAIN_HEAVY
                    in 13..17, in 26..28 -> WeatherCondition.SNOW
                    18, 20, 29, 30, 31, 32, 49, in 53..58 -> WeatherCondition.FOG
                    in 33..36 -> WeatherCondition.THUNDER
                    else -> null
                }
            }

            // The order of these checks decides the result. Thunder and hail are checked before
            // any rain text, and specific rain intensities are checked before the generic rain
            // character. Partly-cloudy text is caught by the cloud branch before the clear branch.
            val descMapped = when {
                text.isBlank() -> WeatherCondition.UNKNOWN
                text.contains("雷") -> WeatherCondition.THUNDER
                text.contains("雹") -> WeatherCondition.THUNDER
                text.contains("雨夹雪") || text.contains("冻雨") -> WeatherCondition.SLEET
                text.contains("暴雨") || text.contains("大暴雨") || text.contains("特大暴雨") || text.contains("大雨") -> WeatherCondition.RAIN_HEAVY
                text.contains("中雨") || text.contains("中到大") -> WeatherCondition.RAIN
                text.contains("小雨") || text.contains("小到中") -> WeatherCondition.RAIN_LIGHT
                text.contains("阵雨") -> WeatherCondition.SHOWER
                text.contains("雨") -> WeatherCondition.RAIN
                text.contains("雪") -> WeatherCondition.SNOW
                text.contains("雾") || text.contains("霾") || text.contains("沙") || text.contains("尘") -> WeatherCondition.FOG
                text.contains("阴") -> WeatherCondition.OVERCAST
                text.contains("多云") || text.contains("少云") || text.contains("晴间多云") -> {
                    if (isNight) WeatherCondition.CLOUDY_NIGHT else WeatherCondition.CLOUDY
                }
                text.contains("晴") -> {
                    if (isNight) WeatherCondition.CLEAR_NIGHT else WeatherCondition.CLEAR_DAY
                }
                else -> WeatherCondition.UNKNOWN
            }

            // Blank or unrecognised text falls back to the code result. If the code was null or
            // unmapped, the result is UNKNOWN.
            if (descMapped == WeatherCondition.UNKNOWN) {
                return codeCondition ?: WeatherCondition.UNKNOWN
            }
            // 文字只识别为“雨”时，部分编码结果优先
            if (descMapped == WeatherCondition.RAIN && codeCondition != null) {
                when (codeCondition.ordinal) {
                    5, 6, 7, 8, 9, 11 -> return codeCondition
                }
            }
            // In every other case, recognised text overrides the code result.
            return descMapped
        }

        fun fromText(text: String, code: Int?, hour: Int): WeatherCondition =
            mapWeatherToCondition(text, code, hour)
    }
}
