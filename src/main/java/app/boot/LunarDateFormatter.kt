/*
 * Formats Gregorian dates in the app's chosen language and converts them to Chinese lunar month
 * and day labels. formatDate maps the resolved language to a Locale and rebuilds the shared
 * SimpleDateFormat only when the locale tag changes. formatLunarDate caches its last label by
 * epoch day and language, and walks LunarTable.LUNAR_INFO year by year and then month by month. It
 * builds the text from localized resources. resetCache empties both caches.
 */
package app.boot

import android.content.Context
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

object LunarDateFormatter {
    @JvmField
    val TIME_FORMAT = SimpleDateFormat("HH:mm:ss", Locale.US)
    @JvmField
    var dateFormat: SimpleDateFormat
    @JvmField
    var lastLocaleTag: String? = null
    @JvmField
    var lastEpochDay: Int = Int.MIN_VALUE
    @JvmField
    var lastLanguage: AppContextHolder? = null
    @JvmField
    var lastLabel: String = ""

    init {
        val locale = Locale.SIMPLIFIED_CHINESE
        dateFormat = createDateFormat(locale, false)
        createDateFormat(locale, true)
        lastEpochDay = Int.MIN_VALUE
        lastLabel = ""
    }

    @JvmStatic
    fun createDateFormat(locale: Locale, compact: Boolean): SimpleDateFormat {
        // The language code picks the pattern. compact uses the short weekday field E and the full
        // form uses EEEE. Any language other than zh or ar gets the month-name-first pattern.
        val pattern = when (locale.language.lowercase(Locale.ROOT)) {
            "zh" -> if (compact) "M\u6708d\u65e5  E" else "M\u6708d\u65e5  EEEE"
            "ar" -> if (compact) "d MMM E" else "d MMMM\u060c EEEE"
            else -> if (compact) "MMM d, E" else "MMM d, EEEE"
        }
        return SimpleDateFormat(pattern, locale)
    }

    @JvmStatic
    fun formatDate(context: Context, date: Date): String {
        val lang = LanguageManager.resolveCurrentLanguage(AppContextHolder.manager, context)
        val locale = when (lang) {
            AppContextHolder.ZH -> Locale.SIMPLIFIED_CHINESE
            AppContextHolder.EN -> Locale.ENGLISH
            AppContextHolder.AR -> Locale.forLanguageTag("ar")
            // SYSTEM follows the detected device language, so a change of system language also
            // changes the tag and rebuilds the format.
            AppContextHolder.SYSTEM -> LanguageManager.detectSystemLanguage(context).toLocale()
        }
        val tag = locale.toLanguageTag()
        if (tag != lastLocaleTag) {
            lastLocaleTag = tag
            dateFormat = createDateFormat(locale, false)
            createDateFormat(locale, true)
        }
        return dateFormat.format(date)
    }

    @JvmStatic
    fun formatLunarDate(context: Context, date: LocalDate): String {
        val epochDay = date.toEpochDay().toInt()
        val manager = AppContextHolder.manager
        val language = LanguageManager.resolveCurrentLanguage(manager, context)
        // The cache key is the day plus the resolved language, so the same day asked in another
        // language is recomputed. The key is stored before the label is built.
        if (epochDay == lastEpochDay && language == lastLanguage) {
            return lastLabel
        }
        lastEpochDay = epochDay
        lastLanguage = language
        val lunarInfo = LunarTable.LUNAR_INFO
        val localizedContext = manager.wrapContext(context)
        val year = date.year
        var lunar: LunarDate? = null
        // Table entry per year: bits 15..4 mark 30-day months, the low nibble is the leap month,
        // bit 16 tells whether the leap month has 30 days.
        if (year in 1900 until 2100) {
            // offset counts days from LunarTable.BASE_EPOCH_DAY. The loop subtracts whole lunar
            // years from it until what remains fits inside one year.
            var offset = (date.toEpochDay() - LunarTable.BASE_EPOCH_DAY).toInt()
            var lunarYear = 1900
            while (lunarYear < 2100) {
                // A year is 12 months of 29 days (348), plus one day per 30-day month bit, plus
                // the leap month's 29 or 30 days when the low nibble is set. For example, six
                // month bits and no leap month give 354 days, and the same with a 29-day leap
                // month gives 383.
                var yearDays = 348
                var bitmask = 0x8000
                while (bitmask > 8) {
                    if ((lunarInfo[lunarYear - 1900] and bitmask) != 0) yearDays++
                    bitmask = bitmask shr 1
                }
                val info = lunarInfo[lunarYear - 1900]
                yearDays += if ((info and 0xf) > 0) {
                    if ((info and 0x10000) != 0) 30 else 29
                } else {
                    0
                }
                if (offset < yearDays) break
                offset -= yearDays
                lunarYear++
            }
            // Running past lunar year 2099 leaves lunar null, which selects the fallback string
            // below.
            if (lunarYear < 2100) {
                val yearIndex = lunarYear - 1900
                val leapMonth = lunarInfo[yearIndex] and 0xf
                var lunarMonth = 1
                var isLeap = false
                while (lunarMonth <= 12) {
                    // When the loop reaches leapMonth + 1, the month number steps back and this
                    // slot becomes the leap month. With leapMonth 4, months 1 to 4 are normal and
                    // the next slot is the leap 4th month sized by bit 16. Then month 5 is read
                    // from its own bit, after which isLeap is cleared.
                    val monthDays = if (leapMonth > 0 && lunarMonth == leapMonth + 1 && !isLeap) {
                        lunarMonth--
                        isLeap = true
                        if ((lunarInfo[yearIndex] and 0xf) > 0) {
                            if ((lunarInfo[yearIndex] and 0x10000) != 0) 30 else 29
                        } else {
                            0
                        }
                    } else {
                        // Month m reads bit 0x10000 shr m, so month 1 uses bit 15 and month 12
                        // uses bit 4.
                        if ((lunarInfo[yearIndex] and (0x10000 shr lunarMonth)) != 0) 30 else 29
                    }
                    if (isLeap && lunarMonth == leapMonth + 1) isLeap = false
                    if (offset < monthDays) break
                    offset -= monthDays
                    lunarMonth++
                }
                // What remains after subtracting full months is the zero-based day within the
                // found month.
                val lunarDay = offset + 1
                lunar = LunarDate(lunarMonth, lunarDay, isLeap)
            }
        }
        val result = if (lunar == null) {
            localizedContext.getString(2131821568)
        } else {
            val langOrDefault = LanguageManager.resolveCurrentLanguage(AppContextHolder.manager, localizedContext)
            val month = lunar.month
            val day = lunar.day
            val leap = lunar.leap
            when (langOrDefault) {
                AppContextHolder.ZH -> {
                    val monthNames = localizedContext.resources.getStringArray(2130903040)
                    val monthIndex = month - 1
                    val monthName = if (monthIndex >= 0 && monthIndex <= monthNames.size - 1) {
                        monthNames[monthIndex]
                    } else {
                        month.toString()
                    }
                    // Each day gets a prefix chosen by its range plus the Chinese numeral of the
                    // remainder. For example, day 15 takes the 11..19 branch with
                    // toChineseNumber(5), while days 20 and 30 use fixed text.
                    val daysPartial = when {
                        day in 1..10 -> "\u521d" + LunarTable.toChineseNumber(day)
                        day in 11..19 -> "\u5341" + LunarTable.toChineseNumber(day - 10)
                        day == 20 -> "\u4e8c\u5341"
                        day in 21..29 -> "\u5eff" + LunarTable.toChineseNumber(day - 20)
                        day == 30 -> "\u4e09\u5341"
                        else -> day.toString()
                    }
                    val prefix = if (leap) localizedContext.getString(2131821165) else ""
                    localizedContext.getString(2131821163, prefix, monthName, daysPartial)
                }
                else -> {
                    // The non-Chinese form passes, as its first argument, the same resource text
                    // used for the out-of-range case. It follows with the leap marker (empty when
                    // not leap) and the formatted month and day.
                    val gzYear = localizedContext.getString(2131821568)
                    val leapStr = if (leap) localizedContext.getString(2131821164) else ""
                    localizedContext.getString(
                        2131821162,
                        gzYear,
                        leapStr,
                        localizedContext.getString(2131821166, month),
                        localizedContext.getString(2131821161, day)
                    )
                }
            }
        }
        lastLabel = result
        return result
    }

    @JvmStatic
    fun formatLunarDateFromDate(context: Context, date: Date): String {
        // The conversion uses the device's default time zone, so the lunar day near midnight
        // depends on that zone.
        val localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        return formatLunarDate(context, localDate)
    }

    @JvmStatic
    fun resetCache() {
        // Clearing both caches makes formatDate rebuild its format and formatLunarDate recompute
        // on the next call.
        lastEpochDay = Int.MIN_VALUE
        lastLanguage = null
        lastLabel = ""
        lastLocaleTag = null
    }
}
