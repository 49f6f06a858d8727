/*
 * Contract for a popup that can be shown, dismissed, checked for visibility, and asked for its
 * list.
 */
package popup;

import widget.ExecutorHolder;

public interface PopupMenuCallback {
    void dismiss();

    boolean isShowing();

    ExecutorHolder getListView();

    void show();
}
