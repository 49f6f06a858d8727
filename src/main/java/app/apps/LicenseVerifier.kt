/*
 * Compares the running package name with one fixed name. verifyIntegrity, isValid and isAllowed
 * all return that comparison, and instance returns the object itself.
 */
package app.apps

import android.content.Context

/** 安装包完整性校验：运行的包名必须是本应用的包名。 */
object LicenseVerifier {
    private const val EXPECTED_PACKAGE = "com.fenvevia.qiangu.launcher"

    @JvmStatic
    val instance: LicenseVerifier
        get() = this

    fun verifyIntegrity(context: Context): Boolean = context.packageName == EXPECTED_PACKAGE

    fun isValid(context: Context): Boolean = verifyIntegrity(context)

    fun isAllowed(context: Context): Boolean = verifyIntegrity(context)
}
