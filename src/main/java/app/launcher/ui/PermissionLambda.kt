/*
 * Packs eighteen one-argument functions into one class. The kind field is fixed at construction
 * and picks a branch of invoke, and the companion holds one ready instance for each kind from 0 to
 * 17. Each branch except kind 1 casts the untyped argument to the type it expects, so an argument
 * of the wrong type throws a ClassCastException instead of returning null. The branches filter
 * package names, trim strings, format bytes as hex, test file names and storage roots, and either
 * check a runtime permission or build a shell command that grants it.
 */
package app.launcher.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.widget.CheckBoxHelper
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Lambda

// One shared lambda class; each instance picks its behavior by kind.
class PermissionLambda(
    arity: Int,
    @JvmField val kind: Int,
) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    /**
     * Any kind without its own branch, such as 17 or a negative value, reaches the else branch and
     * is treated as a File whose name is tested for a video extension.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Gives null for a null, blank or excluded input; otherwise it gives the trimmed text, so
        // "  a.b " becomes "a.b".
        0 -> (p1 as String?)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf {
                it.trim() !in setOf("__vehicle_multimedia__", "com.fenvevia.mediacenter")
            }
        1 -> null
        // toByte keeps only the low eight bits, so 300 becomes 44 and prints "2c"; 255 becomes -1,
        // which the formatter prints as the unsigned "ff".
        2 -> String.format("%02x", (p1 as Number).toByte())
        3 -> (p1 as String).trim()
        // Accepts only a single non-empty path segment: "a.txt" passes, while "a/b", "." and ".."
        // fail.
        4 -> (p1 as String).isNotEmpty() && !(p1).contains('/') && p1 != "." && p1 != ".."
        // isDirectory is false for plain files and for paths that do not exist, so both give true.
        5 -> !(p1 as File).isDirectory
        // Masking with 0xFF makes the value unsigned before formatting, so 10 gives the literal
        // text \x0a and -1 gives \xff.
        6 -> String.format("\\x%02x", (p1 as Number).toByte().toInt() and 0xFF)
        7 -> String.format("%02x", (p1 as Number).toByte())
        8 -> (p1 as StorageRoot).label
        9 -> !(p1 as StorageRoot).removable
        10 -> {
            val app = (p1 as Context).applicationContext
            // When READ_PHONE_STATE is not granted, returns a one-item list holding a pm grant
            // command for this package, with 2>&1 merging error output into standard output;
            // otherwise returns an empty list.
            if (ContextCompat.checkSelfPermission(app.applicationContext, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                CheckBoxHelper.listOf(
                    "pm grant --user 0 ${app.packageName} ${Manifest.permission.READ_PHONE_STATE} 2>&1",
                )
            } else {
                emptyList<String>()
            }
        }
        11 -> ContextCompat.checkSelfPermission(
            (p1 as Context).applicationContext,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED
        12 -> {
            val app = (p1 as Context).applicationContext
            // Same shape as kind 10, but for RECORD_AUDIO.
            if (ContextCompat.checkSelfPermission(app.applicationContext, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                CheckBoxHelper.listOf(
                    "pm grant --user 0 ${app.packageName} ${Manifest.permission.RECORD_AUDIO} 2>&1",
                )
            } else {
                emptyList<String>()
            }
        }
        13 -> ContextCompat.checkSelfPermission(
            (p1 as Context).applicationContext,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        14 -> !(p1 as File).isDirectory
        // Locale.ROOT keeps the lowercasing independent of the device language.
        15 -> (p1 as File).name.lowercase(Locale.ROOT)
        // Tests the file name against MediaFileUtils.imageExtensions.
        16 -> MediaFileUtils.hasExtension(
            (p1 as File).name,
            MediaFileUtils.imageExtensions,
        )
        else -> MediaFileUtils.hasExtension(
            (p1 as File).name,
            MediaFileUtils.videoExtensions,
        )
    }

    companion object {
        /**
         * Every instance has arity 1. matchesOtherIgnoredNames uses kind 17, which has no branch
         * of its own and runs the else branch.
         */
        @JvmField val filterPackage = PermissionLambda(1, 0)
        @JvmField val ignoreContext = PermissionLambda(1, 1)
        @JvmField val formatByteHex = PermissionLambda(1, 2)
        @JvmField val trimString = PermissionLambda(1, 3)
        @JvmField val isValidName = PermissionLambda(1, 4)
        @JvmField val isNotDirectory = PermissionLambda(1, 5)
        @JvmField val formatEscapedByte = PermissionLambda(1, 6)
        @JvmField val formatByteHexPlain = PermissionLambda(1, 7)
        @JvmField val readItemName = PermissionLambda(1, 8)
        @JvmField val isNotHidden = PermissionLambda(1, 9)
        @JvmField val grantPhoneStateCommand = PermissionLambda(1, 10)
        @JvmField val hasPhoneStatePermission = PermissionLambda(1, 11)
        @JvmField val grantRecordAudioCommand = PermissionLambda(1, 12)
        @JvmField val hasRecordAudioPermission = PermissionLambda(1, 13)
        @JvmField val isRegularFile = PermissionLambda(1, 14)
        @JvmField val lowerCaseFileName = PermissionLambda(1, 15)
        @JvmField val matchesIgnoredNames = PermissionLambda(1, 16)
        @JvmField val matchesOtherIgnoredNames = PermissionLambda(1, 17)
    }
}
