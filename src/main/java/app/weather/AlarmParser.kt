/*
 * Turns the alarm part of weather JSON into one display name. extractAlarmText finds the alarm
 * value, passes each object in it to parseAlarmName, and keeps the first non-blank result.
 * parseAlarmName drops expired entries, picks a name from several keys and normalizes it.
 */
package app.weather

import org.json.JSONArray
import org.json.JSONObject

internal object AlarmParser {
    private val colorPattern = Regex("蓝色|黄色|橙色|红色|白色")

    fun extractAlarmText(json: JSONObject): String {
        // Keys are tried in order and the first present one wins. If none is present, the result
        // is an empty string.
        val alarmRaw = json.opt("alarm")
            ?: json.opt("alarms")
            ?: json.opt("alerts")
            ?: json.opt("alert")
            ?: return ""
        val alerts = when (alarmRaw) {
            is JSONArray -> {
                (0 until alarmRaw.length()).mapNotNull { index ->
                    alarmRaw.optJSONObject(index)?.let(::parseAlarmName)
                }
            }
            is JSONObject -> listOfNotNull(parseAlarmName(alarmRaw))
            else -> emptyList()
        }
        return alerts.asSequence().filterNot { it.isBlank() }.firstOrNull().orEmpty()
    }

    fun parseAlarmName(alarmJson: JSONObject): String? {
        val now = System.currentTimeMillis()
        val expireTime = alarmJson.optLong("expiretime", 0L)
            .takeIf { it > 0L }
            ?: alarmJson.optLong("expireTime", 0L).takeIf { it > 0L }
        if (expireTime != null) {
            // Values below 10^10 are taken as seconds rather than milliseconds
            val timestampMs = if (expireTime < 10_000_000_000L) expireTime * 1000L else expireTime
            if (timestampMs < now) return null
        }
        // Descriptive keys are tried before type keys. A type value that is purely numeric, such
        // as "12", is skipped, so a code never becomes the name.
        val rawName = listOf("name", "alarmName", "title", "alarmTitle")
            .firstNotNullOfOrNull { key ->
                alarmJson.optString(key).orEmpty().trim().ifEmpty { null }
            }
            ?: listOf("alarmType", "typeName", "type")
                .firstNotNullOfOrNull { key ->
                    alarmJson.optString(key).orEmpty().trim().ifEmpty { null }
                        ?.takeUnless { it.toIntOrNull() != null }
                }
            ?: return null
        // If stripping the colorPattern words leaves nothing, the raw name is kept. A name
        // containing a CJK ideograph but not 预警 gets 预警 appended.
        val displayName = colorPattern.replace(rawName, "")
            .replace("预警信号", "预警")
            .trim()
            .ifEmpty { rawName }
            .let { name ->
                if (name.any { it.code in 0x4E00..0x9FFF } && !name.contains("预警")) {
                    "${name}预警"
                } else {
                    name
                }
            }
        return displayName
    }
}
