/*
 * Wraps a dialog button click so the supplied callback receives the fixed code before the dialog
 * closes. The first constructor calls a DialogInterface.OnClickListener with the AppDialog itself
 * and then dismisses it. The second passes the code to an ActionDispatcher1, cast to a function of
 * Int, and then dismisses the dialog held by the Ref. The Ref is read only at click time, so the
 * listener can be built before the dialog is stored in it.
 */
package app.launcher.ui

import android.content.DialogInterface
import android.view.View
import app.apps.ActionDispatcher1
import kotlin.jvm.internal.Ref

class DismissingClickListener : View.OnClickListener {
    private val kind: Int
    private val code: Int
    private val callback: Any?
    private val handle: Any

    // 先回调 callback，再关闭对话框
    constructor(
        callback: DialogInterface.OnClickListener?,
        handle: AppDialog,
        code: Int,
    ) {
        kind = 0
        this.callback = callback
        this.code = code
        this.handle = handle
    }

    // 把 code 交给 callback，再关闭 handle 中保存的对话框
    constructor(
        callback: ActionDispatcher1,
        code: Int,
        handle: Ref.ObjectRef<AppDialog?>,
    ) {
        kind = 1
        this.callback = callback
        this.code = code
        this.handle = handle
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val dialog = handle as AppDialog
                val dialogInterface = callback as DialogInterface.OnClickListener?
                dialogInterface?.onClick(dialog, code)
                dialog.dismiss()
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val resultCallback = callback as (Int) -> Any?
                @Suppress("UNCHECKED_CAST")
                val ref = handle as Ref.ObjectRef<AppDialog?>
                resultCallback.invoke(code)
                // A null element at click time skips the dismiss; the callback has already run.
                ref.element
                    ?.dismiss()
            }
        }
    }
}
