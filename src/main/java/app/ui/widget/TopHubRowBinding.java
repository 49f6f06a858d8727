package app.ui.widget;

import com.fenvevia.qiangu.launcher.main.tophub.TopHubReorderRowLayout;

/**
 * Holds the included top hub row; callers reach the row layout through {@link #root}.
 */
public final class TopHubRowBinding {
    public final TopHubReorderRowLayout root;

    public TopHubRowBinding(TopHubReorderRowLayout root) {
        this.root = root;
    }
}
