package app.launcher.task

import java.util.concurrent.CancellationException

/** Ends a custom-sound import that a newer import or a clear has overtaken. */
class ImportCancelledException : CancellationException("custom sound import cancelled")
