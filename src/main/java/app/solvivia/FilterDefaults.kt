package app.solvivia

/** Default selectability of the option picker: every option may be selected. */
object FilterDefaults {
    val acceptAll: (Int, Int) -> Boolean = { _, _ -> true }
}
