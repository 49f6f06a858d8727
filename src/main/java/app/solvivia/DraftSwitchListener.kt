package app.solvivia

import android.widget.CompoundButton

/** Writes one of the four rule options of the draft: index 0..3 = optionTwo, Three, Four, One. */
class DraftSwitchListener(private val draft: ActionDraft, private val index: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (index) {
            0 -> draft.optionTwo = isChecked
            1 -> draft.optionThree = isChecked
            2 -> draft.optionFour = isChecked
            else -> draft.optionOne = isChecked
        }
    }
}
