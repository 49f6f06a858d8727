package app.boot

/** Small tests on app-list entries. */
object AppListFunctions {
    /** A package name that can be launched: present and not blank. */
    val isUsablePackage: (String?) -> Boolean = { !it.isNullOrBlank() }
}
