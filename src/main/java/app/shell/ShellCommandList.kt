package app.shell

/** This command line as the one-command list the ADB executor takes. */
fun String.toShellCommand(): List<String> = ShellCommands.single(this)
