package app.ui.widget;

import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds an included desktop card whose content is a scroll view with a text line.
 */
public final class ScrollCardBinding {
    public final MaterialCardView root;
    public final ScrollView scroll;
    public final TextView text;

    public ScrollCardBinding(MaterialCardView root, ScrollView scroll, TextView text) {
        this.root = root;
        this.scroll = scroll;
        this.text = text;
    }
}
