/*
 * Describes a storage location by label, directory, removable flag and badge; withDir returns a
 * copy that differs only in its directory.
 */
package app.launcher.ui

import java.io.File

data class StorageRoot(val label: String, val dir: File, val removable: Boolean, val badge: BadgeType) {

    fun withDir(dir: File) = copy(dir = dir)

    override fun toString(): String =
        "Root(label=$label, dir=$dir, removable=$removable, badge=$badge)"
}
