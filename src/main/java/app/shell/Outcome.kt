package app.shell

/** Result of a boot-assist command sent to the core; [Fail] carries the failure text. */
sealed class Outcome {
    /** The command ran and the core reported ok. */
    object Success : Outcome()

    /** Nothing was missing, so there was nothing to grant. */
    object Granted : Outcome()

    /** The core was not reachable; nothing was sent. */
    object Skipped : Outcome()

    /** The core does not know the command (an older core). */
    object UnknownCommand : Outcome()
}
