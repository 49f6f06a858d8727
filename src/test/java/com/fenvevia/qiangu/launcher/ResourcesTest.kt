/*
 * Runs two resource checks against the source tree, using paths relative to the module directory.
 * One inflates every layout file under src/main/res/layout with the app theme and reports the root
 * cause of each failure. The other scans the Kotlin and Java sources for hard-coded app resource
 * ids and checks that each one resolves to the type its type byte names in typeNames.
 */
package com.fenvevia.qiangu.launcher

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The resource type of each type number, as the numeric ids written in the code were built. */
    private val typeNames = mapOf(
        0x03 to "array", 0x06 to "color", 0x07 to "dimen", 0x08 to "drawable", 0x09 to "id",
        0x0c to "layout", 0x0e to "mipmap", 0x10 to "raw", 0x11 to "string", 0x12 to "style",
    )

    /** The app's own layouts (the libraries' layouts in R.layout need their own dialogs and parents). */
    @Test
    fun everyLayoutInflatesUnderTheAppTheme() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        // The same-named field on R.layout supplies each layout's id by reflection.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        val failures = names.mapNotNull { name ->
            runCatching { inflater.inflate(R.layout::class.java.getField(name).getInt(null), FrameLayout(inflater.context), true) }
                .exceptionOrNull()?.let { "$name: ${generateSequence(it) { e -> e.cause }.last()}" }
        }
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun everyNumericIdInTheCodeResolvesToItsType() {
        // Matches hex 0x7f plus six hex digits, or ten-digit decimals starting 213 or 214; the
        // lookbehind skips digits that follow a letter, digit, underscore, minus or dot.
        val literal = Regex("""(?<![-\w.])(0x7[fF][0-9a-fA-F]{6}|21[34]\d{7}|2130[789]\d{5})\b""")
        val ids = File("src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }
            .flatMap { file -> literal.findAll(file.readText()).map { file.name to it.value } }
            .map { (file, text) -> file to if (text.startsWith("0x")) text.substring(2).toLong(16).toInt() else text.toInt() }
            .filter { (_, id) -> id in 0x7f000000 until 0x7fff0000 }
            .distinctBy { it.second }.toList()
        // Guards the scan itself: with 700 or fewer ids found, the check would pass on almost
        // nothing.
        assertTrue(ids.size > 700)
        val failures = ids.mapNotNull { (file, id) ->
            val found = runCatching { app.resources.getResourceTypeName(id) }.getOrNull()
            // Kotlin infix calls bind left to right, so this is (id shr 16) and 0xff; a type byte
            // missing from the map gives null.
            val expected = typeNames[id shr 16 and 0xff]
            if (found != expected) "$file: 0x${Integer.toHexString(id)} is $found, not $expected" else null
        }
        assertEquals(emptyList<String>(), failures)
    }
}
