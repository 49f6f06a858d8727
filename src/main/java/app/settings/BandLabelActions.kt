package app.settings

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Writes the launcher's settings (the "launcher_prefs" store) to the backup file on shared storage,
 * and reads them back. Runs on the backup thread.
 */
internal object BandLabelActions {
    private const val PREFS = "launcher_prefs"

    /** The keys that only record this install's own prompts stay out of the backup. */
    private val LOCAL_KEYS = setOf("settings_backup_offer_done")

    /** Saves every setting with its type into [SettingsBackup.backupFile]. */
    fun applyTo(context: Context): Result<Unit> = runCatching {
        val values = JSONObject()
        for ((key, value) in context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all) {
            if (key in LOCAL_KEYS || value == null) continue
            val entry = JSONObject()
            when (value) {
                is Boolean -> entry.put("type", "boolean")
                is Int -> entry.put("type", "int")
                is Long -> entry.put("type", "long")
                is Float -> entry.put("type", "float")
                is String -> entry.put("type", "string")
                is Set<*> -> entry.put("type", "set")
                else -> continue
            }
            entry.put("value", if (value is Set<*>) JSONArray(value.toList()) else value)
            values.put(key, entry)
        }
        val file = SettingsBackup.backupFile()
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(JSONObject().put("version", 1).put("prefs", values).toString())
        if (!temp.renameTo(file)) {
            temp.delete()
            error("cannot write ${file.path}")
        }
    }

    /** Writes the settings of the backup file over the current ones; settings it lacks stay. */
    fun restore(context: Context): Result<Unit> = runCatching {
        val values = JSONObject(SettingsBackup.backupFile().readText()).getJSONObject("prefs")
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for (key in values.keys()) {
            if (key in LOCAL_KEYS) continue
            val entry = values.getJSONObject(key)
            when (entry.getString("type")) {
                "boolean" -> editor.putBoolean(key, entry.getBoolean("value"))
                "int" -> editor.putInt(key, entry.getInt("value"))
                "long" -> editor.putLong(key, entry.getLong("value"))
                "float" -> editor.putFloat(key, entry.getDouble("value").toFloat())
                "string" -> editor.putString(key, entry.getString("value"))
                "set" -> {
                    val array = entry.getJSONArray("value")
                    editor.putStringSet(key, (0 until array.length()).map { array.getString(it) }.toSet())
                }
            }
        }
        check(editor.commit()) { "cannot save restored settings" }
    }
}
