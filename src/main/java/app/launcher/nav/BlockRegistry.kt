/*
 * Looks up nav bar blocks by key and reads each block's visibility flag from the launcher_prefs
 * shared preferences, with every key scoped through ActivityLauncher after it has been
 * initialized.
 */
package app.launcher.nav

import android.content.Context
import app.launcher.ActivityLauncher

object BlockRegistry {
    var lastLoadTime = 0L

    /**
     * Scans every NavBarItem entry in order and returns the first match when keys repeat, or null
     * when no entry has the key.
     */
    fun findBlockByKey(key: String): NavBarItem? {
        for (block in NavBarItem.entries) {
            if (block.key == key) {
                return block
            }
        }
        return null
    }

    fun isVisibleCpuMemBlock(context: Context): Boolean {
        ActivityLauncher.ensureInitialized(context)
        val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val key = ActivityLauncher.scopedKey(context, "nav_bar_block_visible_cpu_mem")
        // An unset flag reads as hidden here, while isBlockVisible falls back to the block's own
        // default.
        return prefs.getBoolean(key, false)
    }

    fun isBlockVisible(context: Context, block: NavBarItem): Boolean {
        val default = block.isVisibleByDefault(context)
        ActivityLauncher.ensureInitialized(context)
        val prefs = context.applicationContext.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
        val key = ActivityLauncher.scopedKey(context, "nav_bar_block_visible_${block.key}")
        return prefs.getBoolean(key, default)
    }
}
