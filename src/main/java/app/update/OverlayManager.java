/*
 * Manages a single download progress window drawn over other apps, held in static fields that
 * every caller shares. startOverlay builds a vertical layout of title, bar and percent text and
 * keeps it with the window manager. makeUi finds the bar and text again by child position, and
 * attachOverlay adds the view to the window and resets its progress. updateProgress then drives
 * the bar, and removeOverlay takes the window down and clears the state. Until startOverlay has
 * run, makeUi returns null and attachOverlay does nothing.
 */
package app.update;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dispatch.MathUtils;
import app.settings.SettingsTheme;
import com.fenvevia.qiangu.launcher.R;

public abstract class OverlayManager {
    /**
     * Set together by startOverlay and cleared together by removeOverlay.
     */
    public static WindowManager windowManager;
    public static View overlayView;
    public static Context overlayContext;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void updateProgress(ProgressHandle progressHandle, int progress) {
        boolean z;
        // Values are held to 0..100: 150 shows "100%", while 0 or -5 gives an indeterminate bar
        // with empty text.
        int percent = MathUtils.clamp(progress, 0, 100);
        if (percent > 0) {
            z = false;
        } else {
            z = true;
        }
        ProgressBar progressBar = progressHandle.progressBar;
        progressBar.setIndeterminate(z);
        if (percent > 0) {
            // The max is set first so the progress value reads directly as a percentage.
            progressBar.setMax(100);
            progressBar.setProgress(percent);
        }
        String string;
        if (percent > 0) {
            string = percent + "%";
        } else {
            string = "";
        }
        progressHandle.percentText.setText(string);
    }

    /**
     * Builds the download overlay (title, bar, percent) on the main thread; shown by [attachOverlay].
     * An overlay already built is kept, so a restarted download goes on in the same window.
     */
    public static void startOverlay(Context context) {
        if (overlayView != null) return;
        // The application context outlives any activity, so the overlay holds none.
        Context app = context.getApplicationContext();
        LinearLayout root = new LinearLayout(app);
        root.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels: at density 3.0 the padding is 36 px.
        int pad = (int) (12 * app.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(app);
        title.setText(R.string.update_hint_link_checking);
        root.addView(title);
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView percent = new TextView(app);
        root.addView(percent);
        // Theming relies on the child order just built: child 0 is the title and child 1 the bar.
        applyTheme(app, root);
        overlayContext = app;
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The view is stored last; the other methods take a non-null view to mean the overlay is
        // built.
        overlayView = root;
    }

    /** The bar and percent text of the overlay built by [startOverlay]; null while it is not built yet. */
    public static ProgressHandle makeUi(Context context) {
        View view = overlayView;
        // The child order from startOverlay is title, bar, percent; a view with fewer than three
        // children yields null.
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() < 3) return null;
        ViewGroup root = (ViewGroup) view;
        return new ProgressHandle((ProgressBar) root.getChildAt(1), (TextView) root.getChildAt(2));
    }

    /** Puts the overlay on screen (bottom, untouchable) and resets its progress. */
    public static void attachOverlay(Context context, ProgressHandle handle) {
        View view = overlayView;
        WindowManager wm = windowManager;
        if (view == null || wm == null) return;
        // A view that is already attached keeps its window, and only its progress is reset.
        if (view.getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM;
            try {
                wm.addView(view, params);
            } catch (Throwable unused) {
                // No overlay permission: the download goes on without a progress window.
                return;
            }
        }
        // Progress 0 turns the bar indeterminate and clears the percent text.
        updateProgress(handle, 0);
    }

    /**
     * Takes the window down and clears all shared state, so the next startOverlay builds a new
     * view.
     */
    public static void removeOverlay() {
        View view = overlayView;
        WindowManager windowManager2 = windowManager;
        if (view != null && windowManager2 != null) {
            try {
                // Removal errors, such as a view that was never attached, are ignored so that the
                // state is still cleared.
                windowManager2.removeView(view);
            } catch (Throwable unused) {
            }
        }
        overlayView = null;
        windowManager = null;
        overlayContext = null;
    }

    /**
     * Colors the first child's background and gives the second a themed drawable, then recolors
     * two text views looked up by id. Each step is skipped when its view is missing.
     */
    public static void applyTheme(Context context, View view) {
        Drawable drawable;
        Context context2 = SettingsTheme.createThemedContext(context);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() >= 2) {
                viewGroup.getChildAt(0).setBackgroundColor(context2.getColor(2131100483));
                View childAt = viewGroup.getChildAt(1);
                Drawable drawable2 = context2.getDrawable(2131230849);
                if (drawable2 == null) {
                    drawable = null;
                } else {
                    // mutate gives this view its own drawable state, so changes do not reach other
                    // users of the same resource.
                    drawable = drawable2.mutate();
                }
                childAt.setBackground(drawable);
            }
        }
        // findViewById returns null when the tree holds no such id, and the color step is then
        // skipped.
        TextView textView2 = (TextView) view.findViewById(2131298044);
        if (textView2 != null) {
            textView2.setTextColor(context2.getColor(2131100458));
        }
        TextView textView = (TextView) view.findViewById(2131298045);
        if (textView != null) {
            textView.setTextColor(context2.getColor(2131100456));
        }
    }
}
