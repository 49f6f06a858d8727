package app.format

import android.content.Context
import app.dock.pip.ActionDispatcher
import app.solvivia.ActionItem

/** The label of an action for joinToString: [ActionDispatcher]'s label kinds, typed as text. */
class ActionLabelFormatter(
    private val context: Context,
    private val kind: Int,
) : (ActionItem) -> CharSequence {
    override fun invoke(item: ActionItem): CharSequence = ActionDispatcher(context, kind).invoke(item) as CharSequence
}
