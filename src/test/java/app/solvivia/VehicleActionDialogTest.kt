package app.solvivia

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.apps.awaitMain
import app.apps.lastToastText
import app.launcher.ui.PopupController
import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VehicleActionDialogTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun titles(list: LinearLayout) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.rule_card_title)?.text?.toString() }

    @Test
    fun builtinEditedAndSavedBecomesAStoredRuleInTheList() {
        var changes = 0
        val editor = VehicleActionDialog(activity) { changes++ }
        val list = LinearLayout(activity).apply { id = R.id.item_list }
        val root = LinearLayout(activity).apply { addView(list) }
        editor.rebuildItemList(root)
        val builtin = BuiltinKind.GEAR_R_FRONT_WINDOWS
        val card = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.rule_card_title).text.toString() == activity.getString(builtin.titleRes) }

        card.findViewById<View>(R.id.rule_card_edit).performClick()
        awaitMain { true }
        val dialog = PopupController.currentPromptDialog!!
        assertEquals(activity.getString(R.string.vehicle_rule_edit_title), dialog.titleView.text.toString())
        dialog.binder!!.contentView!!.findViewById<EditText>(R.id.name_input).setText("Reverse windows")
        dialog.binder!!.positiveButton.performClick()
        awaitMain { true }

        val stored = SeatLevels.loadRules(activity).single()
        assertEquals("Reverse windows", stored.name)
        assertEquals(BuiltinRules.toRule(builtin).gears, stored.gears)
        assertEquals(BuiltinRules.toRule(builtin).actionTypes(), stored.actionTypes())
        // The saved rule replaces the builtin it was made from, in the list the editor rebuilt.
        assertTrue("Reverse windows" in titles(list))
        assertFalse(activity.getString(builtin.titleRes) in titles(list))
        assertTrue(changes > 0)
        assertFalse(dialog.isOpen())

        // A new rule without a trigger is refused and its editor stays open.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        editor.showEditDialog(root, null, null)
        awaitMain { true }
        val fresh = PopupController.currentPromptDialog!!
        assertEquals(activity.getString(R.string.vehicle_rule_new_title), fresh.titleView.text.toString())
        fresh.binder!!.positiveButton.performClick()
        assertTrue(awaitMain { lastToastText() == activity.getString(R.string.vehicle_rule_incomplete) })
        assertTrue(fresh.isOpen())
        assertEquals(1, SeatLevels.loadRules(activity).size)
    }
}
