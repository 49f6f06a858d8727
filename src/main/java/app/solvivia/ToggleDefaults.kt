package app.solvivia

/** Default option-toggle handler of the option picker: nothing to do. */
object ToggleDefaults {
    val none: (Int, Int, Boolean) -> Unit = { _, _, _ -> }
}
