package app.ui.widget;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the views of one included progress row: its container, the bar and the text beside it.
 */
public final class ProgressRowBinding {
    public final LinearLayout root;
    public final ProgressBar progressBar;
    public final TextView text;

    public ProgressRowBinding(LinearLayout root, ProgressBar progressBar, TextView text) {
        this.root = root;
        this.progressBar = progressBar;
        this.text = text;
    }
}
