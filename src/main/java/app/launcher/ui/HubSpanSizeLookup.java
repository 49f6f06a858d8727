package app.launcher.ui;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HubSpanSizeLookup extends androidx.fragment.app.g {
    public final AppListAdapter adapter;
    public final GridLayoutManager spanLayout;

    public HubSpanSizeLookup(AppListAdapter adapter, GridLayoutManager spanLayout) {
        super();
        this.adapter = adapter;
        this.spanLayout = spanLayout;
    }

    @Override
    public final int j(int position) {
        // View type 1 takes spanLayout.F spans; every other type takes one.
        return adapter.getItemViewType(position) == 1 ? spanLayout.F : 1;
    }
}
