package app.launcher.ui;

import android.view.View;

/**
 * Adds nothing to RecyclerView.ViewHolder beyond passing the item view.
 */
public final class HubViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

    public HubViewHolder(View itemView) {
        super(itemView);
    }
}
