package app.launcher.ui;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HubSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final AppListAdapter adapter;
    public final GridLayoutManager spanLayout;

    public HubSpanSizeLookup(AppListAdapter adapter, GridLayoutManager spanLayout) {
        super();
        this.adapter = adapter;
        this.spanLayout = spanLayout;
    }

    @Override
    public final int getSpanSize(int position) {
        // View type 1 takes the whole row (the span count); every other type takes one.
        return adapter.getItemViewType(position) == 1 ? spanLayout.getSpanCount() : 1;
    }
}
