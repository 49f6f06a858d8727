package app.launcher.ui;

import android.view.View;
import android.view.ViewGroup;

import app.widget.CheckBoxHelper;
import app.statusbar.ReorderDragController;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Comparator whose ordering depends on {@code kind}: child indices by elevation,
 * views by their index in a row, or toggle-group buttons by state and position.
 */
public final class ChildOrderComparator implements Comparator {
    public final int kind;
    public final Object target;

    /**
     * kind 0 expects target to be a ViewGroup and Number indices, kind 1 a ReorderDragController
     * and Views; any other value falls to the toggle-group branch.
     */
    public ChildOrderComparator(int i, Object t) {
        super();
        kind = i;
        target = t;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (kind) {
            case 0: { // child indices, ordered by the elevation of the child at each index
                View parent = (View) target;
                // obj2 is read before obj, so compareValues gets the pair in reverse of compare's
                // argument order.
                View v1 = ((ViewGroup) parent).getChildAt(((Number) obj2).intValue());
                Float valueOf = Float.valueOf(v1.getElevation());
                View v2 = ((ViewGroup) parent).getChildAt(((Number) obj).intValue());
                return CheckBoxHelper.compareValues(valueOf, Float.valueOf(v2.getElevation()));
            }

            case 1: { // views, ordered by their index in the controller's row
                ReorderDragController controller = (ReorderDragController) target;
                // As in kind 0, obj2 goes first, reversing the argument order passed to
                // compareValues.
                Integer valueOf = controller.row.indexOfChild((View) obj2);
                int idx = controller.row.indexOfChild((View) obj);
                return CheckBoxHelper.compareValues(valueOf, Integer.valueOf(idx));
            }

            default: {
                MaterialButton first = (MaterialButton) obj;
                MaterialButton second = (MaterialButton) obj2;

                // Boolean orders false before true, so buttons are ranked unchecked before checked,
                // then unpressed before pressed.
                int cmp = Boolean.valueOf(first.isChecked()).compareTo(Boolean.valueOf(second.isChecked()));
                if (cmp == 0) {
                    cmp = Boolean.valueOf(first.isPressed()).compareTo(Boolean.valueOf(second.isPressed()));
                    if (cmp == 0) {
                        // Ties fall back to position in the group; a button not in the group gets
                        // index -1.
                        MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) target;
                        int firstIndex = group.indexOfChild(first);
                        int secondIndex = group.indexOfChild(second);
                        cmp = Integer.valueOf(firstIndex).compareTo(Integer.valueOf(secondIndex));
                    }
                }
                return cmp;
            }
        }
    }
}
