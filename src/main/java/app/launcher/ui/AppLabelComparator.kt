package app.launcher.ui

import android.content.pm.ResolveInfo
import java.text.Collator

/**
 * Orders apps by their label under [collator]; [labelOf] gives an app's label. [kind] tells the
 * user group (0) from the system group (1), which sort alike.
 */
class AppLabelComparator(
    private val collator: Collator,
    private val labelOf: (Any?) -> Any,
    private val kind: Int
) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        return collator.compare(labelOf(a).toString(), labelOf(b).toString())
    }
}
