package app.solvivia

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SolviViaEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun rule(id: String, kind: DoorKind, vararg actions: ActionType) =
        VehicleRule(id = id, kind = kind, actions = actions.map { ActionItem(it, "") })

    @Test
    fun switchedOnRuleDoesNotFireItsActionsWhileTheAppIsLocked() {
        BuiltinRules.onBootAction(app, Intent.ACTION_BOOT_COMPLETED)
        BuiltinRules.savePref(app, BuiltinKind.GEAR_R_FRONT_WINDOWS, true)
        assertTrue(BuiltinRules.isEnabled(app, BuiltinKind.GEAR_R_FRONT_WINDOWS))
        assertFalse(BuiltinRules.applied.get())
        assertNull(SolviViaEngine.appContext)
        assertFalse(SolviViaEngine.gearListening.get())

        val reverse = BuiltinRules.toRule(BuiltinKind.GEAR_R_FRONT_WINDOWS)
        SolviViaEngine.tryExecute(app, reverse, 2, "gear 2", null)
        assertFalse(SolviViaEngine.executeRule(app, reverse, 2, "gear 2"))
        assertFalse(SolviViaEngine.lastRunTimes.containsKey(reverse.id))
    }

    @Test
    fun parkOnlyAndOncePerTripLimits() {
        val parkOnly = rule("park", DoorKind.SPEED, ActionType.WINDOWS_CLOSE).copy(optionTwo = true)
        assertFalse(SolviViaEngine.canRun(parkOnly, "speed", null, false))
        assertFalse(SolviViaEngine.queuedRules.containsKey("park"))
        assertFalse(SolviViaEngine.canRun(parkOnly, "speed", null, true))
        assertTrue(SolviViaEngine.queuedRules.containsKey("park"))

        val once = rule("once", DoorKind.SPEED, ActionType.AC_ON).copy(optionOne = true)
        assertTrue(SolviViaEngine.canRun(once, "speed", null, true))
        SolviViaEngine.firedOnce.add("once")
        assertFalse(SolviViaEngine.canRun(once, "speed", null, true))
        SolviViaEngine.forgetRule("once")
        assertTrue(SolviViaEngine.canRun(once, "speed", null, true))
    }

    @Test
    fun conflictingRulesAreFoundAgainstSavedAndBuiltinRules() {
        assertEquals(3, BuiltinRules.filterRules(app, RuleFilter.DISABLED).size)
        BuiltinRules.savePref(app, BuiltinKind.PARK_P, true)
        assertEquals(1, BuiltinRules.countActive(app))
        val openInPark = rule("c1", DoorKind.GEAR_ENTER, ActionType.WINDOW_LF_OPEN).copy(gears = listOf(1))
        assertTrue(BuiltinRules.hasConflict(app, openInPark))
        assertFalse(BuiltinRules.hasConflict(app, openInPark, selfKind = BuiltinKind.PARK_P))
        assertFalse(BuiltinRules.hasConflict(app, openInPark.copy(gears = listOf(3))))

        val saved = SeatLevels.saveRule(app, rule("", DoorKind.SPEED, ActionType.VOLUME_PCT_30).copy(speeds = listOf(SpeedCondition(60, true))))
        assertEquals(saved, SeatLevels.findRule(app, saved.id))
        val quieterBelow80 = rule("c2", DoorKind.SPEED, ActionType.VOLUME_PCT_50).copy(speeds = listOf(SpeedCondition(80, false)))
        assertTrue(BuiltinRules.hasConflict(app, quieterBelow80))
        assertFalse(BuiltinRules.hasConflict(app, quieterBelow80, excludeCustomKey = saved.id))
        assertFalse(BuiltinRules.hasConflict(app, quieterBelow80.copy(speeds = listOf(SpeedCondition(50, false)))))

        val doorOpen = rule("d1", DoorKind.DOOR, ActionType.AC_ON).copy(positions = listOf(PositionCondition(DoorConfig.entries[0], true)))
        assertTrue(BuiltinRules.conflicts(doorOpen, doorOpen.copy(actions = listOf(ActionItem(ActionType.AC_OFF, "")))))
        assertFalse(BuiltinRules.conflicts(doorOpen, doorOpen.copy(positions = listOf(PositionCondition(DoorConfig.entries[0], false)), actions = listOf(ActionItem(ActionType.AC_OFF, "")))))
    }
}
