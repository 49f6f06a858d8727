package app.solvivia

/** Column count of the option picker's grid; kind 1 uses [columns] for every tab. */
class DialogLambdas(private val kind: Int, private val columns: Int) : (Int) -> Int {
    override fun invoke(group: Int): Int = columns

    companion object {
        /** The action picker lays its options out in three columns. */
        val actionColumns: (Int) -> Int = DialogLambdas(0, 3)
        val ignoreGroupChange: (Int) -> Unit = {}
        val ignoreConfirm: (Int) -> Unit = {}
    }
}
