package app.apps

import app.util.objmap.EntryList

/**
 * payTypes is nullable and untyped, while defaultPayType always holds a value.
 */
data class PayPackagesResult(
    val packages: EntryList,
    val payTypes: List<*>?,
    val defaultPayType: Int,
    val monitorOnline: Boolean,
    val monitorConfigured: Boolean,
)
