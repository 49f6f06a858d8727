package app.launcher.ui;

import android.view.View;

/**
 * Adds nothing to RecyclerHolder beyond passing the item view.
 */
public final class HubViewHolder extends app.recycler.RecyclerHolder {

    public HubViewHolder(View itemView) {
        super(itemView);
    }
}
