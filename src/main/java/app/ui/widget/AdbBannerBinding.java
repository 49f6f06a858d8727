package app.ui.widget;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds the views of one included desktop banner card (ADB connect, cold start, status hint): the
 * card itself, its progress spinner, the hint line and the title line.
 */
public final class AdbBannerBinding {
    public final MaterialCardView desktopAdbConnectCard;
    public final ProgressBar desktopAdbConnectProgress;
    public final TextView desktopAdbConnectHint;
    public final TextView desktopAdbConnectTitle;

    public AdbBannerBinding(MaterialCardView card, ProgressBar progress, TextView hint, TextView title) {
        this.desktopAdbConnectCard = card;
        this.desktopAdbConnectProgress = progress;
        this.desktopAdbConnectHint = hint;
        this.desktopAdbConnectTitle = title;
    }

    public MaterialCardView getRoot() {
        return desktopAdbConnectCard;
    }

    public MaterialCardView getCard() {
        return desktopAdbConnectCard;
    }

    public ProgressBar getProgress() {
        return desktopAdbConnectProgress;
    }

    public static AdbBannerBinding bind(View view) {
        int id = 2131297333;
        ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (progress != null) {
            id = 2131297803;
            TextView hint = (TextView) ViewBindings.findChildViewById(view, id);
            if (hint != null) {
                id = 2131297804;
                TextView title = (TextView) ViewBindings.findChildViewById(view, id);
                if (title != null) {
                    return new AdbBannerBinding((MaterialCardView) view, progress, hint, title);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
